package com.evberel.helper;

import android.text.SpannableString;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.webservice.WebService;
import com.evberel.webservice.WebServiceSession;

import java.util.HashMap;
import java.util.SimpleTimeZone;

/**
 * description of class
 * <p/>
 * This class represents all members for the app instance
 */
public class AppMembers {

    public static WebService sWebService = null;

    public static WebServiceCall sLastCall = null;

    /**
     * init does not reset this map, so headers put here survive init.
     */
    public static HashMap<String, String> sRequestHeaderProperties = new HashMap<String, String>();

    public static TouchImageViewPager sDocumentView = null;

    public static boolean sOnActivityForResultCalled = false;
    public static boolean sIntentIsRunning = false;
    public static boolean sAuthSetFromMe = false;
    public static boolean sOnlySupportedSigTypes = true;
    public static boolean sWorkstepIconsVisibility = false;
    public static String sCustomQueryParams = null;
    public static String sUrlKeySignificantScheme = null;
    public static SpannableString sInfoGuide = null;
    public static boolean sFinishAfterIntentProcessed = false;
    /**
     * Both coordinates start at -1, and init restores -1.
     */
    public static float sLongPressX = -1;
    public static float sLongPressY = -1;

    // this field is used to communicate that calling the server has failed
    public static WebServiceResult sOfflineResult = null;

    /**
     * Starts true, and init sets it back to true.
     */
    public static boolean sIsOffline = true;

    // contains the current session id
    public static String sSessionId = null;

    // contains the current web service session
    public static WebServiceSession sWebServiceSession = null;

    // stores the product creation date of the app
    public static long sProductCreationDate = -1;

    // this is used for parsing date and time values
    public static String sSimpleDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static SimpleTimeZone sSimpleTimeZone = new SimpleTimeZone(
            0,
            "UTC");

    /**
     * this method is used to initialize important class members that have to be initialized
     * when the app is restarted after stop or kill.
     */
    public static void init() {
        // Each field returns to its declared initial value. A new field needs the same value in
        // both places to keep restarts consistent.
        sWebService = null;
        sLastCall = null;
        sDocumentView = null;
        sOnActivityForResultCalled = false;
        sIntentIsRunning = false;
        sAuthSetFromMe = false;
        sOnlySupportedSigTypes = true;
        sWorkstepIconsVisibility = false;
        sCustomQueryParams = null;
        sUrlKeySignificantScheme = null;
        sInfoGuide = null;
        sFinishAfterIntentProcessed = false;
        sLongPressX = -1;
        sLongPressY = -1;
        sOfflineResult = null;
        sIsOffline = true;
        sSessionId = null;
        sWebServiceSession = null;
        sProductCreationDate = -1;
        sSimpleDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        // Rebuilt with the same arguments as the declaration, so the zone after a restart matches
        // the zone at class load.
        sSimpleTimeZone = new SimpleTimeZone(0, "UTC");
    }

}
