/*
 * Finds text in a PDF document that matches caller-supplied start/end search patterns and turns
 * each hit into a FieldInformation holding its page, bounds and key=value parameters.
 * ParseDocument checks the patterns first. parsePages then builds one regular expression covering
 * all patterns and walks each page: it records signature widget rectangles, tests widget and type
 * 2 annotation text, and, if the page text matches, scans the page line by line through parseLine.
 * Every hit passes through createFieldInfo, which strips the pattern markers and hands the rest to
 * parseParameters. Errors are gathered in a list and printed rather than thrown, and RemoveFields
 * passes results to FieldRemover on the same document.
 */
package com.evberel.pdf.parser;

import android.text.TextUtils;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.PageIterator;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.TextExtractor;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.exceptions.ArgumentException;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.pdf.parser.internal.FieldRemover;
import com.evberel.pdf.parser.internal.Utils;
import com.evberel.utilities.types.RectangleD;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldParser
{

  private PDFDoc mDocument;
  /**
   * Passed to every addParameter call in parseParameters; because it is static, setting it affects
   * all parser instances.
   */
  public static boolean mFlipSigStringRtlOrder = false;
  /**
   * Always returns false and does not read mFlipSigStringRtlOrder.
   */
  public static boolean CheckFlipSigStringRtlOrder() {
    // disabled
    return false;
  }

  public FieldParser(PDFDoc doc)
  {
    mDocument = doc;
  }

  /**
   * Returns an empty collection when the list is null or empty or when no pattern has a start or
   * end text; otherwise returns whatever parsePages found, printing the collected errors instead
   * of throwing.
   */
  public FieldInformationCollection ParseDocument(
      ArrayList<ParsePattern> searchPatterns)
  {
    ArrayList<Exception> errorList =
        new ArrayList<Exception>();

    // check patterns
    if (searchPatterns == null || searchPatterns.size() == 0)
      return new FieldInformationCollection();

    try
    {
      validatePatterns(searchPatterns);
    } catch (ArgumentException e)
    {
      e.printStackTrace();
      return new FieldInformationCollection();
    }

    FieldInformationCollection fields = parsePages(searchPatterns, errorList);
    for (Exception error : errorList)
    {
      error.printStackTrace();
    }
    return fields;
  }

  public void RemoveFields(FieldInformationCollection fields)
  {
    ArrayList<Exception> errorList =
        new ArrayList<Exception>();

    try
    {
      // Errors for single fields are collected in errorList and printed below, while a
      // PDFNetException from the remover itself is only printed.
      new FieldRemover(mDocument).RemoveFields(fields, errorList);
    } catch (PDFNetException e)
    {
      e.printStackTrace();
    }
    for (Exception error : errorList)
    {
      error.printStackTrace();
    }
  }

  private FieldInformationCollection parsePages(ArrayList<ParsePattern> searchPatterns,
                                                ArrayList<Exception> parseExceptions)
  {
    FieldInformationCollection fieldCollection = new FieldInformationCollection();

    TextExtractor textExtractor = null;

    // create regular expression
    String regEx = fieldCollection.GenerateRegExForPatterns(searchPatterns);
    Pattern pattern = Pattern.compile(regEx);

    try
    {
      PageIterator pi = mDocument.getPageIterator();
      // The update clause destroys each page's extractor before moving on, so the body must create
      // a new extractor before any use.
      for (; pi.hasNext(); textExtractor.destroy())
      {
        Page page = pi.next();
        int pageNumber = page.getIndex();

        textExtractor = new TextExtractor();
        textExtractor.begin(page);

        // Rectangles of the existing signature fields on this page; hasMatchingRect later compares
        // hits against them to set the already-exists flag.
        ArrayList<RectangleD> sigFields = new ArrayList<RectangleD>();

        // check for fields
        int numAnnots = page.getNumAnnots();
        for (int i = 0; i < numAnnots; ++i)
        {
          Annot annot = page.getAnnot(i);
          if (annot.isValid() && annot.getType() == Annot.e_Widget)
          {
        	Rect constPos = annot.getRect();
  		    // Both annotation loops and parseLine transform positions with the page's default
  		    // matrix, so rectangles compared by hasMatchingRect share one coordinate space.
  		    Utils.TransformPosition(page.getDefaultMatrix(), constPos);
          	Field field = new Field(annot.getSDFObj()); 
          	switch (field.getType()) 
          	{
              // The signature case falls through to the shared break, so only signature fields are
              // recorded.
              case Field.e_signature:
            	sigFields.add(Utils.ToRectangle(constPos));
              case Field.e_button:
              default:
                break;
          	}
          }
        }

        // check annotation texts
        for (int i=0; i < numAnnots; ++i)
        {
          Annot annot = page.getAnnot(i);
          int annotType = annot.getType();
          // Widget annotations and annotations of type 2 are tested, and Utils.GetAnnotText
          // receives the type as well.
          if (annot.isValid() &&
              (annotType == Annot.e_Widget || annotType == 2))
          {
            // A failure on one annotation is recorded as an ApplicationException, and the loop
            // continues with the next annotation.
            try
            {
              Rect constPos = annot.getRect();
              Utils.TransformPosition(page.getDefaultMatrix(), constPos);

              String posDependantText = Utils.GetAnnotText(annot, annotType);
              if (!TextUtils.isEmpty(posDependantText) && pattern.matcher(posDependantText).find())
              {
                RectangleD foundTextBounds = Utils.ToRectangle(constPos);

                FieldInformation fieldInfo = createFieldInfo(posDependantText, searchPatterns,
                    foundTextBounds, pageNumber, hasMatchingRect(foundTextBounds, sigFields), parseExceptions);
                fieldInfo.mDocRefNumber = 1;
                fieldCollection.add(fieldInfo);
              }

            } catch (Exception e)
            {
              if (parseExceptions != null)
              {
                parseExceptions.add(new ApplicationException("Could not parse field", e));
              }
            }
          }
        }

        // check textual content
        if (pattern.matcher(textExtractor.getAsText()).find())
        {
          // The whole page text is tested once, so pages without a hit skip the line-by-line walk.
          TextExtractor.Line line = textExtractor.getFirstLine();
          while (line.isValid())
          {
            parseLine(line, regEx, pageNumber, searchPatterns, sigFields,
                page.getDefaultMatrix(), fieldCollection, parseExceptions);
            line = line.getNextLine();
          }
        }
      }
      return fieldCollection;

    } catch (PDFNetException e)
    {
      // parsing stops at the first PDF error
    }

    // clean up
    if (textExtractor != null)
    {
      // Reached only after a PDFNetException: the extractor of the interrupted page is destroyed
      // and the fields found so far are returned.
      textExtractor.destroy();
    }

    return fieldCollection;
  }

  private void parseLine(TextExtractor.Line line, String regEx, int pageNumber,
                         ArrayList<ParsePattern> searchPatterns, ArrayList<RectangleD> sigFields,
                         Matrix2D mat, FieldInformationCollection fieldCollection,
                         ArrayList<Exception> parseExceptions)
  {
    // Only non-empty words are added, each to both the text and wordBBoxes and each followed by
    // one space, so word n of the text is entry n of wordBBoxes.
    ArrayList<Rect> wordBBoxes = new ArrayList<Rect>();
    StringBuilder builder = new StringBuilder();
    TextExtractor.Word nextWord;
    TextExtractor.Word word = line.getFirstWord();
    while (word.isValid())
    {
      if (word.getStringLen() != 0)
      {
        builder.append(word.getString());
        builder.append(" ");
        Rect wordBBox = word.getBBox();
        Utils.TransformPosition(mat, wordBBox);
        wordBBoxes.add(wordBBox);
      }
      nextWord = word.getNextWord();
      word = nextWord;
    }

    String lineText = builder.toString();
    Pattern pattern = Pattern.compile(regEx);
    Matcher matcher = pattern.matcher(lineText);
    while (matcher.find())
    {
      String foundPattern = lineText.substring(matcher.start(), matcher.end());
      // Spaces before the match give the word index: in "Sign here now " a match at 10 has spaces
      // at 4 and 9 before it, so it starts at word 2. For "here now" the single inner space makes
      // the last word first+1.
      int firstWordNumber = countWordsBefore(lineText, matcher.start());
      int lastWordNumber = firstWordNumber + countWordsBefore(foundPattern, foundPattern.length() - 1);
      Rect firstBbox = wordBBoxes.get(firstWordNumber);
      Rect lastBbox = wordBBoxes.get(lastWordNumber);

      try
      {
        // The hit's box runs from the first word's (X1, Y1) to the last word's (X2, Y2), and
        // RectangleD takes that origin plus width and height.
        Rect combinedRect = new Rect(firstBbox.getX1(), firstBbox.getY1(),
            lastBbox.getX2(), lastBbox.getY2());

        RectangleD foundTextBounds = new RectangleD(combinedRect.getX1(),
            combinedRect.getY1(), combinedRect.getX2() - combinedRect.getX1(),
            combinedRect.getY2() - combinedRect.getY1());

        FieldInformation fieldInfo = createFieldInfo(foundPattern, searchPatterns,
            foundTextBounds, pageNumber, hasMatchingRect(foundTextBounds, sigFields), parseExceptions);
        fieldInfo.mDocRefNumber = 1;
        fieldCollection.add(fieldInfo);
      } catch (PDFNetException e)
      {
        // A failure on one hit is only printed, and the remaining matches on the line are still
        // processed.
        e.printStackTrace();
      }
    }
  }

  private FieldInformation createFieldInfo(String posDependantText, ArrayList<ParsePattern> searchPatterns,
                                           RectangleD bbox, int pageNumber, boolean sigFieldAlreadyExists,
                                           ArrayList<Exception> parseExceptions)
  {
    // filter out the string
    String filteredText = posDependantText;
    // Each pattern whose start text begins the string removes every occurrence of its start and
    // end text, and later patterns test the already stripped text. Example: with start "{{" and
    // end "}}", "{{name=A}}" becomes "name=A".
    for (ParsePattern param : searchPatterns)
    {
      if (TextUtils.isEmpty(param.mStartPattern))
        continue;

      if (filteredText.startsWith(param.mStartPattern) == false)
        continue;

      filteredText = filteredText.replace(param.mStartPattern, "");
      if (!TextUtils.isEmpty(param.mEndPattern))
      {
        filteredText = filteredText.replace(param.mEndPattern, "");
      }
    }

    // mPatternFound keeps the unfiltered text; only the parameter parse sees the stripped one.
    FieldInformation fieldInfo = new FieldInformation(pageNumber, bbox, posDependantText, sigFieldAlreadyExists);
    fieldInfo.mDocRefNumber = 1;
    parseParameters(filteredText, fieldInfo, parseExceptions);
    return fieldInfo;
  }

  /**
   * Counts spaces at positions 1 through index, where position 0 is never checked. Example:
   * countWordsBefore("a b c", 4) finds spaces at 1 and 3 and returns 2.
   */
  private int countWordsBefore(String string, int index)
  {
    int pos = 0;
    int count = 0;
    while (index > pos && pos >= 0)
    {
      pos = string.indexOf(' ', pos + 1);
      if (pos >= 0 && pos <= index)
      {
        ++count;
      }
    }
    return count;
  }

  private void parseParameters(String posDependantText, FieldInformation fieldInfo, ArrayList<Exception> parseExceptions)
  {
    // Finds runs of the form key=value, where the key holds no '=', ',', '|' or '^' and the value
    // holds no ',', '|', '^' or '`'. Example: "name=Alice,role=Signer" yields "name=Alice" and
    // "role=Signer".
    Pattern pattern = Pattern.compile("[^=|^,]*=[^,|^`]*");
    Matcher matcher = pattern.matcher(posDependantText);
    while (matcher.find())
    {
      String part = posDependantText.substring(matcher.start(), matcher.end());
      String[] splitPart = part.split("=");
      // Values may contain '=', so "a=b=c" matches as one part, splits into three pieces and is
      // reported as an error instead of added.
      if (splitPart.length == 2)
      {
        // Only the key is trimmed, so a value keeps any surrounding spaces.
        splitPart[0] = splitPart[0].trim();
        fieldInfo.addParameter(splitPart[0], splitPart[1], mFlipSigStringRtlOrder);
      } else if (parseExceptions != null)
      {
        parseExceptions.add(new ApplicationException("The parameter '" + part + "' contains "
            + (splitPart.length - 1) + " equal signs and is therefore invalid. Skipping parameter."));
      }
    }
  }

  /**
   * looks for valid pattern, a valid pattern is defined by having either a valid start and/or end pattern
   *
   * @param patterns List of patterns
   * @throws ArgumentException ArgumentException
   */
  private void validatePatterns(ArrayList<ParsePattern> patterns) throws ArgumentException
  {
    // A single pattern with a start or end text is enough for validation to pass.
    boolean containsValidPattern = false;
    for (ParsePattern pattern : patterns) {
      if (TextUtils.isEmpty(pattern.mStartPattern) && TextUtils.isEmpty(pattern.mEndPattern))
        continue;
      containsValidPattern = true;
    }

    if (!containsValidPattern)
      throw new ArgumentException("No valid search pattern entered.");
  }

  private boolean hasMatchingRect(RectangleD base, ArrayList<RectangleD> otherRects)
  {
    for (RectangleD otherRect : otherRects)
    {
      // Math.round yields whole numbers, so the 0.1 test means the rounded left and top edges are
      // equal; for example 100.4 and 99.6 both round to 100 and match. Right and bottom edges are
      // not compared.
      if (Math.abs(Math.round(base.left()) - Math.round(otherRect.left())) < 0.1 &&
          Math.abs(Math.round(base.top()) - Math.round(otherRect.top())) < 0.1)
      {
        return true;
      }
    }
    return false;
  }
}
