/*
 * Holds a licensed product's name, version, features string and latest allowed release date, read
 * from a jdom2 "Product" element and passed between components as a Parcelable. FromXmlElement
 * checks the element's name and that it has children, then copies the trimmed child texts. A
 * MaxReleaseDate of "Unlimited" in any letter case means no date; any other value is parsed as
 * yyyy-MM-dd. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.evberel.licensing;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jdom2.Element;

public class Product implements Parcelable, Serializable {
    /**
     * Element names expected in the XML; XmlRootNode and XmlName share the same value.
     */
    public static final String XmlRootNode = "Product";
    public static final String XmlName = "Product";
    public static final String XmlNameString = "NameString";
    public static final String XmlVersionString = "VersionString";
    public static final String XmlFeatures = "Features";
    public static final String XmlMaxReleaseDate = "MaxReleaseDate";

    /**
     * Fixed so that serialized forms stay compatible with this class across builds.
     */
    private static final long serialVersionUID = -8157920113141241175L;

    private String mNameString;
    private String mVersionString;
    private String mFeatures;
    private String mMaxReleaseDateString;
    /**
     * Parsed form of mMaxReleaseDateString; left null for unlimited products read from XML.
     */
    private Date mMaxReleaseDate;
    private boolean mIsUnlimited;

    public Product() {
    }

    /**
     * Throws IllegalArgumentException for a null element, an element with another name or one with
     * no children. A missing child element leaves the matching field null, because
     * getChildTextTrim returns null for it.
     */
    public static Product FromXmlElement(Element productElement) {
        Product newProduct = new Product();

        if (productElement == null)
            throw new IllegalArgumentException("Parsing ProductAsString: productLicenseElement is null!");
        if (!productElement.getName().equals(XmlName))
            throw new IllegalArgumentException("Parsing ProductAsString: Wrong Root Element found: " + productElement.getName());

        if (productElement.getChildren().isEmpty())
            throw new IllegalArgumentException("Parsing ProductAsString: No child nodes");

        newProduct.setNameString(productElement.getChildTextTrim(XmlNameString));
        newProduct.setVersionString(productElement.getChildTextTrim(XmlVersionString));
        newProduct.setFeatures(productElement.getChildTextTrim(XmlFeatures));

        String maxReleaseDateString = productElement.getChildTextTrim(XmlMaxReleaseDate);
        newProduct.setMaxReleaseDateString(maxReleaseDateString);

        // For example, "unlimited" or "UNLIMITED" marks the product unlimited and skips date
        // parsing.
        if (newProduct.getMaxReleaseDateString().equalsIgnoreCase("Unlimited")) {
            newProduct.setIsUnlimited(true);
        } else {
            newProduct.setIsUnlimited(false);
            newProduct.setMaxReleaseDate(newProduct.getMaxReleaseDateString());
        }

        return newProduct;
    }

    public String getNameString() {
        return mNameString;
    }

    public void setNameString(String mNameString) {
        this.mNameString = mNameString;
    }

    public String getVersionString() {
        return mVersionString;
    }

    public void setVersionString(String mVersionString) {
        this.mVersionString = mVersionString;
    }

    public String getFeatures() {
        return mFeatures;
    }

    public void setFeatures(String mFeatures) {
        this.mFeatures = mFeatures;
    }

    public String getMaxReleaseDateString() {
        return mMaxReleaseDateString;
    }

    public void setMaxReleaseDateString(String mMaxReleaseDateString) {
        this.mMaxReleaseDateString = mMaxReleaseDateString;
    }

    public Date getMaxReleaseDate() {
        return mMaxReleaseDate;
    }

    public void setMaxReleaseDate(Date mMaxReleaseDate) {
        this.mMaxReleaseDate = mMaxReleaseDate;
    }

    /**
     * Locale.US keeps the parsing the same whatever the device locale is. A ParseException is
     * rethrown as IllegalArgumentException carrying the offending text.
     */
    public void setMaxReleaseDate(String releaseDateString) {
        // yyyy-MM-dd
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            mMaxReleaseDate = format.parse(releaseDateString);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Parsing ProductLicenseAsString: Wrong Date Element found: " + releaseDateString);
        }
    }

    public boolean isUnlimited() {
        return mIsUnlimited;
    }

    public void setIsUnlimited(boolean mIsUnlimited) {
        this.mIsUnlimited = mIsUnlimited;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Product(Parcel in) {
        mNameString = in.readString();
        mVersionString = in.readString();
        mFeatures = in.readString();
        mMaxReleaseDateString = in.readString();
        // Rebuilt from the millisecond value that writeToParcel writes.
        mMaxReleaseDate = new Date(in.readLong());
        // The flag travels as a one-element boolean array, matching writeBooleanArray.
        mIsUnlimited = in.createBooleanArray()[0];
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            Product product = new Product(source);
            return product;
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNameString);
        dest.writeString(mVersionString);
        dest.writeString(mFeatures);
        dest.writeString(mMaxReleaseDateString);
        // The date is stored as milliseconds since the epoch.
        dest.writeLong(mMaxReleaseDate.getTime());
        dest.writeBooleanArray(new boolean[] {mIsUnlimited});
    }

    /**
     * Returns null, not an empty list, when the input is null or empty. Each element is cast to
     * Product, so any other Parcelable type throws ClassCastException.
     */
    public static ArrayList<Product> convertParcelableArrayList2ProductLicenseArrayList(ArrayList<Parcelable> parcelableArrayList) {
        ArrayList<Product> productLicenseArrayList = null;

        if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
            productLicenseArrayList = new ArrayList<Product>();
            for (Parcelable parcelable : parcelableArrayList) {
                productLicenseArrayList.add((Product) parcelable);
            }
        }

        return productLicenseArrayList;
    }
}
