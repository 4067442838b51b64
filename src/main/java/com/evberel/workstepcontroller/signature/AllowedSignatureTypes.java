/*
 * Describes one signature type a signer may use: an id, a SigType and whether this type is the
 * preferred choice. Instances travel through a Parcel, where CREATOR calls the protected Parcel
 * constructor. getDeepCopy builds a second instance through the private copy constructor.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.SigType;

import java.io.Serializable;

public class AllowedSignatureTypes implements Parcelable, Serializable {

	private static final long serialVersionUID = -4798891215392430444L;

  public static final Creator<AllowedSignatureTypes> CREATOR
    = new Creator<AllowedSignatureTypes>() {
      public AllowedSignatureTypes createFromParcel(Parcel in) {
        return new AllowedSignatureTypes(in);
      }

      @Override
      public AllowedSignatureTypes[] newArray(int size) {
        return new AllowedSignatureTypes[size];
      }
    };

    @Override
    public int describeContents() {
      return 0;
    }
    
    public AllowedSignatureTypes(String signatureId, SigType nextSigType, boolean isPreferredSignature) {
      mId = signatureId;
      mSigType = nextSigType;
      mPreferred = isPreferredSignature;
    }
    
    /**
     * Copies the three fields one by one. The SigType is assigned by reference, so both objects
     * share the same SigType instance.
     */
    private AllowedSignatureTypes(AllowedSignatureTypes nextSigType) {
      this.mId = nextSigType.mId;
      this.mSigType = nextSigType.mSigType;
      this.mPreferred = nextSigType.mPreferred;
    }
    
    /**
     * Returns a new holder with the same id, SigType reference and preferred flag. Changing the
     * copy's fields leaves the original untouched, but the SigType object itself is not
     * duplicated.
     */
    public AllowedSignatureTypes getDeepCopy()
    {
      return new AllowedSignatureTypes(this);
    }
    
    protected AllowedSignatureTypes(Parcel in) {
      this.mId = in.readString();
      // Uses SigType's class loader so the Parcel can find that type's CREATOR. The flags given to
      // writeToParcel are forwarded when SigType is written.
      this.mSigType = in.readParcelable(SigType.class.getClassLoader());
      
      // read back the one-element array written by writeToParcel
      boolean[] booleanData = new boolean[1];
      in.readBooleanArray(booleanData);
      this.mPreferred = booleanData[0];
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
      out.writeString(mId);
      out.writeParcelable(mSigType, arg1);
      // The preferred flag goes out as a single-element boolean array. The Parcel constructor
      // therefore reads it into an array of length one and takes element 0.
      out.writeBooleanArray(new boolean[]{this.mPreferred});
    }
    
  public String mId;
  public SigType mSigType;
  public boolean mPreferred;
}
