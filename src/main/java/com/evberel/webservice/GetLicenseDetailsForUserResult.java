/*
 * Holds the license details returned for a user: a maximum device count and four parallel arrays,
 * where index i in each array describes the same active license. It is built either from the
 * response's JDOM element or from a Parcel. writeToParcel writes the fields in the same order the
 * Parcel constructor reads them.
 */
package com.evberel.webservice;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class GetLicenseDetailsForUserResult implements Parcelable {

    private String[] clientIdentifiers;
    private String[] productStrings;
    private String[] productVersionStrings;
    private String[] productMaxReleaseDates;
    private int maxDevices;

    /**
     * Working lists used only while parsing an element. The Parcel constructor leaves them empty,
     * and the getters read only the arrays.
     */
    private List<String> clientIdentifierList = new ArrayList<String>();
    private List<String> productStringList = new ArrayList<String>();
    private List<String> productVersionStringList = new ArrayList<String>();
    private List<String> productMaxReleaseDateList = new ArrayList<String>();

    public static final Parcelable.Creator<GetLicenseDetailsForUserResult> CREATOR = new Parcelable.Creator<GetLicenseDetailsForUserResult>() {
        public GetLicenseDetailsForUserResult createFromParcel(Parcel p) {
            return new GetLicenseDetailsForUserResult(p);
        }

        public GetLicenseDetailsForUserResult[] newArray(int size) {
            return new GetLicenseDetailsForUserResult[size];
        }
    };

    public GetLicenseDetailsForUserResult(Parcel p) {
        // The read order must mirror writeToParcel: the int first, then the four arrays.
        maxDevices = p.readInt();
        this.clientIdentifiers = p.createStringArray();
        this.productStrings = p.createStringArray();
        this.productVersionStrings = p.createStringArray();
        this.productMaxReleaseDates = p.createStringArray();
    }

    @SuppressLint("NewApi")
    public GetLicenseDetailsForUserResult(Element result) {
        // Expects a GetLicenseDetailsForUserResult child that holds MaxDevices as decimal text and
        // a Licenses child with LicenseMetaData entries.
        this.maxDevices = Integer.parseInt(result
                .getChild("GetLicenseDetailsForUserResult").getChildText(
                        "MaxDevices"));

        List<Element> ls = result
                .getChild("GetLicenseDetailsForUserResult")
                .getChild("Licenses").getChildren("LicenseMetaData");

        for (Element l : ls) {
            String clientIdentifier = l.getChildText("ClientIdentifier");
            String productString = l.getChildText("ProductString");
            String productVersionString = l
                    .getChildText("ProductVersionString");
            String productMaxReleaseDate = l
                    .getChildText("ProductMaxReleaseDate");
            // Only licenses whose Active text is exactly "1" are kept. All four values are added
            // together so the lists stay the same length; for example, 3 entries with one inactive
            // give arrays of length 2.
            if(l.getChildText("Active").equals("1")){
                clientIdentifierList.add(clientIdentifier);
                productStringList.add(productString);
                productVersionStringList.add(productVersionString);
                productMaxReleaseDateList.add(productMaxReleaseDate);
            }
        }

        // The arrays are sized from the filtered lists, so with no active licenses they are empty,
        // not null.
        clientIdentifiers = clientIdentifierList
                .toArray(new String[clientIdentifierList.size()]);
        productStrings = productStringList
                .toArray(new String[productStringList.size()]);
        productVersionStrings = productVersionStringList
                .toArray(new String[productVersionStringList.size()]);
        productMaxReleaseDates = productMaxReleaseDateList
                .toArray(new String[productMaxReleaseDateList.size()]);
    }

    public int getMaxDevices() {
        return maxDevices;
    }

    public String[] getClientIdentifiers() {
        return clientIdentifiers;
    }

    public String[] getProductString() {
        return productStrings;
    }

    public String[] getProductVersionString() {
        return productVersionStrings;
    }

    public String[] getProductMaxReleaseDate() {
        return productMaxReleaseDates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(maxDevices);
        out.writeStringArray(clientIdentifiers);
        out.writeStringArray(productStrings);
        out.writeStringArray(productVersionStrings);
        out.writeStringArray(productMaxReleaseDates);
    }
}
