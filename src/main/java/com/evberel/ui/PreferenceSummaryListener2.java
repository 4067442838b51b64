package com.evberel.ui;

/**
 * The summary listener of the enrollment settings; the same as PreferenceSummaryListener.
 */
public class PreferenceSummaryListener2 extends PreferenceSummaryListener
{
}
