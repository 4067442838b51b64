/*
 * Records where an active area sits on a PDF page: a point, plus the corner that the point is
 * measured from, which defaults to the lower left. It can travel through a Parcel via CREATOR and
 * the Parcel constructor. It can also go through Java serialization via writeObject and
 * readObject, which write the transient point by hand.
 */
package com.evberel.workstepcontroller.signature;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CorrespondingPdfPagePositionOfActiveArea implements Parcelable,Serializable {

	private static final long serialVersionUID = -1449417829057014099L;

  public static final Creator<CorrespondingPdfPagePositionOfActiveArea> CREATOR
    = new Creator<CorrespondingPdfPagePositionOfActiveArea>() {
      public CorrespondingPdfPagePositionOfActiveArea createFromParcel(Parcel in) {
        return new CorrespondingPdfPagePositionOfActiveArea(in);
      }

      @Override
      public CorrespondingPdfPagePositionOfActiveArea[] newArray(int size) {
        return new CorrespondingPdfPagePositionOfActiveArea[size];
      }
    };
    
    public CorrespondingPdfPagePositionOfActiveArea(Parcel in) {
      Location = in.readParcelable(PointF.class.getClassLoader());
      ReferenceCorner = in.readString();
    }
    
    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      out.writeParcelable(Location, flags);
      out.writeString(ReferenceCorner);
    }
    
  /**
   * Marked transient, so default serialization skips it. writeObject and readObject write and read
   * a presence flag, then x and y.
   */
  public transient PointF Location;
	public String ReferenceCorner;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The flag lets readObject tell a null point apart from a point at 0,0. For example, with
		// Location null only false is written, and the restored object keeps Location null.
		out.writeBoolean(Location != null);
		if (Location != null) {
			out.writeFloat(Location.x);
			out.writeFloat(Location.y);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reads in the same order as writeObject: the default fields, then the flag, then x before
		// y. When the flag is false, Location stays null.
		if (in.readBoolean()) {
			float x = in.readFloat();
			float y = in.readFloat();
			Location = new PointF(x, y);
		}
	}
	
	/**
	 * Only the reference corner gets a default. Location stays null until it is set or read back.
	 */
	public CorrespondingPdfPagePositionOfActiveArea()
	{
		ReferenceCorner = "Lower_Left";
	}
}
