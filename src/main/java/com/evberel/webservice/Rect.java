package com.evberel.webservice;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

/**
 * SOAP-serializable rectangle whose four properties are exchanged by index: 0 = X1, 1 = Y1, 2 =
 * X2, 3 = Y2.
 */
public class Rect implements KvmSerializable {
    // Member variables/attributes
    // ----------------------------------------------------------------------------------------------

    protected double X1;
    protected double Y1;
    protected double X2;
    protected double Y2;

    // Constructors
    // ----------------------------------------------------------------------------------------------

    public Rect() {
        super();
    }

    /**
     * *******************************************************************
     *
     * @param x1 The Rectangle's starting index for the X axis (most left)
     * @param y1 The Rectangle's starting index forthe Y axis (most top)
     * @param x2 The Rectangle's ending index for the X axis (most right)
     * @param y2 The Rectangle's ending index for the Y axis (most bottom)
     * @descr This is a real rectangle, with Doubles - not ints.
     */
    public Rect(double x1, double y1, double x2, double y2) {
        // No ordering between the corners is enforced, so x1 may exceed x2.
        super();
        this.X1 = x1;
        this.Y1 = y1;
        this.X2 = x2;
        this.Y2 = y2;
    }

    // Getter and setter methods
    // ----------------------------------------------------------------------------------------------

    public double getX1() {
        return this.X1;
    }

    public void setX1(double value) {
        this.X1 = value;
    }

    public double getY1() {
        return this.Y1;
    }

    public void setY1(double value) {
        this.Y1 = value;
    }

    public double getX2() {
        return this.X2;
    }

    public void setX2(double value) {
        this.X2 = value;
    }

    public double getY2() {
        return this.Y2;
    }

    public void setY2(double value) {
        this.Y2 = value;
    }

    // Overwritten KvmSerializable's method
    // ----------------------------------------------------------------------------------------------

    @Override
    public Object getProperty(int index) {
        // This index order must match getPropertyInfo and setProperty. Any index outside 0..3
        // yields null.
        switch (index) {
            case 0:
                return this.X1;
            case 1:
                return this.Y1;
            case 2:
                return this.X2;
            case 3:
                return this.Y2;
        }

        return null;
    }

    @Override
    public int getPropertyCount() {
        // Must equal the number of cases handled by the three index-based methods.
        return 4;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable table, PropertyInfo info) {
        // An out-of-range index leaves info unchanged.
        switch (index) {
            case 0:
                info.type = Double.class;
                info.name = "X1";
                break;
            case 1:
                info.type = Double.class;
                info.name = "Y1";
                break;
            case 2:
                info.type = Double.class;
                info.name = "X2";
                break;
            case 3:
                info.type = Double.class;
                info.name = "Y2";
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value) {
        // The value must be a Double. A null value fails on unboxing, and other types fail the
        // cast. An out-of-range index is ignored.
        switch (index) {
            case 0:
                this.X1 = (Double) value;
                break;
            case 1:
                this.Y1 = (Double) value;
                break;
            case 2:
                this.X2 = (Double) value;
                break;
            case 3:
                this.Y2 = (Double) value;
                break;
        }
    }
}
