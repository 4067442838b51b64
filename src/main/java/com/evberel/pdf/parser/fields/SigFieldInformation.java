package com.evberel.pdf.parser.fields;

import java.util.HashMap;

/**
 * The key=value parameters written in a signature string.
 */
public class SigFieldInformation
{
  public HashMap<String, String> mParameters = new HashMap<String, String>();

  /**
   * Stores a parameter; a later value for the same key replaces the earlier one. With
   * flipRtlOrder the text was extracted in right-to-left order, so key and value are read back
   * to front.
   */
  public void addParameter(String key, String value, boolean flipRtlOrder)
  {
    if (flipRtlOrder)
    {
      key = new StringBuilder(key).reverse().toString();
      value = new StringBuilder(value).reverse().toString();
    }
    mParameters.put(key, value);
  }
}
