package com.evberel.signature;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Point;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SignedInt32DataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The area a signature was written in: taken from the captured packets, and carried in the
 * transport protocol's value list and in Java serialization.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // SIGNificantApplication needs AppContext, not in the build yet
public class SignatureAreaTest {

    @Test
    public void areaOfCapturedPacketsBoundsOnlyThePressedOnes() {
        Packet[] packets = {
                new Packet(10.4f, 5.6f, 512f, 1000L),   // rounds to (10, 6)
                new Packet(300f, 300f, 0f, 1010L),      // pen lifted: not part of the area
                new Packet(29.5f, 25.2f, 0.6f, 1020L),  // rounds to (30, 25), pressure rounds to 1
        };

        SignatureArea area = SignatureArea.fromSignaturePackets(packets);

        assertEquals(10, area.getLeft());
        assertEquals(6, area.getBottom());
        assertEquals(20, area.getWidth());
        assertEquals(19, area.getHeight());
    }

    @Test
    public void transportValueListIsReadBackFromItsOffset() {
        ArrayList<DataType> values = new ArrayList<DataType>();
        values.add(new SignedInt32DataType(99));   // a value of the object before
        new SignatureArea(new Point(-3, 7), new Dimension(120, 45)).serializeTo(values);
        values.add(new SignedInt32DataType(5));    // a value of the object after

        SignatureArea read = new SignatureArea();
        int next = read.deserializeFrom(values, 1);

        assertEquals(5, next);
        assertEquals(5, ((Integer) values.get(next).getValue()).intValue());
        assertEquals(-3, read.getLeft());
        assertEquals(7, read.getBottom());
        assertEquals(120, read.getWidth());
        assertEquals(45, read.getHeight());
    }

    @Test
    public void javaSerializationKeepsLocationAndSize() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new SignatureArea(new Point(4, 8), new Dimension(15, 16)));
        out.close();

        SignatureArea read = (SignatureArea) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(4, read.getLeft());
        assertEquals(8, read.getBottom());
        assertEquals(19, read.getRight());
        assertEquals(24, read.getTop());
    }
}
