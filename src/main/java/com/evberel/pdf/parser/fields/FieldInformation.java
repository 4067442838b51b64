/*
 * Holds one search hit on top of what SigFieldInformation holds: its page, bounding box and
 * matched text, plus whether a signature field already sits at the same position.
 */
package com.evberel.pdf.parser.fields;

import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.RectangleD;

public class FieldInformation extends SigFieldInformation
{
  public int mPageNumber;
  public RectangleD mBoundingBox;
  public String mPatternFound;
  public boolean mSigFieldAlreadyExists;
  public int mDocRefNumber = 1;

  /**
   * This constructor leaves mSigFieldAlreadyExists false.
   */
  public FieldInformation(int pageNumber, RectangleD boundingBox, String patternFound)
  {
    mPageNumber = pageNumber;
    mBoundingBox = boundingBox;
    mPatternFound = patternFound;
  }
  
  public FieldInformation(int pageNumber, RectangleD boundingBox, String patternFound, boolean sigFieldAlreadyExists)
  {
    mPageNumber = pageNumber;
    mBoundingBox = boundingBox;
    mPatternFound = patternFound;
    mSigFieldAlreadyExists = sigFieldAlreadyExists;
  }
  
  /**
   * Built from the bounding box's mX and mY.
   */
  public PointD lowerLeft()
  {
    return new PointD(mBoundingBox.mX, mBoundingBox.mY);
  }
}
