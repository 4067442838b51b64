/*
 * Lists editing modes with numbers; each mode except none has a distinct power of two, so numbers
 * combine in one int without overlap. Parcels carry the ordinal, not the number.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum EditMode implements Parcelable{
    Formfilling(1),
    Textannotation(2),
    Autostep(4),
    CreateNewSignRect(8),
    FreehandAnnotation(16),
    PictureAnnotation(32),
    ThumbnailShow(64),
    none(0);

    private int mNumber;

    EditMode(int number){
        mNumber = number;
    }
    public final int getNumber() {
        return mNumber;
    }

    public static final Parcelable.Creator<EditMode> CREATOR = new Parcelable.Creator<EditMode>() {
        @Override
        public EditMode[] newArray(int size) {
            return new EditMode[size];
        }

        @Override
        public EditMode createFromParcel(Parcel source) {
            // An int outside 0..7 throws ArrayIndexOutOfBoundsException; reordering constants
            // changes stored meanings, e.g. Autostep is ordinal 2 but number 4.
            return EditMode.values()[source.readInt()];
        }
    };

    @Override
    public final int describeContents() { return 0; }

    @Override
    public final void writeToParcel(Parcel dest, int flags) { dest.writeInt(this.ordinal()); }
}
