package com.evberel.handler;

import android.os.Bundle;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.inappbilling.InAppBillingHelper;
import com.evberel.signature_sdk.R;

import java.util.HashMap;

/**
 * Determines the current license state holding information from the Android Store and the SIGNificant Server.
 */
public class LicenseCombinationHandler
{
    /**
     * onDestroy clears the singleton; the next sharedInstance call starts again with UNKNOWN
     * server state.
     */
    private static LicenseCombinationHandler sInstance = null;
    /**
     * Stays UNKNOWN until updateIsServerLicensed is called.
     */
    private ServerLicensedState serverLicensedState = ServerLicensedState.UNKNOWN;
    /**
     * Null until updateCombinationType runs; getLicenseType and getLicenseTypeString run it before
     * reading.
     */
    private LicenseCombinationType licenseCombinationType = null;

    /**
     * Is it a client or a standalone (independent) license?
     */
    public enum LicenseCombinationType
    {
        CLIENT_ENTERPRISE_SERVER_LICENSED,

        CLIENT_ENTERPRISE_SERVER_NOT_LICENSED,

        CLIENT_ENTERPRISE_SERVER_LICENSED_UNKNOWN,

        CLIENT_INAPP_PAID_SERVER_LICENSED,

        CLIENT_INAPP_PAID_SERVER_NOT_LICENSED,

        CLIENT_INAPP_PAID_SERVER_LICENSED_UNKNOWN,

        CLIENT_INAPP_NOT_PAID_SERVER_LICENSED,

        CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED,

        CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN,

        STANDALONE_ENTERPRISE_LICENSED,

        STANDALONE_ENTERPRISE_NOT_LICENSED,

        STANDALONE_INAPP_PAID,

        STANDALONE_INAPP_NOT_PAID,
    }

    public enum ServerLicensedState
    {
        LICENSED,

        NOT_LICENSED,

        UNKNOWN,
    }

    private LicenseCombinationHandler()
    {

    }

    /**
     * @return The LicenseCombinationHandler singleton instance.
     */
    public static LicenseCombinationHandler sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new LicenseCombinationHandler();
        }

        return sInstance;
    }

    public static void onDestroy()
    {
        sInstance = null;
    }

    /**
     * Updates the server license state: licensed or not licensed.
     * @param isSIGNnificantLicensed the server license state: licensed or not licensed.
     */
    public void updateIsServerLicensed(boolean isSIGNnificantLicensed)
    {
        if (isSIGNnificantLicensed)
        {
            serverLicensedState = ServerLicensedState.LICENSED;
        }
        else
        {
            serverLicensedState = ServerLicensedState.NOT_LICENSED;
        }

        // The combination type is recomputed right away, so it reflects the new server state.
        updateCombinationType();
    }

    /**
     * Updates the license combination type.
     */
    public void updateCombinationType()
    {
        // is a client apk

        if (AppContext.isClientApp())
        {
            // in app billing paid
            if (InAppBillingHelper.sharedInstance().hasValidSignatureSubscription())
            {
                // Server state matters only for client apps; the standalone branch below ignores
                // it.
                switch (serverLicensedState)
                {
                    // licensed and still on subscription
                    case LICENSED:
                        licenseCombinationType = LicenseCombinationType.CLIENT_INAPP_PAID_SERVER_LICENSED;
                        break;

                    case NOT_LICENSED:
                        licenseCombinationType = LicenseCombinationType.CLIENT_INAPP_PAID_SERVER_NOT_LICENSED;
                        break;

                    case UNKNOWN:
                        licenseCombinationType = LicenseCombinationType.CLIENT_INAPP_PAID_SERVER_LICENSED_UNKNOWN;
                        break;
                }
            }

            // in app billing not paid
            else
            {
                switch (serverLicensedState)
                {
                    case LICENSED:
                        licenseCombinationType = LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_LICENSED;
                        break;

                    case NOT_LICENSED:
                        licenseCombinationType = LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED;
                        break;

                    case UNKNOWN:
                        licenseCombinationType = LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN;
                        break;
                }
            }
        }


        // is a standalone apk
        else
        {
            // Standalone apps depend only on the in-app subscription.
            if (InAppBillingHelper.sharedInstance().hasValidSignatureSubscription())
            {
                licenseCombinationType = LicenseCombinationType.STANDALONE_INAPP_PAID;
            }
            else
            {
                licenseCombinationType = LicenseCombinationType.STANDALONE_INAPP_NOT_PAID;
            }
        }


        SIGNificantLog.i("Significant", "Current license state: " + licenseCombinationType);
    }

    /**
     * @return true, if the demonstration certificate should be used.
     */
    public boolean useDemoCertificate()
    {
        // same decision as for showDemonstrationOnlyText

        return showDemonstrationOnlyText();
    }

    /**
     * @return true, if the text "Demonstration only" should be shown on the pdf form document.
     */
    public boolean showDemonstrationOnlyText()
    {
        // Only the listed types read the demo-license preference; every other type always shows
        // the text. For example, CLIENT_INAPP_PAID_SERVER_NOT_LICENSED returns true whatever the
        // preference says.
        switch (getLicenseType())
        {
            // these license types use the demo license preference
            case CLIENT_ENTERPRISE_SERVER_LICENSED:
            case CLIENT_INAPP_PAID_SERVER_LICENSED:
            case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED:
            case STANDALONE_ENTERPRISE_LICENSED:
            case STANDALONE_INAPP_PAID:
            case STANDALONE_INAPP_NOT_PAID:
                return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_DemoLicense),
                                                          AppContext.mResources.getBoolean(R.bool.pref_default_DemoLicense));

            default:
                return true;
        }
    }

    /**
     * @return true, if the powered-by text should be shown on the pdf form document.
     */
    public boolean showPoweredByText()
    {
        // Only unpaid in-app types, and any unlisted value, show the powered-by text.
        switch (getLicenseType())
        {
            // client, enterprise
            case CLIENT_ENTERPRISE_SERVER_LICENSED:
            case CLIENT_ENTERPRISE_SERVER_NOT_LICENSED:
            case CLIENT_ENTERPRISE_SERVER_LICENSED_UNKNOWN:
                return false;

            // client, paid inapp billing
            case CLIENT_INAPP_PAID_SERVER_LICENSED:
            case CLIENT_INAPP_PAID_SERVER_NOT_LICENSED:
            case CLIENT_INAPP_PAID_SERVER_LICENSED_UNKNOWN:
                return false;

            // standalone, enterprise
            case STANDALONE_ENTERPRISE_LICENSED:
            case STANDALONE_ENTERPRISE_NOT_LICENSED:
                return false;

            // standalone inapp billing, paid
            case STANDALONE_INAPP_PAID:
                return false;


            // client, not paid inapp billing
            case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED:
            case CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED:
            case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN:
                return true;

            // standalone inapp billing, not paid
            case STANDALONE_INAPP_NOT_PAID:
                return true;

            default:
                return true;
        }
    }

    /**
     * @return true, if the time to lifetime of the in-app trial mode should be reduced.
     */
    public boolean reduceTimeToLive()
    {
        // The trial lifetime is reduced only for client apps without a paid subscription, whatever
        // the server state.
        switch (getLicenseType())
        {
            case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED:
            case CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED:
            case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN:
                return true;

            default:
                return false;
        }
    }

    /**
     * @return true, if the changes of email subject and body are allowed.
     */
    public boolean allowEmailSubjectAndBodyChanges()
    {
        updateCombinationType();

        // changes are only allowed when the powered-by text is not shown
        return !showPoweredByText();
    }

    /**
     * Restores the license combination type from the saved instance.
     * @param savedInstanceState the saved instance.
     */
    public void onSavedInstanceState(Bundle savedInstanceState)
    {
        // Keys must match those written when the state was saved; the restored type is replaced
        // the next time getLicenseType recomputes it.
        licenseCombinationType = (LicenseCombinationType) savedInstanceState.get("license_combination_type");
        serverLicensedState = (ServerLicensedState) savedInstanceState.get("server_licensed_state");
    }

    /**
     * Restores the license combination type from the saved data view.
     * @param onRetainCustomNonConfigurationInstancromNC the saved data view
     */
    public void onLastDocumentViewData(HashMap<String, Object> onRetainCustomNonConfigurationInstancromNC)
    {
        licenseCombinationType = (LicenseCombinationType) onRetainCustomNonConfigurationInstancromNC.get("license_combination_type");
        serverLicensedState = (ServerLicensedState) onRetainCustomNonConfigurationInstancromNC.get("server_licensed_state");
    }

    /**
     * @return The current and saved server licensed state decribed in the ServerLicensedState enum.
     */
    public ServerLicensedState getServerLicensedState()
    {
        // This is not recomputed; it returns the last stored or restored state.
        return serverLicensedState;
    }

    /**
     * @return The current and saved license combination type described in the LicenseCombinationType enum.
     */

    public LicenseCombinationType getLicenseType()
    {
        // Every call recomputes from the subscription and server state, so the field only caches
        // the last result.
        updateCombinationType();

        return licenseCombinationType;
    }

    /**
     * @return The current and saved license combination type Strin decribed in the LicenseCombinationType enum.
     */
    public String getLicenseTypeString()
    {
        updateCombinationType();

        return licenseCombinationType.toString();
    }
}
