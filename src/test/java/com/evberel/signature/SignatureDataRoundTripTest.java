/*
 * Checks SignatureDataContainer on each path its signing data takes. These are a result intent
 * sent through a Parcel, container XML with method-1 packed signature data and an optional Binding
 * element, the container's own Parcel, and UnPackSignature's header checks. captured() builds the
 * container that most tests start from, and it reuses DeviceInformationSerializationTest.device(),
 * so the signature area is 200 high. The XML tests build the root element by hand from the device
 * document, a Binding element from transactionBinding() and a SignatureData element from
 * packedXyPressureTime(), then read it back with FromXmlElement.
 */
package com.evberel.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.testing.Host;
import com.evberel.ui.CaptureSignature;

import java.nio.ByteBuffer;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kobjects.base64.Base64;
import org.robolectric.RobolectricTestRunner;

/**
 * The biometric signature data of signing: the container the capture screen hands to
 * SignHandler in its result intent, and the packed signature data the container reader unpacks.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureDataRoundTripTest {

    @BeforeClass
    public static void host() {
        // Runs once for the class, before any test starts.
        Host.installKeyStore();
    }

    /** Filled as SigView.StoreSignature2SignatureDataContainer fills it: device, then two strokes of samples. */
    private static SignatureDataContainer captured() {
        DeviceInformation device = DeviceInformationSerializationTest.device();
        SignatureDataContainer container = new SignatureDataContainer();
        container.setDeviceInfo(device);
        // Each packet is x, y, pressure and time; the zero pressure marks the pen lifted between
        // the two strokes.
        container.setSignatureData(new Packet[] {
                new Packet(10.25f, 150.5f, 300.4f, 1000L),   // first stroke
                new Packet(40.75f, 120f, 612.6f, 1008L),
                new Packet(41f, 120f, 0f, 1016L),            // pen lifted
                new Packet(80f, 60.5f, 512f, 1100L),         // second stroke
        });
        return container;
    }

    @Test
    public void capturedContainerComesThroughTheResultIntentNormalizedOnce() {
        SignatureDataContainer sent = captured();
        sent.normalizeSignatureData();                        // y flipped in the area: 200 - rounded y
        Intent result = new Intent().putExtra(CaptureSignature.INTENT_BUNDLE_SignatureDataContainer, (Parcelable) sent);

        Parcel parcel = Parcel.obtain();                      // the result intent crosses the binder
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this class loader, the Bundle inside the received intent cannot resolve
        // SignatureDataContainer when the extra is unparcelled.
        received.setExtrasClassLoader(SignatureDataContainer.class.getClassLoader());
        SignatureDataContainer read = received.getParcelableExtra(CaptureSignature.INTENT_BUNDLE_SignatureDataContainer);

        read.normalizeSignatureData();                        // already normalized: no second flip
        Packet[] packets = read.getSignatureData();
        assertEquals(4, packets.length);
        // x keeps its fraction, 10.25, while pressure is rounded: 300.4 gives 300 and 612.6 gives
        // 613.
        assertEquals(10.25f, packets[0].getXF(), 0f);
        // Worked through: y 150.5 rounds to 151, and 200 - 151 gives 49; the last packet's 60.5
        // rounds to 61, which gives 139. The second normalize leaves these values unchanged, which
        // shows the normalized state crossed the parcel.
        assertEquals(49, packets[0].getY());
        assertEquals(300, packets[0].getPressure());
        assertEquals(613, packets[1].getPressure());
        assertEquals(1008, packets[1].getTime());
        assertEquals(0, packets[2].getPressure());
        assertEquals(139, packets[3].getY());
        assertEquals(1100, packets[3].getTime());
        assertEquals("Maker Model BUILD1", read.getDeviceInfo().Device.getName());
        assertEquals(200, read.getDeviceInfo().SignatureArea.getHeight());
        assertNull(read.getBinding());
    }

    @Test
    public void containerThatCannotBeSerializedPrintsAnEmptyString() {
        // toString serializes the container; with no device information set, it returns an empty
        // string and does not throw.
        assertEquals("", new SignatureDataContainer().toString());   // no device information
    }

    /** Packing method 1: x, y as int, pressure as short and time as int per packet, Base64. */
    private static String packedXyPressureTime(int[][] packets) {
        // Each packet takes 14 bytes: 4 for x, 4 for y, 2 for pressure and 4 for time, in
        // ByteBuffer's default big-endian order. A pressure above 32767 would wrap when cast to
        // short.
        ByteBuffer buffer = ByteBuffer.allocate(packets.length * 14);
        for (int[] p : packets) {
            buffer.putInt(p[0]).putInt(p[1]).putShort((short) p[2]).putInt(p[3]);
        }
        return Base64.encode(buffer.array());
    }

    @Test
    public void packedSignatureDataIsReadBackFromTheContainerXml() {
        // The second packet has a negative x and a y of 70000, which is beyond the short range, so
        // the reader must take x and y as full ints.
        String data = packedXyPressureTime(new int[][] { { 10, 50, 300, 1000 }, { -3, 70000, 1024, 1008 } });
        Element root = new Element(SignatureDataContainer.XmlRootNode);
        root.addContent(captured().getDeviceInfo().toJDomDocument().getRootElement().clone());
        root.addContent(new Element("SignatureData").setAttribute("packagingInfo", "1")
                .setAttribute("nrOfPackets", "2").setText(data));

        Packet[] read = SignatureDataContainer.FromXmlElement(root).getSignatureData();

        assertEquals(2, read.length);
        assertEquals(-3, read[1].getX());
        assertEquals(70000, read[1].getY());
        assertEquals(1024, read[1].getPressure());
        assertEquals(1008, read[1].getTime());
        assertEquals(0, read[1].getZ());                     // not packed by method 1
    }

    /** The Binding element toJDomDocument writes: the binding's own root element inside it. */
    private static Element transactionBinding(String transactionIdentifier) {
        return new Element("Binding").addContent(new Element(SignOnPhoneTransactionBinding.XmlRoot)
                .addContent(new Element("TransactionIdentifier").setText(transactionIdentifier)));
    }

    private static String transactionIdentifierOf(IBinding binding) throws Exception {
        // The cast holds only for a binding that FromXmlElement built from the
        // SignOnPhoneTransactionBinding root; toElement writes it back out so the identifier can
        // be read as element text.
        return ((SignOnPhoneTransactionBinding) binding).toElement().getChildText("TransactionIdentifier");
    }

    /** Built by hand: toJDomDocument stops at the hidden name of the version attribute. */
    @Test
    public void transactionCodeContainerIsReadBackWithItsBinding() throws Exception {
        Element root = new Element(SignatureDataContainer.XmlRootNode);   // written without SignatureData
        root.addContent(captured().getDeviceInfo().toJDomDocument().getRootElement().clone());
        root.addContent(transactionBinding("TX-42"));

        SignatureDataContainer read = SignatureDataContainer.FromXmlElement(root);

        // With no SignatureData element, the packet array stays null rather than empty.
        assertNull(read.getSignatureData());
        assertEquals("TX-42", transactionIdentifierOf(read.getBinding()));
        assertEquals("Maker Model BUILD1", read.getDeviceInfo().Device.getName());
    }

    @Test
    public void bindingIsReadBackBesideThePackedSignatureData() throws Exception {
        Element root = new Element(SignatureDataContainer.XmlRootNode);
        root.addContent(captured().getDeviceInfo().toJDomDocument().getRootElement().clone());
        // Here the Binding element comes before SignatureData, and both must be read: one packet
        // and the identifier TX-7.
        root.addContent(transactionBinding("TX-7"));
        root.addContent(new Element("SignatureData").setAttribute("packagingInfo", "1")
                .setAttribute("nrOfPackets", "1").setText(packedXyPressureTime(new int[][] { { 1, 2, 3, 4 } })));

        SignatureDataContainer read = SignatureDataContainer.FromXmlElement(root);

        assertEquals(1, read.getSignatureData().length);
        assertEquals("TX-7", transactionIdentifierOf(read.getBinding()));
    }

    @Test
    public void serverCertificateModeComesThroughAParcel() {
        SignatureDataContainer sent = captured();
        // File-system certificate use is switched off and a server certificate is set; both must
        // cross the parcel together with the four packets from captured().
        sent.setUseCertificateFromFileSystem(false);
        sent.setCertificateFromServer("MIIBserverCertificate");

        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SignatureDataContainer read = SignatureDataContainer.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertFalse(read.useCertificateFromFileSystem());
        assertEquals("MIIBserverCertificate", read.getCertificateFromServer());
        assertEquals(4, read.getSignatureData().length);
    }

    @Test
    public void readerRefusesPackedDataThatDoesNotMatchItsHeader() {
        String twoPackets = packedXyPressureTime(new int[][] { { 1, 2, 3, 4 }, { 5, 6, 7, 8 } });
        // Each header disagrees with the 28 bytes packed as method 1 with two packets. The cases
        // are three packets (which would need 42 bytes), method 2, method 0, and a count of zero.
        // Each must raise IllegalArgumentException: a normal return reaches fail(), and any other
        // exception fails the test.
        int[][] wrong = { { 1, 3 }, { 2, 2 }, { 0, 2 }, { 1, 0 } };   // packing method, packet count
        for (int[] header : wrong) {
            try {
                SignatureDataContainer.UnPackSignature(twoPackets, header[0], header[1]);
                fail("method " + header[0] + " with " + header[1] + " packets was read");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
