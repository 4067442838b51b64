/*
 * Holds the static web-service session and checks it before background web-service tasks start; an
 * expired session shows dialogs instead of starting them. The session comes from a saved Bundle,
 * from a data map or fresh from init. Call results feed back: a failure disables the session,
 * while a success refreshes it and saves the credentials to preferences. Tasks start through the
 * thread pool, except in SOPOnlineActivity, where they go through that activity's accept-token
 * handler.
 */
package com.evberel.handler;

import android.os.Bundle;
import android.text.TextUtils;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.SOPOnlineActivity;
import com.evberel.ui.dialog.AuthentificationDialog;
import com.evberel.webservice.WebServiceSession;
import com.evberel.webservice.thread.ThreadPool;

import java.util.HashMap;

public class SessionTimeOutHandler
{

    public static WebServiceSession sWebServiceSession;

    /**
     * Replaced by each getAuthentificationDialog call.
     */
    public static AuthentificationDialog sSessionDialog;

    public static void init()
    {
        sWebServiceSession = new WebServiceSession();
    }

    public static void onDestroy()
    {
        sWebServiceSession = null;
    }

    /**
     * savedInstanceState must not be null. Without the "WebServiceSession" key a fresh session
     * replaces the current one.
     */
    public static void onSavedInstanceState(final Bundle savedInstanceState)
    {
        if (savedInstanceState.containsKey("WebServiceSession"))
        {
            sWebServiceSession = savedInstanceState.getParcelable("WebServiceSession");
        }
        else
        {
            SessionTimeOutHandler.init();
        }
    }

    /**
     * The value under "WebServiceSession" must be a WebServiceSession, otherwise the cast throws;
     * without the key a fresh session is created.
     */
    public static void onLastDocumentViewData(final HashMap<String, Object> data)
    {
        if (data.containsKey("WebServiceSession"))
        {
            sWebServiceSession = (WebServiceSession) data.get("WebServiceSession");
        }
        else
        {
            SessionTimeOutHandler.init();
        }
    }

    /**
     * Does nothing without a current activity. In SOPOnlineActivity, true starts nothing and false
     * calls onAcceptTokenClicked.
     */
    public static void startWebserviceTasks(final boolean useTokenCheckOnSOP)
    {
        if (AppContext.mCurrentActivity == null)
            return;

        // handle SOP-Online differently
        if (AppContext.mCurrentActivity instanceof SOPOnlineActivity)
        {
            if (!useTokenCheckOnSOP)
            {
                ((SOPOnlineActivity) AppContext.mCurrentActivity).onAcceptTokenClicked();
            }
        }
        else
        {
            ThreadPool.sharedInstance().startTasks();
        }
    }

    /**
     * Check WebServiceSession and if it is not longer valid, open session-dialog, otherwise start webservice-tasks.
     *
     * @return true if still valid, otherwise false
     */
    public static boolean checkWebServiceSession()
    {
        // A missing or disabled session counts as valid and starts the tasks at once. False means
        // the session is enabled but expired; the dialogs are then shown later on the UI thread.
        if (sWebServiceSession != null && sWebServiceSession.isWebServiceSessionEnabled())
        {
            if (sWebServiceSession.isSessionStillValid())
            {
                startWebserviceTasks(true);
                return true;
            }
            else
            {
                AppContext.mCurrentActivity.runOnUiThread(new Thread()
                {
                    @Override
                    public void run()
                    {
                        AppContext.mCurrentActivity.showDialog(96);

                        // The dialog checked here is AppLockHandler's. If it is visible, it is
                        // switched to session authentication, and dialog 97 is removed before
                        // being shown again so the activity rebuilds it.
                        if (AppLockHandler.sSessionDialog != null && AppLockHandler.sSessionDialog.isShowing())
                        {
                            AppLockHandler.sSessionDialog.hide();
                            AppLockHandler.sSessionDialog.setDialogState(AuthentificationDialogType.SessionAuthentification);
                            AppContext.mCurrentActivity.removeDialog(97);
                            AppContext.mCurrentActivity.showDialog(97);
                        }

                    }
                });
            }
        }
        else
        { // no session used or disabled
            startWebserviceTasks(true);
            return true;
        }
        return false;
    }

    public static boolean isWebServiceSessionUsedAndValid()
    {
        return sWebServiceSession != null && sWebServiceSession.isWebServiceSessionEnabled()
                && sWebServiceSession.isSessionStillValid();
    }

    /**
     * Tasks start afterwards whether or not a session was enabled.
     */
    public static void disableWebServiceSession()
    {
        if (sWebServiceSession != null && sWebServiceSession.isWebServiceSessionEnabled())
        {
            sWebServiceSession.disableWebServiceSession();
        }
        SessionTimeOutHandler.startWebserviceTasks(true);
    }

    /**
     * Refreshes the session only when it exists and is enabled; tasks start either way.
     */
    private static void refreshSessionAndStartTasks(boolean useTokenCheckOnSOP)
    {
        if (sWebServiceSession != null && sWebServiceSession.isWebServiceSessionEnabled())
        {
            sWebServiceSession.updateWebServiceSession();
        }
        SessionTimeOutHandler.startWebserviceTasks(useTokenCheckOnSOP);
    }

    /**
     * Starts tasks with false, so in SOPOnlineActivity this goes through onAcceptTokenClicked.
     */
    public static void enableWebServiceSession(String user, String password)
    {
        if (sWebServiceSession != null)
        {
            sWebServiceSession.setUser(user);
            sWebServiceSession.setPassword(password);
        }
        refreshSessionAndStartTasks(false);

    }

    /**
     * Credentials are saved only when the session is enabled and both user and password are
     * non-empty.
     */
    public static void handleWebServiceCallResult(final boolean status)
    {
        if (!status)
        {
            // any call to sync etc. failed --> here it is assumed, that if one call fails all other calls will have failed, anyway
            disableWebServiceSession();
        }
        else
        {
            refreshSessionAndStartTasks(true);
            if (sWebServiceSession != null && sWebServiceSession.isWebServiceSessionEnabled() && !TextUtils.isEmpty(sWebServiceSession.getUser())
                    && !TextUtils.isEmpty(sWebServiceSession.getPassword()))
            {
                AppContext.mPreferences.putString(AppContext.mResources.getString(R.string.pref_key_server_username), sWebServiceSession.getUser());
                AppContext.mPreferences.putString(AppContext.mResources.getString(R.string.pref_key_server_password), sWebServiceSession.getPassword());
            }
        }
    }

    /**
     * Creates a new dialog on each call and replaces the stored reference.
     */
    public static AuthentificationDialog getAuthentificationDialog()
    {
        sSessionDialog = new AuthentificationDialog(AppContext.mCurrentActivity, AuthentificationDialogType.SessionAuthentification);
        return sSessionDialog;
    }
}
