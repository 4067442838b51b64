/*
 * Models one picture annotation area on a page of a PDF document: its screen, previous-screen and
 * picture rectangles, PDF position and size, capture requirements (color depth, resolution range),
 * state flags and the captured image bytes. Instances travel three ways: Java serialization
 * (default fields, then the transient RectFs written by hand in a fixed order), an Android Parcel
 * (a fixed field order that the Parcel constructor reads back in the same sequence), and a JDOM
 * XML element. Copies come in two depths: set shares the RectF and byte-array objects with the
 * source, while deepCopy replaces them with fresh ones.
 */
package com.evberel.picture;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.ColorDepthType;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Rects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jdom2.Element;

@SuppressLint("NewApi")
public class PictureRectangle implements Parcelable, Serializable {
    // region Constants

    public static final float MinPictureRectSizeInPoints = 75.0f;
    public static final float DEFAULTWIDTH_unscaled = 150.0f;
    public static final float DEFAULTHEIGHT_unscaled = 150.0f;
    
    /**
     * Version for serialization of this class.
     */
    private static final long serialVersionUID = -8827359396664033055L;
    
	/**
	 * Tag for element of the local timestamp when picture was taken.
	 */
	private static final String localTimeTag = "localTimeInUtc";

    // endregion

    public int mIndex;
    
    public boolean mIsEnabled;

    public ColorDepthType mColorDepth;
    
    public int mMinResolution;
    
    public int mMaxResolution;

    /**
	 * The time when the picture is taken on the mobile device in UTC time.
	 * 
	 * <p>
	 * Set this to null if you don't want a localTimeInUtc added in the XML.
	 */
	public Date mLocalTimeInUtc;

    public boolean mIsCompleted;

    public boolean mIsRequired;
    
    /**
     * Indicates if the picture annotation in this rect should be added as attachment. False as default.
     */
    public boolean mAddAsAttachment;

    /**
     * The image bytes of the completed picture of this PictureRectangle.
     */
    public byte[] mPictureImageBytes;

    // region Members
    /**
     * The page number.
     */
    public int mPage = -1;


    /**
     * When this PictureRectangle was created.
     */
    private long mTimestampCreated = System.currentTimeMillis();

    public boolean mSelected = false;

    public boolean mIsAdhoc = false;
    // endregion

    // region ScreenRect

    private transient RectF screenRect = new RectF();

    /**
     * Transient like the other two rects, so default serialization skips it; writeObject and
     * readObject carry it by hand.
     */
    private transient RectF oldScreenRect = new RectF();
    // endregion

    // region PictureRect

    private transient RectF pictureRect = new RectF();
    
    /**
     * Ids of adhoc fields start with adhoc_
     */
    public String mId;
    
    /**
     * The index of the linked pdf document reference.
     */
    public int mDocRefNumber = 1;
    
    /**
     * A value of -1 marks a coordinate or size that has not been set; isPictureAdhoc checks mPDF_X
     * and mPDF_Y against -1f, and toXml writes it out as "-1.0".
     */
    public float mPDF_X = -1;
    public float mPDF_Y = -1;
    public float mPDF_Height = -1;
    public float mPDF_Width = -1;

    // endregion

    public PictureRectangle() {
        // Starting with an empty array rather than null lets deepCopy clone the bytes of a default
        // instance.
        mPictureImageBytes = new byte[0];
    }

    /**
     * The three rects are stored by reference, so later changes to the caller's RectF objects show
     * up in this instance.
     */
    public PictureRectangle(RectF screenRect, RectF oldScreenRect, RectF pictureRect) {
        this.screenRect = screenRect;
        this.oldScreenRect = oldScreenRect;
        this.pictureRect = pictureRect;
        this.mPictureImageBytes = new byte[0];
    }

    /**
     * Creates a copy of the given PictureRectangle by means of {@link #set(PictureRectangle)}.
     * 
     * @param aRect
     */
    public PictureRectangle(PictureRectangle aRect) {
        set(aRect);
    }

    /**
     * The copy goes through set, so the backup shares its RectFs and image bytes with this
     * instance; only mLocalTimeInUtc is a separate Date object.
     */
    public PictureRectangle backup() {
        return new PictureRectangle(this);
    }

    @Override
    public PictureRectangle clone() {
        // Builds the copy through the copy constructor and does not call super.clone, so the same
        // sharing as backup applies.
        return backup();
    }

    /**
     * Sets all Attributes from an existing PictureRectangle to variables of this existing
     * PictureRectangle.
     * 
     * @param aRect
     * 
     */
    public void set(PictureRectangle aRect) {
        this.mSelected = aRect.mSelected;
        // The rect and byte-array fields are assigned by reference, so mutating getScreenRect() on
        // either object changes both.
        this.screenRect = aRect.screenRect;
        this.oldScreenRect = aRect.oldScreenRect;
        this.pictureRect = aRect.pictureRect;
        this.mPage = aRect.mPage;
        this.mIndex = aRect.mIndex;
        this.mTimestampCreated = aRect.mTimestampCreated;
        this.mId = aRect.mId;
        this.mIsEnabled = aRect.mIsEnabled;
        this.mIsCompleted = aRect.mIsCompleted;
        this.mIsAdhoc = aRect.mIsAdhoc;
        this.mPDF_X = aRect.mPDF_X;
		this.mPDF_Y = aRect.mPDF_Y;
        this.mColorDepth = aRect.mColorDepth;
        this.mMinResolution = aRect.mMinResolution;
        this.mMaxResolution = aRect.mMaxResolution;
        this.mIsRequired = aRect.mIsRequired;
        this.mPDF_Height = aRect.mPDF_Height;
        this.mPDF_Width = aRect.mPDF_Width;
        this.mDocRefNumber = aRect.mDocRefNumber;
		this.mAddAsAttachment = aRect.mAddAsAttachment;
        this.mPictureImageBytes = aRect.mPictureImageBytes;
		// The Date gets a new instance so that calling setTime on one object's timestamp does not
		// change the other's.
		this.mLocalTimeInUtc = (aRect.mLocalTimeInUtc != null) ? new Date(aRect.mLocalTimeInUtc.getTime()) : null;
    }
    
    /**
     * Does a real deep copy.
     */
    public void deepCopy(PictureRectangle aRect) {
    	/* Copy members */
    	set(aRect);
    	
    	/* Create new objects */
    	this.screenRect = new RectF(aRect.screenRect);
        // These assignments run after set and replace the shared references with new objects; the
        // source's image bytes must not be null because clone is called on them.
        this.oldScreenRect = new RectF(aRect.oldScreenRect);
        this.pictureRect = new RectF(aRect.pictureRect);
        this.mPictureImageBytes = aRect.mPictureImageBytes.clone();
    	this.mLocalTimeInUtc = (aRect.mLocalTimeInUtc != null) ? new Date(aRect.mLocalTimeInUtc.getTime()) : null;
    }

    // region Getter & Setter
    public boolean isSelected() {
        return this.mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    public RectF getScreenRect() {
        // Returns the live RectF, not a copy, so changes the caller makes to it change this
        // rectangle.
        return this.screenRect;
    }

    public void setScreenRect(RectF screenRect) {
        this.screenRect = screenRect;
    }

    public RectF getOldScreenRect() {
        return this.oldScreenRect;
    }

    public RectF getPictureRect() {
        return this.pictureRect;
    }

    /**
     * Sets the pictureRect of this PictureRectangle.
     * 
     * @param pictureRect
     *            the new pictureRect
     * */
    public void setPictureRect(RectF pictureRect) {
        this.pictureRect = pictureRect;
    }

    public int getPage() {
        return this.mPage;
    }

    public void setPage(int mPage) {
        this.mPage = mPage;
    }

    public void setColorDepth(ColorDepthType mColorDepth) {
        this.mColorDepth = mColorDepth;
    }
    // endregion


    public boolean isPictureAdhoc() {
        // Example: mIsAdhoc false, mId "adhoc_3", mPDF_X 120 and mPDF_Y -1 gives true; once both
        // coordinates are set the result becomes false unless mIsAdhoc is true.
        boolean res = this.mIsAdhoc;
        if (!res) {
            // an adhoc id only counts while the position is not fully set
            res = (mId != null) && mId.startsWith("adhoc_") && (mPDF_X == -1f || mPDF_Y == -1f);
        }
        return res;
    }
    
    /**
     * @return The index of the linked pdf document reference.
     */
    public int getDocRefNumber() {
        return mDocRefNumber;
    }

    public void setDocRefNumber(int docRefNumber) {
        this.mDocRefNumber = docRefNumber;
    }

    // region Writing methods
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Non-transient fields are written first, then the three rects in the order screen, old
        // screen, picture; readObject must read them back in exactly this order.
        out.defaultWriteObject();

        // Write/save screenRect
        Rects.writeRectF(out, screenRect);

        // Write/save oldScreenRect
        Rects.writeRectF(out, oldScreenRect);

        // Write/save pictureRect
        Rects.writeRectF(out, pictureRect);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads the rects in the order writeObject wrote them, so the transient fields are rebuilt
        // here instead of keeping the empty RectFs from their initializers.
        in.defaultReadObject();

        // Read/load screenRect
        this.screenRect = Rects.readRectF(in);

        // Read/load oldScreenRect
        this.oldScreenRect = Rects.readRectF(in);

        // Read/load pictureRect
        this.pictureRect = Rects.readRectF(in);
    }
    // endregion

    // region Parcelable
    @Override
	public int describeContents() {
		return 0; // there are no special objects
	}

	@Override
    public void writeToParcel(Parcel dest, int flags) {
		// The write order below must match the Parcel constructor step for step, because a Parcel
		// has no field names and each read takes the next value.
		dest.writeParcelable(mColorDepth, flags);
        dest.writeInt(mMinResolution);
        dest.writeInt(mMaxResolution);
		dest.writeInt(mPage);
		dest.writeInt(mIndex);
		dest.writeLong(mTimestampCreated);
		dest.writeString(mId);
		// The five flags go into one array in the order selected, enabled, completed, required,
		// adhoc; the reader uses a length-5 array, and readBooleanArray throws when the lengths
		// differ.
		boolean[] b_booleans = new boolean[] {
										this.mSelected,
										this.mIsEnabled,
										this.mIsCompleted,
										this.mIsRequired,
										this.mIsAdhoc
		};
		dest.writeBooleanArray(b_booleans);
		dest.writeFloat(mPDF_X);
		dest.writeFloat(mPDF_Y);
		dest.writeFloat(mPDF_Width);
		dest.writeFloat(mPDF_Height);
		dest.writeParcelable(this.screenRect, flags);
		dest.writeParcelable(this.oldScreenRect, flags);
		dest.writeParcelable(this.pictureRect, flags);
		dest.writeInt(mDocRefNumber);
		dest.writeByteArray(mPictureImageBytes);
		// mAddAsAttachment goes in its own one-element array after the image bytes, which the
		// reader matches with a new boolean[1].
		b_booleans = new boolean[] {
            this.mAddAsAttachment };
		dest.writeBooleanArray(b_booleans);
		// A null timestamp is written as 0, so a Date at exactly 0 ms after the epoch also comes
		// back as null.
		dest.writeLong(this.mLocalTimeInUtc != null ? this.mLocalTimeInUtc.getTime() : 0);
	}

    @SuppressWarnings("unchecked")
	public PictureRectangle(Parcel in) {
        // Reads fields in the order writeToParcel wrote them; ColorDepthType is read as a
        // Parcelable with its own class loader.
        this.mColorDepth = in.readParcelable(ColorDepthType.class.getClassLoader());
        this.mMinResolution = in.readInt();
        this.mMaxResolution = in.readInt();
        this.mPage = in.readInt();
		this.mIndex = in.readInt();
		this.mTimestampCreated = in.readLong();
		this.mId = in.readString();
		boolean[] b_booleans = new boolean[5];
		in.readBooleanArray(b_booleans);
		this.mSelected = b_booleans[0];
		this.mIsEnabled = b_booleans[1];
		this.mIsCompleted = b_booleans[2];
		this.mIsRequired = b_booleans[3];
		this.mIsAdhoc = b_booleans[4];
		this.mPDF_X = in.readFloat();
		this.mPDF_Y = in.readFloat();
		this.mPDF_Width = in.readFloat();
		this.mPDF_Height = in.readFloat();
		this.screenRect = in.readParcelable(RectF.class.getClassLoader());
		this.oldScreenRect = in.readParcelable(RectF.class.getClassLoader());
		this.pictureRect = in.readParcelable(RectF.class.getClassLoader());
		this.mDocRefNumber = in.readInt();
		// createByteArray pairs with writeByteArray and yields a new array, so the unparcelled
		// object does not share bytes with the sender.
		this.mPictureImageBytes = in.createByteArray();
		b_booleans = new boolean[1];
		in.readBooleanArray(b_booleans);
		this.mAddAsAttachment = b_booleans[0];
		// 0 is written for a missing timestamp
		long localTime = in.readLong();
		this.mLocalTimeInUtc = localTime != 0 ? new Date(localTime) : null;
	}

	/**
	 * The Parcelable contract requires this public static CREATOR; createFromParcel delegates to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<PictureRectangle> CREATOR = new Parcelable.Creator<PictureRectangle>() {
		public PictureRectangle createFromParcel(Parcel in) {
			return new PictureRectangle(in);
		}

		public PictureRectangle[] newArray(int size) {
			return new PictureRectangle[size];
		}
	};
    // endregion

    public Element toXml() {
        // Builds a PictureAnnotationConfiguration element with optional attributes and a fixed
        // sequence of child elements: MinResolution, MaxResolution, ColorDepth, Name, Position,
        // AddAsAttachment and, when set, the local time.
        Element picture = new Element("PictureAnnotationConfiguration");
        Element curElement;
        // Color depth appears both as an attribute, only when non-null, and as a child element
        // that is always added but stays empty when null.
        if (mColorDepth != null) {
            picture.setAttribute("ColorDepth", mColorDepth.toString());
        }
        if (mId != null) {
            picture.setAttribute("id", mId);
        }
        // mPage starts at -1, so an unassigned page is written as "-1".
        picture.setAttribute("pageNumber", String.valueOf(mPage));
        picture.setAttribute("DocRefNumber", String.valueOf(mDocRefNumber));

        curElement = new Element("MinResolution");
        curElement.setText(String.valueOf(mMinResolution));
        picture.addContent(curElement);
        curElement = new Element("MaxResolution");
        curElement.setText(String.valueOf(mMaxResolution));
        picture.addContent(curElement);
        curElement = new Element("ColorDepth");
        if (this.mColorDepth != null) {
            curElement.setText(this.mColorDepth.toString());
        }
        picture.addContent(curElement);
        // Name receives a fixed file name only when mId is set; otherwise the element is added
        // with no text.
        curElement = new Element("Name");
        if (mId != null) {
            curElement.setText("annotationImage.jpg");
        }
        picture.addContent(curElement);
        curElement = new Element("Position");
        curElement.setAttribute("positionX", String.valueOf(mPDF_X));
        curElement.setAttribute("positionY", String.valueOf(mPDF_Y));
        curElement.setAttribute("width", String.valueOf(this.mPDF_Width));
        curElement.setAttribute("height", String.valueOf(mPDF_Height));
        picture.addContent(curElement);
		curElement = new Element("AddAsAttachment");
		// The flag is written as "1" or "0" rather than true or false.
		curElement.setText((this.mAddAsAttachment == true) ? "1" : "0");
        picture.addContent(curElement);

		if (mLocalTimeInUtc != null) {
			curElement = new Element(localTimeTag);

			// Pattern and time zone both come from AppMembers, and a literal "Z" is appended to
			// the formatted text.
			DateFormat dateFormat = new SimpleDateFormat(AppMembers.sSimpleDateFormatPattern, Locale.ENGLISH);
			dateFormat.setTimeZone(AppMembers.sSimpleTimeZone);
			curElement.setText(dateFormat.format(mLocalTimeInUtc) + "Z");
			picture.addContent(curElement);
		}

        return picture;
    }

    /**
     * Converts each rectangle with toXml and then clears the Name text, so every element in the
     * result has an empty Name child; an empty input list gives an empty result.
     */
    public static ArrayList<Element> pictureRectanglesToXmlElements(ArrayList<PictureRectangle> rects) {

        ArrayList<Element> pictureAnnotationsXML = new ArrayList<>();
        for (PictureRectangle recta : rects) {
			Element element = recta.toXml();
			Element subElement = element.getChild("Name");
			// toXml always adds a Name child, so this check only guards against a missing element.
			if (subElement != null) {
				subElement.setText("");
			}
			pictureAnnotationsXML.add(element);
        }
        return pictureAnnotationsXML;
    }
}
