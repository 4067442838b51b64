/*
 * Tracks one app session through static start and end times and polls them with a java.util.Timer,
 * asking the current activity to show authentication dialog 97 once the end time has passed. init
 * reads the timeout from resources, then either shows the dialog straight away or starts a
 * session; updateSession pushes the end time forward and reschedules. Each timer firing moves to
 * the UI thread and then either shows the dialog or schedules the next check. The credential check
 * reads the stored username and password from preferences, and saves the first pair entered when
 * no password is stored yet.
 */
package com.evberel.handler;

import android.text.TextUtils;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.AuthentificationDialog;
import com.evberel.webservice.SoapEnvelopeHeader;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used for app session handling and setting app start authentification configuration.
 * Also used for authentication handling.
 */
public class AppLockHandler
{
	private static Timer sessionTimer = null;
	private static final int MIN_TIMER_DELAY_MS = 1000;
	/**
	 * Each check waits a quarter of the time left, so checks come closer together near expiry:
	 * 60000 ms left gives 15000 ms, then 45000 ms left gives 11250 ms.
	 */
	private static final float delayFraction = 0.25f; //fast session timer event fired check (one quarter of left session time)
	/**
	 * Stays 0 until init runs, which keeps isAppSessionEnabled false.
	 */
	private static int sessionTimeoutMs = 0;
	private static int timerDelayMs;
	public static long sAppSessionTimeStarted = 0L;
	public static long sAppSessionTimeEnding = 0L;
	public static AuthentificationDialog sSessionDialog = null;

	static void rescheduleSessionTimer()
	{
		scheduleSessionTimer();
	}

	public static void init( boolean showDialogFirst )
	{
		sessionTimer = new Timer(); //used for session timeout

		// read session timeout from resources
		sessionTimeoutMs = AppContext.mResources.getInteger( R.integer.pref_default_appsession_timeout );

		if( showDialogFirst )
		{
			showAuthentificationDialog();
		}
		else
		{
			updateSession();
		}
	}

	public static void showAuthentificationDialog()
	{
		if ( isAppSessionEnabled() )
		{
			//dialog id of the app session authentification dialog
			AppContext.mCurrentActivity.showDialog( 97 );
		}
	}

	public static void updateSession()
	{
		if ( !isAppSessionEnabled() )
			return;

		Calendar now = Calendar.getInstance();
		sAppSessionTimeStarted = now.getTimeInMillis();
		sAppSessionTimeEnding = sAppSessionTimeStarted + sessionTimeoutMs;

		scheduleSessionTimer();
	}

	private static void scheduleSessionTimer()
	{
		Calendar now = Calendar.getInstance();
		long now2Millis = now.getTimeInMillis();

		// Once the end time has passed, this value is negative and so is the delay; the clamp
		// below turns it into 1000 ms, which also keeps Timer.schedule from getting a negative
		// delay. Likewise 2000 ms left gives 500, which is raised to 1000.
		int sessionTimeLeft = (int) ( sAppSessionTimeEnding - now2Millis );
		int delay = (int) Math.ceil( sessionTimeLeft * delayFraction );
		timerDelayMs = delay >= MIN_TIMER_DELAY_MS ? delay : MIN_TIMER_DELAY_MS;

		// A cancelled Timer cannot schedule again, so the old one is cancelled and a new one made,
		// leaving only one pending check.
		if ( sessionTimer != null )
		{
			sessionTimer.cancel();
			sessionTimer.purge();
		}

		sessionTimer = new Timer();
		sessionTimer.schedule( new TimerTask()
		{
			@Override
			public void run()
			{
				// TimerTask runs on the timer's background thread, but the dialog has to be shown
				// on the UI thread.
				AppContext.mCurrentActivity.runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						SIGNificantLog.d( "received APP_LOCK_TIMER_SERVICE_STATUS_FIRED intent! now check if app session is still valid" );
						Calendar now = Calendar.getInstance();
						long now2Millis = now.getTimeInMillis();
						if ( now2Millis >= sAppSessionTimeEnding )
						{
							showAuthentificationDialog();
						}
						else
						{
							// The timer never moves the end time, so rechecks keep shrinking
							// toward the 1000 ms floor until the session expires.
							rescheduleSessionTimer();
						}
					}
				} );
			}
		}, timerDelayMs );
	}

	private static boolean hasServerPassword()
	{
		String appLockServerPassword = AppContext.mPreferences.getString( AppContext.mResources.getString( R.string.pref_key_server_password ), null );
		return !TextUtils.isEmpty( appLockServerPassword );
	}

	/**
	 * Checks the entered credentials against the stored server credentials.
	 * If no server password is stored yet, the entered credentials are saved.
	 *
	 * @param userName
	 * @param password
	 */
	public static boolean handleAuthentificationAttempt( String userName, String password )
	{
		if ( TextUtils.isEmpty( userName ) || TextUtils.isEmpty( password ) )
			return false;

		if ( hasServerPassword() )
		{
			String server_username = AppContext.mPreferences.getString(
					AppContext.mResources.getString( R.string.pref_key_server_username ), "" );
			String server_password = AppContext.mPreferences.getString(
					AppContext.mResources.getString( R.string.pref_key_server_password ), "" );

			try
			{
				// If hashing throws, the method falls through to return false.
				String enteredPasswordSHA = SoapEnvelopeHeader.SHAsum( password.getBytes() );
				String storedPasswordSHA = SoapEnvelopeHeader.SHAsum( server_password.getBytes() );

				return userName.equals( server_username ) && enteredPasswordSHA.equals( storedPasswordSHA );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

			return false;
		}
		else
		{
			// With no stored password, the first non-empty pair is saved and accepted, and it
			// becomes the reference for later attempts.
			AppContext.mPreferences.putString(
					AppContext.mResources.getString( R.string.pref_key_server_username ), userName );
			AppContext.mPreferences.putString(
					AppContext.mResources.getString( R.string.pref_key_server_password ), password );

			return true;
		}
	}

	public static boolean isAppSessionEnabled()
	{
		// A timeout of 1000 ms or less turns session handling off, so updateSession and
		// showAuthentificationDialog then do nothing.
		return sessionTimeoutMs > MIN_TIMER_DELAY_MS;
	}

	public static void endApp()
	{
		//Really exit the app
		System.runFinalization(); // runFinalizersOnExit is gone from JDK 11+
		System.exit( 0 );
	}

	public static AuthentificationDialog getAuthentificationDialog()
	{
		// Drops the activity's cached copy of dialog 97, the id that showAuthentificationDialog
		// shows, so a fresh dialog is built.
		AppContext.mCurrentActivity.removeDialog( 97 );

        sSessionDialog = new AuthentificationDialog( AppContext.mCurrentActivity, AuthentificationDialogType.AppSessionAuthentification );
		return sSessionDialog;
	}

	/**
	 * scheduleSessionTimer makes a new Timer even when this one is null, so a later updateSession
	 * starts polling again.
	 */
	public static void onDestroy()
	{
		if( sessionTimer != null )
		{
			sessionTimer.cancel();
			sessionTimer.purge();
		}
		sessionTimer = null;
	}
}
