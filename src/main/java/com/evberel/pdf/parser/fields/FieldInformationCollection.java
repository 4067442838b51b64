package com.evberel.pdf.parser.fields;

import android.text.TextUtils;

import com.evberel.pdf.parser.ParsePattern;

import java.util.ArrayList;

public class FieldInformationCollection extends ArrayList<FieldInformation>
{
  private static final long serialVersionUID = -2885677314922580267L;

  /**
   * generates a valid regular expression to parse the text content for signature fields
   *
   * @param searchPatterns the search pattern parameters
   * @return a valid regular expression as a string
   */
  public static String GenerateRegExForPatterns(ArrayList<ParsePattern> searchPatterns)
  {
    // Each pattern becomes one parenthesised alternative. Patterns "ab" and "cd" give "(a[
    // ]*b)|(c[ ]*d)".
    String result = "(";
    for (ParsePattern param : searchPatterns)
    {
      if (param == null)
        continue;

      String startPattern = param.mStartPattern;
      String endPattern = param.mEndPattern;

      // checks if a field is set
      if (TextUtils.isEmpty(startPattern) && TextUtils.isEmpty(endPattern))
        continue;


      if (startPattern != null)
      {
        StringBuilder patternBuilder = new StringBuilder();
        // Characters are inserted as-is, so regex metacharacters in a pattern act as regex syntax.
        for (int i = 0; i < startPattern.length(); ++i)
        {
          // allow optional spaces between the pattern's characters
          patternBuilder.append(String.valueOf(startPattern.charAt(i)));
          patternBuilder.append("[ ]*");
        }
        // delete last added "[ ]*"
        if (patternBuilder.length() > 4)
        {
          patternBuilder = patternBuilder.delete(
              patternBuilder.length() - 4, patternBuilder.length());
        }
        startPattern = patternBuilder.toString();
      }
      if (endPattern != null)
      {
        StringBuilder patternBuilder = new StringBuilder();
        for (int i = 0; i < endPattern.length(); ++i)
        {
          patternBuilder.append(String.valueOf(endPattern.charAt(i)));
          patternBuilder.append("[ ]*");
        }
        if (patternBuilder.length() > 4)
        {
          patternBuilder = patternBuilder.delete(
              patternBuilder.length() - 4, patternBuilder.length());
        }
        endPattern = patternBuilder.toString();
      }

      if (result.length() > 1)
      {
        result += "|(";
      }

      String completePattern = "";

      if (!TextUtils.isEmpty(endPattern))
      {
        // take pattern between start and end
        if (startPattern != null)
          completePattern += startPattern;
        // The match runs from the start pattern up to the first character from the end pattern's
        // character set. Start "{" with end "}" gives "{[^}]*[}]".
        completePattern += "[^" + param.mEndPattern + "]*[" + param.mEndPattern + "]";

      } else if (param.mSearchEntireWordOnly)
      {
        completePattern += "\\b";
        completePattern += startPattern;
        // This alternative needs whitespace or a line boundary on both sides of the start pattern.
        completePattern += "\\b|(^|\\s)";
        completePattern += startPattern;
        completePattern += "(\\s|$)";

      } else
      {
        // match complete start pattern
        completePattern += startPattern;
      }
      result += completePattern + ")";
    }

    // no usable pattern: close the group with an alternative that never matches
    if (result.length() == 1)
      result += "(?!))";
    return result;
  }
}
