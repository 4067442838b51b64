/*
 * Describes a signature field's rectangle, given as x, y, width and height, together with its page
 * number, reference corner and document reference number. It is passed as a Parcel through CREATOR
 * and the Parcel constructor, or kept through Java serialization.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SigFieldPosition implements Parcelable,Serializable {

	private static final long serialVersionUID = -3234586332146108692L;

  public static final Creator<SigFieldPosition> CREATOR
    = new Creator<SigFieldPosition>() {
      public SigFieldPosition createFromParcel(Parcel in) {
        return new SigFieldPosition(in);
      }

      @Override
      public SigFieldPosition[] newArray(int size) {
        return new SigFieldPosition[size];
      }
    };

	public float x;
	public float y;
	public float width;
	public float height;
	public int PageNr;
	public String ReferenceCorner;
	/**
	 * Starts at 1 for instances made with the no-argument constructor. An instance built from a
	 * Parcel takes whatever value was written.
	 */
	public int mDocRefNumber = 1;
	
	/**
	 * Sets the corner to lower left. The coordinates and page number keep their default of 0.
	 */
	public SigFieldPosition()
	{
		ReferenceCorner = "Lower_Left";
	}
	
  /**
   * Reads the four floats, the page number, the document number and then the corner, exactly in
   * writeToParcel's order. The corner comes last, unlike in the field declarations.
   */
  public SigFieldPosition(Parcel in) {
    x = in.readFloat();
    y = in.readFloat();
    width = in.readFloat();
    height = in.readFloat();
    PageNr = in.readInt();
    mDocRefNumber = in.readInt();
    ReferenceCorner = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeFloat(x);
    out.writeFloat(y);
    out.writeFloat(width);
    out.writeFloat(height);
    out.writeInt(PageNr);
    out.writeInt(mDocRefNumber);
    out.writeString(ReferenceCorner);
  }

}
