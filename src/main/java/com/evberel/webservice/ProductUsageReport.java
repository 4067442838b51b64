/*
 * Holds a product usage report as six KSOAP2 serializable properties addressed by index 0 to 5:
 * hypothesis id, product id, user id, version, creation timestamp and test flag. getPropertyCount,
 * getProperty, getPropertyInfo and setProperty must all agree on that index order, since the
 * serializer reaches each value only by its index. Each time getPropertyInfo runs, the namespace
 * of every property is rebuilt from the namespaceData byte table by decodeNamespace.
 * creationTimeMillis is kept outside the six properties and is only formatted as a date string.
 */
package com.evberel.webservice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class ProductUsageReport implements KvmSerializable
{
    public String mProductHypothesisId;
    public int mProductId;
    public String mProductUserId;
    public String mProductVersion;
    public Date mReportCreationTimeStamp;
    public boolean mTest;
    /**
     * Not one of the six serialized properties. It defaults to 0, so getProductCreationDate
     * formats the epoch date until setProductCrationDate is called.
     */
    private long creationTimeMillis;

    /**
     * Leaves every field at its default, to be filled later through setProperty.
     */
    public ProductUsageReport()
    {

    }

    public ProductUsageReport(String _ProductHypothesisId,
                              int _ProductId,
                              String _ProductUserId,
                              String _ProductVersion,
                              Date _ReportCreationTimeStamp,
                              boolean _test)
    {
        mProductHypothesisId = _ProductHypothesisId;
        mProductId = _ProductId;
        mProductUserId = _ProductUserId;
        mProductVersion = _ProductVersion;
        mReportCreationTimeStamp = _ReportCreationTimeStamp;
        mTest = _test;
    }

    @Override
    public Object getProperty(int index)
    {
        // The int and boolean fields are autoboxed. Any index outside 0 to 5 yields null, matching
        // getPropertyCount.
        switch (index)
        {
            case 0:
                return this.mProductHypothesisId;
            case 1:
                return this.mProductId;
            case 2:
                return this.mProductUserId;
            case 3:
                return this.mProductVersion;
            case 4:
                return this.mReportCreationTimeStamp;
            case 5:
                return this.mTest;
            default:
                return null;
        }
    }

    @Override
    public int getPropertyCount()
    {
        return 6;
    }

    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable arg1, PropertyInfo info)
    {
        // Every case passes the same table entry three times, so all six properties receive the
        // same namespace string.
        final byte[] ns = namespaceData;
        switch (index)
        {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "ProductHypothesisId";
                info.namespace = decodeNamespace(ns[40],ns[40],ns[40]);
                break;
            case 1:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "ProductId";
                info.namespace = decodeNamespace(ns[40],ns[40],ns[40]);
                break;
            case 2:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "ProductUserId";
                info.namespace = decodeNamespace(ns[40],ns[40],ns[40]);
                break;
            case 3:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "ProductVersion";
                info.namespace = decodeNamespace(ns[40],ns[40],ns[40]);
                break;
            case 4:
                // The type is taken from the current value, or is Date while
                // mReportCreationTimeStamp is not set yet.
                info.type = this.mReportCreationTimeStamp != null ? this.mReportCreationTimeStamp.getClass() : Date.class;
                info.name = "ReportCreationTimeStamp";
                info.namespace = decodeNamespace(ns[40],ns[40],ns[40]);
                break;
            case 5:
                info.type = PropertyInfo.BOOLEAN_CLASS;
                info.name = "Test";
                info.namespace = decodeNamespace(ns[40],ns[40],ns[40]);
                break;
            default:
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value)
    {
        switch (index)
        {
            case 0:
                // A null value throws NullPointerException here and in cases 1, 2, 3 and 5, while
                // case 4 stores null. In case 1, non-numeric text throws NumberFormatException. In
                // case 5, only "true" in any letter case gives true.
                this.mProductHypothesisId = value.toString();
                break;
            case 1:
                this.mProductId = Integer.parseInt(value.toString());
                break;
            case 2:
                this.mProductUserId = value.toString();
                break;
            case 3:
                this.mProductVersion = value.toString();
                break;
            case 4:
                // A value that is not a Date throws ClassCastException.
                this.mReportCreationTimeStamp = (Date) value;
                break;
            case 5:
                this.mTest = Boolean.parseBoolean(value.toString());
                break;
            default:
            	break;
        }
    }

    public void setProductCrationDate(long millis)
    {
        this.creationTimeMillis = millis;
    }

    public String getProductCreationDate()
    {
        // A new formatter is made on each call, using the default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(creationTimeMillis));
    }


	private static final byte[] namespaceData = {
			49, -87, -21, 24, -11, 1, 5, 55, 12, 1, -67, 17, -4, 4, -7, 13,
			-17, 70, -53, 4, -18, 20, -1, -11, 2, -5, 3, 18, -1, -16, 71, -64,
			-2, 12, 57, -2, 3, 1, -3, 6, 0, -6, 9, -72, 0, 0, 14, -1, 66, -33,
			-33, 4, 12, -16, 19, -16, 32, -29, 19, -5, 3, 56, -20, -40, 4, 5,
			-8, -5, 34, -17, -12, -3, 14, 7, -1 };

	/**
	 * Rebuilds a string from namespaceData. The arguments fix the output length, the starting
	 * table index and the first byte; each following byte is the previous one minus the next table
	 * byte plus one. new String(bytes, 0) turns each byte into one char, reading the byte as
	 * unsigned.
	 */
	private static String decodeNamespace(int len1, int len2, int len3) {
		int length = 72 - (len3 * 3);
		int i = 3 - (len1 * 4);
		byte[] data = namespaceData;
		int j = 104 + (len2 * 4);
		byte[] ns = new byte[length];
		int last = length - 1;
		if (data == null)
			j = j - last + 1;
		// The loop leaves only through the return at the last index. A computed length of zero
		// makes the first store throw, and a negative length fails earlier when the array is
		// created.
		for (int k = 0; ; k++) {
			ns[k] = (byte) j;
			if (k == last)
				return new String(ns, 0);
			i++;
			j = j - data[i] + 1;
		}
	}
}
