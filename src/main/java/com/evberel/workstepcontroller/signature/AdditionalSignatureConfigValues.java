/*
 * Carries a display-name key and value pair, passed between Android components as a Parcel or
 * stored through Java serialization. CREATOR delegates to the Parcel constructor, which must read
 * the same two strings in the order that writeToParcel writes them.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AdditionalSignatureConfigValues implements Parcelable,Serializable {

	private static final long serialVersionUID = 976838933796917359L;
	
	public static final Creator<AdditionalSignatureConfigValues> CREATOR
	  = new Creator<AdditionalSignatureConfigValues>() {
	    public AdditionalSignatureConfigValues createFromParcel(Parcel in) {
	      return new AdditionalSignatureConfigValues(in);
	    }

    @Override
    public AdditionalSignatureConfigValues[] newArray(int size) {
      return new AdditionalSignatureConfigValues[size];
    }
	  };
	  
	public String DisplayNameKey;
	public String DisplayNameValue;
	
  /**
   * Reads the key before the value, mirroring writeToParcel. Either string comes back null if it
   * was written as null.
   */
  public AdditionalSignatureConfigValues(Parcel in) {
    DisplayNameKey = in.readString();
    DisplayNameValue = in.readString();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(DisplayNameKey);
    out.writeString(DisplayNameValue);
  }

	public AdditionalSignatureConfigValues() {
		
	}

}
