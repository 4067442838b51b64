package com.evberel.workstepcontroller;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.Calculate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * A field of a forms group (pdfFormsGroup element): its id, place on the page (PDF units, lower
 * left origin), flags, and the pixel and screen geometry the document view draws it with. The
 * subclasses add the value of each field type, its on-screen copy while the user edits, and the
 * XML sent back with FillFormsGroup.
 */
public abstract class PdfFormField implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlNameId = "id";
	public static final String XmlNameDocRefNumber = "DocRefNumber";
	public static final String XmlNamePositionPage = "positionPage";
	public static final String XmlNamePositionX = "positionX";
	public static final String XmlNamePositionY = "positionY";
	public static final String XmlNameWidth = "width";
	public static final String XmlNameHeight = "height";
	public static final String XmlNameIsReadonly = "isReadonly";
	public static final String XmlNameIsRequired = "isRequired";
	public static final String XmlNameCustomOrder = "customOrder";

	private String mId;
	private int mDocRefNumber = 1;
	private int mPositionPage;
	private float mPositionX;
	private float mPositionY;
	private float mWidth;
	private float mHeight;
	private boolean mIsReadonly;
	private boolean mIsRequired;
	private int mCustomOrder;
	private PdfFormFieldType mType;
	private transient PdfFormsGroup mFormsGroup;
	private boolean mIsSelected;

	private float mOldScreenTextSize;
	private float mDocTextSize;
	private transient Paint mPaint;
	private transient RectF mScreenRect;
	private transient RectF mDocRect;
	private float[] mScreenPos;
	private float[] mOldScreenPos;
	private float[] mDocPos;
	private transient Matrix mDocmatrix;
	private transient RectF mOldScreenRect;

	public PdfFormField()
	{
		initialize();
	}

	/** Creates the drawing objects; an empty doc rect means "not placed on a page image yet". */
	protected void initialize()
	{
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mScreenRect = new RectF();
		mDocRect = new RectF();
		mScreenPos = new float[2];
		mOldScreenPos = new float[2];
		mDocPos = new float[2];
		mDocmatrix = new Matrix();
		mOldScreenRect = new RectF();
	}

	public abstract void initOnScreenValue();

	public abstract void persistOnScreenValue();

	public abstract boolean hasChangedOnScreen();

	public abstract boolean hasChanged();

	public abstract boolean isDone();

	/** The field as sent with FillFormsGroup, or null when its value did not change. */
	public abstract Element toXmlElement();

	public abstract PdfFormField getDeepCopy(PdfFormsGroup newFormsGroup);

	/**
	 * Reads what every field element has: the id and DocRefNumber attributes and the position,
	 * size and flag children. Missing children leave their defaults (page 0, size 0, not
	 * read-only, not required).
	 */
	protected void SetDefaultInputElementParametersFromXmlElement(Element fieldElement)
	{
		mId = fieldElement.getAttributeValue(XmlNameId);
		String docRef = fieldElement.getAttributeValue(XmlNameDocRefNumber);
		if (docRef == null)
			docRef = fieldElement.getChildTextTrim(XmlNameDocRefNumber);
		if (docRef != null && docRef.length() > 0)
			mDocRefNumber = Integer.parseInt(docRef);
		mPositionPage = parseInt(fieldElement.getChildTextTrim(XmlNamePositionPage));
		mPositionX = parseFloat(fieldElement.getChildTextTrim(XmlNamePositionX));
		mPositionY = parseFloat(fieldElement.getChildTextTrim(XmlNamePositionY));
		mWidth = parseFloat(fieldElement.getChildTextTrim(XmlNameWidth));
		mHeight = parseFloat(fieldElement.getChildTextTrim(XmlNameHeight));
		mIsReadonly = "1".equals(fieldElement.getChildTextTrim(XmlNameIsReadonly));
		mIsRequired = "1".equals(fieldElement.getChildTextTrim(XmlNameIsRequired));
		mCustomOrder = parseInt(fieldElement.getChildTextTrim(XmlNameCustomOrder));
	}

	private static int parseInt(String text)
	{
		return text == null || text.length() == 0 ? 0 : Integer.parseInt(text);
	}

	private static float parseFloat(String text)
	{
		return text == null || text.length() == 0 ? 0f : Float.parseFloat(text);
	}

	/**
	 * Places the field on a page image: its rect in pixels of the page (upper left origin) at the
	 * page's dpi, and the text size for that rect, scaled to the current zoom for the screen.
	 */
	public void initDocRect(float pageHeight, float pageDPI, float scale)
	{
		float left = Calculate.Points2Pixel(mPositionX, pageDPI);
		float top = Calculate.Points2Pixel(pageHeight - mPositionY - mHeight, pageDPI);
		float right = left + Calculate.Points2Pixel(mWidth, pageDPI);
		float bottom = top + Calculate.Points2Pixel(mHeight, pageDPI);
		mDocRect.set(left, top, right, bottom);
		mDocPos = new float[] { left, top };
		mDocTextSize = Calculate.Points2Pixel(0.8f * mHeight, pageDPI);
		mOldScreenTextSize = mDocTextSize * scale;
		mPaint.setTextSize(mOldScreenTextSize);
	}

	/** Maps the doc rect and position to the screen with the view's matrix. */
	public void MapDoc2Screen(Matrix matrix)
	{
		matrix.mapRect(mScreenRect, mDocRect);
		matrix.mapPoints(mScreenPos, mDocPos);
		mDocmatrix = new Matrix(matrix);
	}

	/** Keeps the current screen rect, position and text size as the ones to scale from. */
	public void SaveScreen2OldScreen()
	{
		mOldScreenPos = mScreenPos.clone();
		mOldScreenRect = new RectF(mScreenRect);
		mOldScreenTextSize = mPaint.getTextSize();
	}

	/**
	 * While zooming: the kept screen rect, position and text size transformed by the zoom
	 * matrix (relative to when they were kept).
	 */
	public void MapOldScreen2Screen(Matrix matrix)
	{
		matrix.mapRect(mScreenRect, mOldScreenRect);
		matrix.mapPoints(mScreenPos, mOldScreenPos);
		float[] values = new float[9];
		matrix.getValues(values);
		mPaint.setTextSize(mOldScreenTextSize * values[Matrix.MSCALE_X]);
	}

	/** The element a changed field is sent as: the given name, with the field's id and document reference. */
	protected Element newFieldElement(String rootName)
	{
		Element element = new Element(rootName);
		element.setAttribute(new Attribute(XmlNameId, getId()));
		element.setAttribute(new Attribute(XmlNameDocRefNumber, String.valueOf(getDocRefNumber())));
		return element;
	}

	/** Copies what every field has into a copy that belongs to the given forms group. */
	protected void copyBaseInto(PdfFormField copy, PdfFormsGroup newFormsGroup)
	{
		copy.mId = mId;
		copy.mDocRefNumber = mDocRefNumber;
		copy.mPositionPage = mPositionPage;
		copy.mPositionX = mPositionX;
		copy.mPositionY = mPositionY;
		copy.mWidth = mWidth;
		copy.mHeight = mHeight;
		copy.mIsReadonly = mIsReadonly;
		copy.mIsRequired = mIsRequired;
		copy.mCustomOrder = mCustomOrder;
		copy.mType = mType;
		copy.mFormsGroup = newFormsGroup;
		copy.mIsSelected = mIsSelected;
		copy.mOldScreenTextSize = mOldScreenTextSize;
		copy.mDocTextSize = mDocTextSize;
		copy.mPaint = new Paint(mPaint);
		copy.mScreenRect = new RectF(mScreenRect);
		copy.mDocRect = new RectF(mDocRect);
		copy.mScreenPos = mScreenPos.clone();
		copy.mOldScreenPos = mOldScreenPos.clone();
		copy.mDocPos = mDocPos.clone();
		copy.mDocmatrix = new Matrix(mDocmatrix);
		copy.mOldScreenRect = new RectF(mOldScreenRect);
	}

	/** The 0-based page index of the field within its document. */
	public int getPositionPageIndex()
	{
		return mPositionPage - 1;
	}

	public String getId() { return mId; }
	public void setId(String id) { mId = id; }
	public int getDocRefNumber() { return mDocRefNumber; }
	public void setDocRefNumber(int docRefNumber) { mDocRefNumber = docRefNumber; }
	public int getPositionPage() { return mPositionPage; }
	public void setPositionPage(int positionPage) { mPositionPage = positionPage; }
	public float getPositionX() { return mPositionX; }
	public void setPositionX(float positionX) { mPositionX = positionX; }
	public float getPositionY() { return mPositionY; }
	public void setPositionY(float positionY) { mPositionY = positionY; }
	public float getWidth() { return mWidth; }
	public void setWidth(float width) { mWidth = width; }
	public float getHeight() { return mHeight; }
	public void setHeight(float height) { mHeight = height; }
	public boolean isReadonly() { return mIsReadonly; }
	public void setReadonly(boolean readonly) { mIsReadonly = readonly; }
	public boolean isRequired() { return mIsRequired; }
	public void setRequired(boolean required) { mIsRequired = required; }
	public int getCustomOrder() { return mCustomOrder; }
	public void setCustomOrder(int customOrder) { mCustomOrder = customOrder; }
	public PdfFormFieldType getType() { return mType; }
	public void setType(PdfFormFieldType type) { mType = type; }
	public PdfFormsGroup getFormsGroup() { return mFormsGroup; }
	public void setFormsGroup(PdfFormsGroup formsGroup) { mFormsGroup = formsGroup; }
	public boolean isSelected() { return mIsSelected; }
	public void setSelected(boolean selected) { mIsSelected = selected; }
	public float getOldScreenTextSize() { return mOldScreenTextSize; }
	public void setOldScreenTextSize(float size) { mOldScreenTextSize = size; }
	public float getDocTextSize() { return mDocTextSize; }
	public void setDocTextSize(float size) { mDocTextSize = size; }
	public Paint getPaint() { return mPaint; }
	public void setPaint(Paint paint) { mPaint = paint; }
	public RectF getScreenRect() { return mScreenRect; }
	public void setScreenRect(RectF rect) { mScreenRect = rect; }
	public RectF getDocRect() { return mDocRect; }
	public void setDocRect(RectF rect) { mDocRect = rect; }
	public float[] getScreenPos() { return mScreenPos; }
	public void setScreenPos(float[] pos) { mScreenPos = pos; }
	public float[] getOldScreenPos() { return mOldScreenPos; }
	public void setOldScreenPos(float[] pos) { mOldScreenPos = pos; }
	public float[] getDocPos() { return mDocPos; }
	public void setDocPos(float[] pos) { mDocPos = pos; }
	public Matrix getDocmatrix() { return mDocmatrix; }
	public void setDocmatrix(Matrix matrix) { mDocmatrix = matrix; }

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mId);
		dest.writeInt(mDocRefNumber);
		dest.writeInt(mPositionPage);
		dest.writeFloatArray(new float[] { mPositionX, mPositionY, mWidth, mHeight, mOldScreenTextSize, mDocTextSize });
		dest.writeBooleanArray(new boolean[] { mIsReadonly, mIsRequired, mIsSelected });
		dest.writeInt(mCustomOrder);
		dest.writeInt(mType == null ? -1 : mType.ordinal());
		dest.writeParcelable(mScreenRect, flags);
		dest.writeParcelable(mDocRect, flags);
		dest.writeFloatArray(mScreenPos);
		dest.writeFloatArray(mOldScreenPos);
		dest.writeFloatArray(mDocPos);
	}

	/** Reads what writeToParcel wrote, in the same order. */
	protected void readFromParcel(Parcel in)
	{
		initialize();
		mId = in.readString();
		mDocRefNumber = in.readInt();
		mPositionPage = in.readInt();
		float[] floats = in.createFloatArray();
		mPositionX = floats[0];
		mPositionY = floats[1];
		mWidth = floats[2];
		mHeight = floats[3];
		mOldScreenTextSize = floats[4];
		mDocTextSize = floats[5];
		boolean[] flags = new boolean[3];
		in.readBooleanArray(flags);
		mIsReadonly = flags[0];
		mIsRequired = flags[1];
		mIsSelected = flags[2];
		mCustomOrder = in.readInt();
		int type = in.readInt();
		mType = type < 0 ? null : PdfFormFieldType.values()[type];
		mScreenRect = in.readParcelable(RectF.class.getClassLoader());
		mDocRect = in.readParcelable(RectF.class.getClassLoader());
		mScreenPos = in.createFloatArray();
		mOldScreenPos = in.createFloatArray();
		mDocPos = in.createFloatArray();
		mPaint.setTextSize(mOldScreenTextSize);
	}

	/** Writes the drawing state that default serialization skips (Android objects). */
	protected void serialize(ObjectOutputStream o) throws IOException
	{
		o.writeObject(new float[] { mScreenRect.left, mScreenRect.top, mScreenRect.right, mScreenRect.bottom,
				mDocRect.left, mDocRect.top, mDocRect.right, mDocRect.bottom });
	}

	protected void deserialize(ObjectInputStream o) throws IOException, ClassNotFoundException
	{
		float[] rects = (float[]) o.readObject();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(mOldScreenTextSize);
		mScreenRect = new RectF(rects[0], rects[1], rects[2], rects[3]);
		mDocRect = new RectF(rects[4], rects[5], rects[6], rects[7]);
		mDocmatrix = new Matrix();
		mOldScreenRect = new RectF(mScreenRect);
	}
}
