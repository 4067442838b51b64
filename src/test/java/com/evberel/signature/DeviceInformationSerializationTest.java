/*
 * Builds one fully populated DeviceInformation and checks that it survives two round trips. In one
 * it is written as XML through its JDOM document and parsed back with FromXml; in the other it is
 * written to a Parcel and rebuilt through CREATOR. device() supplies the object and
 * assertSameDevice holds the expected values, so the literals in the two must be changed together.
 * assertSameDevice leaves out LCDSize, which only the parcel test checks.
 */
package com.evberel.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;
import android.os.Parcel;

import org.jdom2.output.XMLOutputter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The capture device description that travels with every signature: written as
 * DeviceInformation XML or into a Parcel, it must come back with the same capabilities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the device description needs none of SIGNificantApplication's start
public class DeviceInformationSerializationTest {

    /** Filled the way the signature view describes a pressure-capable touch screen. */
    static DeviceInformation device() {
        // Returns a new object on each call, so a test that changes it cannot affect another. The
        // values all differ from one another, so a read that swaps two fields of the same type
        // fails an assertion.
        DeviceInformation info = new DeviceInformation();
        info.Device = new GeneralInfo();
        info.Device.setName("Maker Model BUILD1");
        info.Device.setDeviceId("device1");
        info.Device.setDeviceVersion("BUILD1");
        info.CapturingComponentInfo = new CapturingComponentInformation();
        info.CapturingComponentInfo.setName("Client, com.example");
        info.CapturingComponentInfo.setVersion("1.2.3");
        // The point gives the area's left and bottom, and the dimension gives its width and
        // height: assertSameDevice reads back left 12, bottom 34, width 640 and height 200.
        info.SignatureArea = new SignatureArea(new Point(12, 34), new Dimension(640, 200));
        info.PhysicalSizeInPoints = new Dimension(307, 96);
        info.LCDSize = new Dimension(1280, 800);
        info.zAxisInfo = new ZAxisInformation();
        // The z axis is marked unsupported but still given a range, so the range must survive
        // while the flag is false; the -5 minimum checks that the sign of the short is kept.
        info.zAxisInfo.setSupported(false);
        info.zAxisInfo.setMinValue((short) -5);
        info.zAxisInfo.setMaxValue((short) 40);
        info.PressureInfo = new PressureInformation();
        info.PressureInfo.setSupported(true);
        info.PressureInfo.setAirmovesSupported(false);
        info.PressureInfo.setMinPressure((short) 0);
        // A maximum pressure of 1024 needs more than one byte, so an encoding narrower than the
        // short would fail the check.
        info.PressureInfo.setMaxPressure((short) 1024);
        info.TimeInfo = new TimeInformation();
        info.TimeInfo.setSupported(true);
        info.TimeInfo.setTimeSupportDuringAirmoves(true);
        info.TimeInfo.setFixedSamplingRate(false);
        info.TimeInfo.setSamplingRatePointsPerSecond((short) 120);
        info.AzimuthSupported = true;
        info.ElevationSupported = false;
        info.PenRotationSupported = true;
        return info;
    }

    private static void assertSameDevice(DeviceInformation read) {
        assertEquals("Maker Model BUILD1", read.Device.getName());
        assertEquals("device1", read.Device.getDeviceId());
        assertEquals("BUILD1", read.Device.getDeviceVersion());
        assertEquals("Client, com.example", read.CapturingComponentInfo.getName());
        assertEquals("1.2.3", read.CapturingComponentInfo.getVersion());
        assertEquals(12, read.SignatureArea.getLeft());
        assertEquals(34, read.SignatureArea.getBottom());
        assertEquals(640, read.SignatureArea.getWidth());
        assertEquals(200, read.SignatureArea.getHeight());
        assertEquals(307, read.PhysicalSizeInPoints.getWidth());
        assertEquals(96, read.PhysicalSizeInPoints.getHeight());
        assertFalse(read.zAxisInfo.isSupported());
        assertEquals(-5, read.zAxisInfo.getMinValue());
        assertEquals(40, read.zAxisInfo.getMaxValue());
        assertTrue(read.PressureInfo.isSupported());
        assertFalse(read.PressureInfo.isAirmovesSupported());
        assertEquals(0, read.PressureInfo.getMinPressure());
        assertEquals(1024, read.PressureInfo.getMaxPressure());
        assertTrue(read.TimeInfo.isSupported());
        assertTrue(read.TimeInfo.isTimeSupportDuringAirmoves());
        assertFalse(read.TimeInfo.isFixedSamplingRate());
        assertEquals(120, read.TimeInfo.getSamplingRatePointsPerSecond());
        assertTrue(read.AzimuthSupported);
        assertFalse(read.ElevationSupported);
        assertTrue(read.PenRotationSupported);
    }

    @Test
    public void xmlWrittenIsReadBackWithTheSameCapabilities() {
        String xml = new XMLOutputter().outputString(device().toJDomDocument());

        assertSameDevice(DeviceInformation.FromXml(xml));
    }

    @Test
    public void parcelWrittenIsReadBackWithTheSameCapabilities() {
        Parcel parcel = Parcel.obtain();
        device().writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; it must be reset to 0 before CREATOR
        // reads, or the read starts past the written bytes.
        parcel.setDataPosition(0);

        DeviceInformation read = DeviceInformation.CREATOR.createFromParcel(parcel);
        // The parcel goes back to the pool only after createFromParcel has read from it.
        parcel.recycle();

        assertSameDevice(read);
        assertEquals(1280, read.LCDSize.getWidth());
        assertEquals(800, read.LCDSize.getHeight());
    }
}
