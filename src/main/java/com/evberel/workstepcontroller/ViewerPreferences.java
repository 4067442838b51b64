/*
 * Holds a viewer's display settings (four boolean flags, a warning-popup trigger and a guiding
 * behavior) that can be built from a jdom2 element, passed between Android components as a
 * Parcelable, and copied. FromXmlElement starts from the no-argument constructor's defaults and
 * overrides each field separately, so a missing or malformed child leaves only that field at its
 * default. The Parcel constructor and writeToParcel must keep one fixed order: a four-element
 * boolean array, then the popup trigger, then the guiding behavior. getDeepCopy goes through a
 * private copy constructor.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.GuidingBehavior;
import com.evberel.enums.WarningPopupDisplayAfter;
import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;

import org.jdom2.Element;

public class ViewerPreferences implements Parcelable, Serializable
{
	public static final String XmlName = "ViewerPreferences";
	public static final String XmlRootNode = "ViewerPreferences";
	public static final String XmlNameShowVersionNumber = "ShowVersionNumber";
	public static final String XmlNameEnableThumbnailDisplay = "EnableThumbnailDisplay";
	public static final String XmlNameEnableWarningPopupOnLeave = "EnableWarningPopupOnLeave";
	public static final String XmlNameFinishWorkstepOnOpen = "FinishWorkstepOnOpen";
	public static final String XmlNameGuidingBehavior = "GuidingBehavior";
	public static final String XmlNameWarningPopupDisplayAfter = "WarningPopupDisplayAfter";

	private static final long serialVersionUID = -2244803603719776228L;

	private boolean mShowVersionNumber;
	private boolean mEnableThumbnailDisplay;
	private boolean mEnableWarningPopupOnLeave;
	private boolean mFinishWorkstepOnOpen;
	private WarningPopupDisplayAfter mWarningPopupDisplayAfter;
	private GuidingBehavior mGuidingBehavior;

	/**
	 * These defaults are also what FromXmlElement keeps for any field it cannot read.
	 */
	public ViewerPreferences()
	{
		this.mGuidingBehavior = GuidingBehavior.GuideRequiredAndOptionalTasks;
		this.mShowVersionNumber = false;
		this.mEnableThumbnailDisplay = false;
		this.mFinishWorkstepOnOpen = false;
		this.mWarningPopupDisplayAfter = WarningPopupDisplayAfter.FillOrSignField;
		this.mEnableWarningPopupOnLeave = false;
	}

	/**
	 * Copies field by field; the two object-typed fields share their references with the source.
	 */
	private ViewerPreferences(final ViewerPreferences c)
	{
		this.mShowVersionNumber = c.mShowVersionNumber;
		this.mEnableThumbnailDisplay = c.mEnableThumbnailDisplay;
		this.mEnableWarningPopupOnLeave = c.mEnableWarningPopupOnLeave;
		this.mFinishWorkstepOnOpen = c.mFinishWorkstepOnOpen;
		this.mGuidingBehavior = c.mGuidingBehavior;
		this.mWarningPopupDisplayAfter = c.mWarningPopupDisplayAfter;
	}

	public boolean showVersionNumber()
	{
		return mShowVersionNumber;
	}
	
	public void setShowVersionNumber(boolean mShowVersionNumber)
	{
		this.mShowVersionNumber = mShowVersionNumber;
	}
	
	public boolean isEnableThumbnailDisplay()
	{
		return mEnableThumbnailDisplay;
	}
	
	public void setEnableThumbnailDisplay(boolean mEnableThumbnailDisplay)
	{
		this.mEnableThumbnailDisplay = mEnableThumbnailDisplay;
	}
	
	public boolean isEnableWarningPopupOnLeave()
	{
		return mEnableWarningPopupOnLeave;
	}
	
	public void setEnableWarningPopupOnLeave(boolean mEnableWarningPopupOnLeave)
	{
		this.mEnableWarningPopupOnLeave = mEnableWarningPopupOnLeave;
	}
	
	public boolean isFinishWorkstepOnOpen()
	{
		return mFinishWorkstepOnOpen;
	}
	
	public void setFinishWorkstepOnOpen(boolean mFinishWorkstepOnOpen)
	{
		this.mFinishWorkstepOnOpen = mFinishWorkstepOnOpen;
	}
	
	public GuidingBehavior getGuidingBehavior()
	{
		return mGuidingBehavior;
	}
	
	public void setGuidingBehavior(GuidingBehavior mGuidingBehavior)
	{
		this.mGuidingBehavior = mGuidingBehavior;
	}
	
	public WarningPopupDisplayAfter getWarningPopupDisplayAfter()
	{
		return mWarningPopupDisplayAfter;
	}
	
	public void setWarningPopupDisplayAfter(WarningPopupDisplayAfter mWarningPopupDisplayAfter)
	{
		this.mWarningPopupDisplayAfter = mWarningPopupDisplayAfter;
	}
	
	/**
	 * Returns the default object if the root is misnamed or null. Otherwise each child is read in
	 * its own try, so one bad value does not stop the others.
	 */
	public static ViewerPreferences FromXmlElement(final Element rootNode) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		ViewerPreferences vp = new ViewerPreferences();
		try
		{
			// A null rootNode throws here and falls into the catch below, so null input also
			// yields the defaults.
			if (!rootNode.getName().equals(XmlRootNode))
			{
				SIGNificantLog.d("ViewerPreferences FromXmlElement, root node of ViewerPreferences was wrong: " + rootNode.getName() + ". using default GuidingBehavior!");
				return vp;
			}
		}
		catch(Exception ex)
		{
			SIGNificantLog.d("ViewerPreferences FromXmlElement, root node of ViewerPreferences was missing. using default GuidingBehavior!");
			return vp;
		}
		
		try 
		{
			try 
			{
				// Only the trimmed text "1" gives true, so "true" or "0" both give false. A
				// missing child makes getChild return null, and the catch keeps the default.
				vp.mShowVersionNumber = rootNode.getChild(XmlNameShowVersionNumber).getTextTrim().equalsIgnoreCase("1");
			} 
			catch(Exception e) { SIGNificantLog.d("ViewerPreferences FromXmlElement, mShowVersionNumber missing, using default!"); }
			try
			{
				vp.mEnableThumbnailDisplay = rootNode.getChild(XmlNameEnableThumbnailDisplay).getTextTrim().equalsIgnoreCase("1");
			}
			catch(Exception e) { SIGNificantLog.d("ViewerPreferences FromXmlElement, mEnableThumbnailDisplay missing, using default!"); }
			try
			{
				vp.mEnableWarningPopupOnLeave = rootNode.getChild(XmlNameEnableWarningPopupOnLeave).getTextTrim().equalsIgnoreCase("1");
			}
			catch(Exception e) { SIGNificantLog.d("ViewerPreferences FromXmlElement, mEnableWarningPopupOnLeave missing, using default!"); }
			try
			{
				vp.mFinishWorkstepOnOpen = rootNode.getChild(XmlNameFinishWorkstepOnOpen).getTextTrim().equalsIgnoreCase("1");
			}
			catch(Exception e) { SIGNificantLog.d("ViewerPreferences FromXmlElement, mFinishWorkstepOnOpen missing, using default!"); }
			try
			{
				// The trimmed text must match a constant name exactly, case included. An unknown
				// name or a missing child is caught and leaves FillOrSignField.
				vp.mWarningPopupDisplayAfter = WarningPopupDisplayAfter.valueOf(rootNode.getChild(XmlNameWarningPopupDisplayAfter).getTextTrim());
			}
			catch(Exception e) { SIGNificantLog.d("ViewerPreferences FromXmlElement, mWarningPopupDisplayAfter missing, using default!"); }
			try
			{
				// As above: any failure leaves GuideRequiredAndOptionalTasks from the constructor.
				vp.mGuidingBehavior = GuidingBehavior.valueOf(rootNode.getChild(XmlNameGuidingBehavior).getTextTrim());
			}
			catch(Exception e)
			{
				SIGNificantLog.d("ViewerPreferences FromXmlElement, mGuidingBehavior missing, using default!");
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			SIGNificantLog.d("ViewerPreferences FromXmlElement, error: " + e.getLocalizedMessage() + "using default GuidingBehavior.");
		}
		
		return vp;
	}

	/**
	 * Android uses this creator to rebuild instances from a Parcel, through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ViewerPreferences> CREATOR = new Parcelable.Creator<ViewerPreferences>()
	{
		public ViewerPreferences createFromParcel(Parcel in)
		{
			return new ViewerPreferences(in);
		}

		public ViewerPreferences[] newArray(int size)
		{
			return new ViewerPreferences[size];
		}
	};

	public ViewerPreferences(Parcel in)
	{
		// The length 4 must equal the length of the array written in writeToParcel. Index order is
		// show version, thumbnail, warning on leave, finish on open.
		boolean[] trueFalseBooleans = new boolean[4];
		in.readBooleanArray(trueFalseBooleans);
		
		this.mShowVersionNumber = trueFalseBooleans[0];
		this.mEnableThumbnailDisplay = trueFalseBooleans[1];
		this.mEnableWarningPopupOnLeave = trueFalseBooleans[2];
		this.mFinishWorkstepOnOpen = trueFalseBooleans[3];
		
		// These two reads must stay in the same order as the two writeParcelable calls in
		// writeToParcel.
		this.mWarningPopupDisplayAfter = in.readParcelable(WarningPopupDisplayAfter.class.getClassLoader());
		this.mGuidingBehavior = in.readParcelable(GuidingBehavior.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		// The Parcel holds no file descriptors, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Reordering these entries would swap flags on the reading side, because the Parcel
		// constructor assigns by position.
		boolean[] trueFalseBooleans = {
			this.mShowVersionNumber,
			this.mEnableThumbnailDisplay,
			this.mEnableWarningPopupOnLeave,
			this.mFinishWorkstepOnOpen
		};
		out.writeBooleanArray(trueFalseBooleans);
		
		out.writeParcelable(this.mWarningPopupDisplayAfter, flags);
		out.writeParcelable(this.mGuidingBehavior, flags);
	}
	
	/**
	 * The copy is a separate object, so setters on it do not change this instance.
	 */
	public ViewerPreferences getDeepCopy()
	{
		return new ViewerPreferences(this);
	}

}
