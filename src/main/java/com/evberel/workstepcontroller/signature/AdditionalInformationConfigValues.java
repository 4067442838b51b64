/*
 * Holds four optional strings that go with a signature, and can be passed between Android
 * components as a Parcel or kept through Java serialization. CREATOR rebuilds an instance by
 * handing the Parcel to the protected constructor. That constructor must read the strings in the
 * same order that writeToParcel writes them.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AdditionalInformationConfigValues implements Parcelable,Serializable {

	private static final long serialVersionUID = 1675558315804217339L;
	
	public String mNamirialDevicePassword;
	public String mNamirialOtp;
	public String mDeviceInformation;
	public String mSigTypeId;
	
	public static final Creator<AdditionalInformationConfigValues> CREATOR
	  = new Creator<AdditionalInformationConfigValues>() {
	    public AdditionalInformationConfigValues createFromParcel(Parcel in) {
	      return new AdditionalInformationConfigValues(in);
	    }

    @Override
    public AdditionalInformationConfigValues[] newArray(int size) {
      return new AdditionalInformationConfigValues[size];
    }
	  };
	  
  /**
   * Reads the device password, the one-time password, the device information and the type id, in
   * that order. If either this side or writeToParcel is reordered alone, each field silently takes
   * another field's value.
   */
  protected AdditionalInformationConfigValues(Parcel in) {
    mNamirialDevicePassword = in.readString();
    mNamirialOtp = in.readString();
    mDeviceInformation = in.readString();
    mSigTypeId = in.readString();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(mNamirialDevicePassword);
    out.writeString(mNamirialOtp);
    out.writeString(mDeviceInformation);
    out.writeString(mSigTypeId);
  }

	/**
	 * Leaves all four fields null until the caller assigns them. A null field is written to a
	 * Parcel as null and read back as null.
	 */
	public AdditionalInformationConfigValues() {
		
	}

}
