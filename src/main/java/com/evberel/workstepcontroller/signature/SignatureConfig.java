package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class SignatureConfig implements Parcelable,Serializable {

	private static final long serialVersionUID = -43456877955691125L;

  public static final Creator<SignatureConfig> CREATOR
    = new Creator<SignatureConfig>() {
      public SignatureConfig createFromParcel(Parcel in) {
        return new SignatureConfig(in);
      }

      @Override
      public SignatureConfig[] newArray(int size) {
        return new SignatureConfig[size];
      }
    };

	public AdditionalSignatureConfigValues mValues;
	/**
	 * Written to a Parcel as epoch milliseconds. A null value is written as 0 and comes back as
	 * null.
	 */
	public Date mLocalTimeInUtc;
	public String mReason;
	public String mContactinfo;
	public Double mLocationLatitude;
	public Double mLocationLongitude;

  /**
   * Latitude and longitude stay null until a location is set.
   */
  public SignatureConfig()
  {    
    mLocationLatitude = null;
    mLocationLongitude = null;
  }
  
  /**
   * Order must match writeToParcel: values, time, reason, contact info, latitude, longitude.
   * Latitude and longitude come back null when they were not set.
   */
  public SignatureConfig(Parcel in) {
    mValues = in.readParcelable(AdditionalSignatureConfigValues.class.getClassLoader());
    long localTime = in.readLong();
    mLocalTimeInUtc = localTime != 0L ? new Date(localTime) : null;
    mReason = in.readString();
    mContactinfo = in.readString();
    mLocationLatitude = (Double) in.readValue(Double.class.getClassLoader());
    mLocationLongitude = (Double) in.readValue(Double.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeParcelable(mValues, flags);
    out.writeLong(mLocalTimeInUtc != null ? mLocalTimeInUtc.getTime() : 0L);
    out.writeString(mReason);
    out.writeString(mContactinfo);
    out.writeValue(mLocationLatitude);
    out.writeValue(mLocationLongitude);
  }
}
