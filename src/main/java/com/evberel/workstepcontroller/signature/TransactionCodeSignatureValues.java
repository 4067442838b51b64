/*
 * Holds a transaction id and token pair, moved between Android components as a Parcel or kept
 * through Java serialization. CREATOR hands each Parcel to the Parcel constructor, which reads the
 * two strings back in the order that writeToParcel writes them.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TransactionCodeSignatureValues implements Parcelable,Serializable {

  private static final long serialVersionUID = -1418976171587151062L;

  public static final Creator<TransactionCodeSignatureValues> CREATOR
    = new Creator<TransactionCodeSignatureValues>() {
      public TransactionCodeSignatureValues createFromParcel(Parcel in) {
        return new TransactionCodeSignatureValues(in);
      }

      @Override
      public TransactionCodeSignatureValues[] newArray(int size) {
        return new TransactionCodeSignatureValues[size];
      }
    };
    
  /**
   * Reads the id before the token. This order must stay in step with writeToParcel, or the two
   * values end up swapped.
   */
  public TransactionCodeSignatureValues(Parcel in) {
    transactionId = in.readString();
    transactionToken = in.readString();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(transactionId);
    out.writeString(transactionToken);
  }
    
  public String transactionId;
  public String transactionToken;

  /**
   * Leaves both strings null until the caller assigns them.
   */
  public TransactionCodeSignatureValues() {}
}
