/*
 * Assigns the app one hypothesis id from a caller-supplied list and persists it in the default
 * shared preferences. The constructor does all the work: a stored license key whose first
 * dot-separated segment is a valid id wins and marks the user as a tester; otherwise the saved id
 * is kept while the product version matches, or while only its last dot-separated part changed,
 * and a new random id is drawn in every other case. The getters only report the fields that the
 * constructor left behind.
 */
package com.evberel.productusage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.evberel.signature_sdk.R;

import java.util.Random;

public class HypothesisIdFactory
{
    /**
     * Kept so that saveHypothesis can resolve the preference keys, which are string resources,
     * after construction.
     */
    private Context           context                 = null;
    private SharedPreferences preferences             = null;
    private String            productHypothesisId     = null;
    private boolean           tester                  = false;
    private String            productVersion          = null;
    /**
     * Set to true only by chooseRandomHypothesis, so it stays false when the license key decides
     * the id or a saved id is reused.
     */
    private boolean           newHypothesisFound      = false;


    /**
     * 
     * @param context
     *               Context
     * @param productVersion
     *               the product version
     * @param validHypothesis
     *               the available hypothesis ids
     */
    public HypothesisIdFactory (Context context, String productVersion, String [] validHypothesis)
    {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences (context);
        // All four reads default to null or false, so a first run with empty preferences falls
        // through to a random choice unless a license key is already stored.
        String savedHypothesisId = preferences.getString (context.getResources ().getString (R.string.pref_key_hypothesis_id),
                                                          null);
        String savedProductVersion = preferences.getString (context.getResources ().getString (R.string.pref_key_product_version),
                                                            null);

        String savedLicenseKey = preferences.getString (context.getResources ().getString (R.string.pref_key_hypothesis_licenseKey),
                                                        null);
        boolean savedTester = preferences.getBoolean (context.getResources ().getString (R.string.pref_key_hypothesis_tester),
                                                      false);
        boolean licenseKeyAvailable = false;
        String licenseKeyHypothesisId = null;
        // Example: key "h2.rest" with valid ids {"h1","h2"} splits into {"h2","rest"}, and "h2"
        // matches, so the key is used; a key made only of dots splits into an empty array and
        // yields no id.
        if (savedLicenseKey != null && !savedLicenseKey.equals ("")) {
            String [] keySplit = savedLicenseKey.split ("\\.");
            licenseKeyHypothesisId = (keySplit != null && keySplit.length > 0) ? keySplit [0] : null;

            if (licenseKeyHypothesisId != null) {
                boolean isValidLicenseSplit = false;
                for (int i = 0; i < validHypothesis.length; i ++) {
                    if (licenseKeyHypothesisId.equals (validHypothesis [i])) {
                        isValidLicenseSplit = true;
                        break;
                    }
                }

                licenseKeyAvailable = isValidLicenseSplit;
            }
        }

        // The license path stores tester as true but leaves newHypothesisFound false.
        if (licenseKeyAvailable) {
            saveHypothesis (licenseKeyHypothesisId, true, productVersion);
        }
        else {
            // A saved tester flag without a valid key always triggers a new random pick, and that
            // pick stores tester as false, so this branch runs once after the key stops matching.
            if (savedTester) {
                chooseRandomHypothesis (productVersion, validHypothesis);
            }
            else {
                if (savedProductVersion == null
                    || savedHypothesisId == null) {
                    chooseRandomHypothesis (productVersion, validHypothesis);
                }
                else {
                    // An identical version reuses the stored values without writing anything back.
                    if (savedProductVersion.equals (productVersion)) {
                        productHypothesisId = savedHypothesisId;
                        tester = savedTester;
                        this.productVersion = savedProductVersion;
                    }
                    else {
                        String [] splitSavedVersion = savedProductVersion.split ("\\.");
                        String [] splitCurrentVersion = productVersion.split ("\\.");

                        // Example: saved "2.1.3" and current "2.1.4" both have three parts and
                        // only parts 0 and 1 are compared, so the id is kept; "2.2.0" differs at
                        // part 1 and "2.1" against "2.1.0" differ in length, so both redraw.
                        boolean doRandomize = splitCurrentVersion.length != splitSavedVersion.length;
                        if (!doRandomize) {
                            for (int i = 0; i < splitCurrentVersion.length - 1; i ++) {
                                if (!splitCurrentVersion [i].equals (splitSavedVersion [i])) {
                                    doRandomize = true;
                                    break;
                                }
                            }
                        }

                        if (doRandomize)
                            chooseRandomHypothesis (productVersion, validHypothesis);
                        else {
                            productHypothesisId = savedHypothesisId;
                            tester = savedTester;
                            this.productVersion = productVersion;

                            // Only the version is rewritten, so the next run compares against the
                            // current version while the id and tester flag stay as stored.
                            Editor editor = preferences.edit ();
                            editor.putString (this.context.getResources ().getString (R.string.pref_key_product_version),
                                              productVersion);

                            editor.commit ();
                        }
                    }
                }
            }
        }
    }


    private String chooseRandomHypothesis (String productVersion, String [] validHypothesis)
    {
        // An empty validHypothesis array makes Random.nextInt throw IllegalArgumentException; each
        // non-empty entry is equally likely.
        int numLen = validHypothesis.length;
        Integer numFactor = new Random ().nextInt (numLen);

        // debug message, built but not logged
        new StringBuilder ("HypothesisIdFactory, findProductHypothesisId, neue zufallszahl: ").append (numFactor)
                .append (", dadurch hypothese: ").append (validHypothesis [numFactor]);

        saveHypothesis (validHypothesis [numFactor], false, productVersion);

        newHypothesisFound = true;
        return productHypothesisId;
    }


    public String getProductHypothesisId ()
    {
        return productHypothesisId;
    }


    public boolean isNewHypothesisFound ()
    {
        return newHypothesisFound;
    }


    public boolean isTester ()
    {
        return tester;
    }


    /**
     * Updates the in-memory fields first and then writes id, version and tester together in one
     * editor; commit writes synchronously, so the values are on disk before the constructor
     * returns.
     */
    private void saveHypothesis (String hypothesisId, boolean tester, String productVersion)
    {
        productHypothesisId = hypothesisId;
        this.tester = tester;
        this.productVersion = productVersion;

        Editor editor = preferences.edit ();
        editor.putString (context.getResources ().getString (R.string.pref_key_hypothesis_id), hypothesisId);
        editor.putString (context.getResources ().getString (R.string.pref_key_product_version), productVersion);
        editor.putBoolean (context.getResources ().getString (R.string.pref_key_hypothesis_tester), tester);
        editor.commit ();
    }

}
