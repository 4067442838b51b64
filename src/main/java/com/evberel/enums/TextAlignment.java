/*
 * Holds a vertical and a horizontal alignment in public mutable fields and carries them through a
 * Parcel as two ordinals, or through Java serialization. The default constructor starts at Top and
 * picks Right or Left from DocumentImage.isRTL. The Parcel constructor reads vertical first, then
 * horizontal, the same order writeToParcel writes them.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.ui.DocumentImage;

import java.io.Serializable;

public class TextAlignment implements Parcelable, Serializable {
    private static final long serialVersionUID = 7142007707182361768L;
    public Vertical VerticalAlignment;
    public Horizontal HorizontalAlignment;

    public TextAlignment() {
        this.VerticalAlignment = Vertical.Top;
        this.HorizontalAlignment = Horizontal.getDefaultHorizontalAlignment();
    }

    public static final Parcelable.Creator<TextAlignment> CREATOR = new Parcelable.Creator<TextAlignment>() {
        @Override
        public TextAlignment[] newArray(int size) {
            return new TextAlignment[size];
        }

        @Override
        public TextAlignment createFromParcel(Parcel source) {
            return new TextAlignment(source);
        }
    };

    public TextAlignment(Parcel source) {
        // Read order must match writeToParcel; an ordinal outside 0..2 throws
        // ArrayIndexOutOfBoundsException.
        this.VerticalAlignment = Vertical.values()[source.readInt()];
        this.HorizontalAlignment = Horizontal.values()[source.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.VerticalAlignment.ordinal());
        dest.writeInt(this.HorizontalAlignment.ordinal());
    }

    @Override
    public int describeContents() { return 0; }

    public enum Vertical {
        Top,
        Center,
        Bottom
    }

    public enum Horizontal {
        Left,
        Center,
        Right;

        /**
         * Checked on each call, so the default follows whatever DocumentImage.isRTL reports at
         * that moment: Right when true, Left otherwise.
         */
        public static Horizontal getDefaultHorizontalAlignment ()
        {
            if (DocumentImage.isRTL()) {
                return Right;
            }
            else {
                return Left;
            }
        }
    }
}
