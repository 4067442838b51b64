/*
 * Holds a rectangle as an integer corner point plus a Dimension size, and moves it through three
 * encodings: Java serialization, Android parcels and the DataType list of SerializableObjectList.
 * The Point is transient and is streamed by hand after the default fields. Each encoding must read
 * fields back in the order it wrote them. fromSignaturePackets builds an area as the bounding box
 * of pressed pen packets.
 */
package com.evberel.signature;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.SignedInt32DataType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SignatureArea extends SerializableObjectList implements Parcelable, Serializable {
    
    private static final long serialVersionUID = 1455266976574873752L;

    private transient Point location;

    private Dimension _size;

    public SignatureArea() {
        location = new Point(0, 0);
        _size = new Dimension(0, 0);
    }

    public SignatureArea(
            Point location,
            Dimension size)
    {
            this.location = location;
            this._size = size;
        }

    /**
     * The x and y ints follow the default fields, so readObject reads them after
     * defaultReadObject, in x, y order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(location.x);
        out.writeInt(location.y);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        location = new Point(in.readInt(), in.readInt());
    }

    /**
     * getBottom is location.y while getTop adds the height, so with a positive height the top has
     * the larger y; an area at (10, 5) with height 15 has bottom 5 and top 20.
     */
    public int getBottom() {
            return location.y;
        }

    public int getHeight() {
            return _size.getHeight();
        }

    public int getLeft() {
            return location.x;
        }

    public Point getLocation() {
            return location;
        }

    public void setLocation(Point location) {
            this.location = location;
        }

    public int getRight() {
            return location.x + _size.getWidth();
        }

    public Dimension getSize() {
            return _size;
        }

    public void setSize(Dimension value) {
            _size = value;
        }

    public int getTop() {
            return location.y + _size.getHeight();
        }

    public int getWidth() {
            return _size.getWidth();
        }

    /**
     * Only packets with pressure above zero count, so pen-up points don't widen the box. Pressed
     * points (10, 20) and (40, 5) give location (10, 5) and size 30 by 15.
     */
    public static SignatureArea fromSignaturePackets(Packet[] packets) {
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        for (int i = 0; i < packets.length; i++) {
            if (packets[i].getPressure() > 0) {
                minX = Math.min(minX, packets[i].getX());
                maxX = Math.max(maxX, packets[i].getX());
                maxY = Math.max(maxY, packets[i].getY());
                minY = Math.min(minY, packets[i].getY());
            }
        }
        return new SignatureArea(new Point(minX, minY), new Dimension(maxX
                - minX, maxY - minY));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads x, y and then the Dimension, the order writeToParcel writes them.
     */
    public SignatureArea(Parcel inParcel) {
        location = new Point(inParcel.readInt(), inParcel.readInt());
        _size = (Dimension) inParcel.readParcelable(Dimension.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(location.x);
        dest.writeInt(location.y);
        dest.writeParcelable(_size, flags);

    }

    public static final Parcelable.Creator<SignatureArea> CREATOR = new Parcelable.Creator<SignatureArea>() {

        public SignatureArea createFromParcel(Parcel inParcel) {
            return new SignatureArea(inParcel);
        }

        public SignatureArea[] newArray(int size) {
            return new SignatureArea[size];
        }
    };

    @Override
    public void serializeTo(ArrayList<DataType> in) {

        in.add(new SignedInt32DataType(location != null ? location.x : 0));
        in.add(new SignedInt32DataType(location != null ? location.y : 0));
        in.add(new SignedInt32DataType(_size != null ? _size.getWidth() : 0));
        in.add(new SignedInt32DataType(_size != null ? _size.getHeight() : 0));
    }

    @Override
    public int deserializeFrom(ArrayList<DataType> in, int i) {
        int j = i;
        location = new Point(((Integer) in.get(j++).getValue()).intValue(), ((Integer) in.get(j++).getValue()).intValue());
        _size = new Dimension(((Integer) in.get(j++).getValue()).intValue(), ((Integer) in.get(j++).getValue()).intValue());
        return j;
    }
}
