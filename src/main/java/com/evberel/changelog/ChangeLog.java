/*
 * Puts a change log text into a scrolling dialog. getFullLog starts with the app name, version and
 * optional build date, then looks up the raw "changelog" resource by name at run time and appends
 * a blank line and each of its lines. A missing resource, or a read failure before any line,
 * leaves the header alone. The context is fixed at construction and prefers the current activity,
 * which the dialog builder can use.
 */
package com.evberel.changelog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The change log shown from About: the text of the app's "changelog" raw resource (one entry per
 * line, versions first), headed by the installed version. Without that resource only the installed
 * version and build date are listed.
 */
public class ChangeLog
{
	private static final String CHANGELOG_RESOURCE_NAME = "changelog";

	private final Context mContext;

	public ChangeLog()
	{
		// Chosen once, so a ChangeLog built under one activity keeps that activity's context.
		mContext = AppContext.mCurrentActivity != null ? AppContext.mCurrentActivity : AppContext.mContext;
	}

	public AlertDialog getFullLogDialog()
	{
		TextView logView = new TextView(mContext);
		// 16 dp turned into pixels, for example 32 px at a density of 2.0.
		int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
		logView.setPadding(padding, padding, padding, padding);
		logView.setText(getFullLog());

		ScrollView scrollView = new ScrollView(mContext);
		scrollView.addView(logView);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.changelog_full_title));
		builder.setView(scrollView);
		builder.setPositiveButton(R.string.okText, (dialog, which) -> dialog.dismiss());
		return builder.create();
	}

	/**
	 * The installed version, then the change log entries.
	 */
	public String getFullLog()
	{
		StringBuilder log = new StringBuilder();
		log.append(AppContext.getAppName()).append(' ').append(SdkManager.getAppVersion());
		String buildDate = SdkManager.getAppBuildDate();
		if (!TextUtils.isEmpty(buildDate))
		{
			log.append(" (").append(buildDate).append(')');
		}

		// Looked up by name so the resource may be absent; getIdentifier then returns 0 and the
		// block is skipped.
		int resourceId = mContext.getResources().getIdentifier(CHANGELOG_RESOURCE_NAME, "raw", R.class.getPackage().getName());
		if (resourceId != 0)
		{
			// try-with-resources closes the reader and the stream even when reading fails.
			try (InputStream in = mContext.getResources().openRawResource(resourceId);
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8")))
			{
				String line;
				// Together with the newline before each line this gives the header, an empty line,
				// then one entry per line.
				log.append('\n');
				while ((line = reader.readLine()) != null)
				{
					log.append('\n').append(line);
				}
			}
			catch (IOException e)
			{
				// The header and any lines read before the failure stay in the result.
				SIGNificantLog.w("ChangeLog: change log could not be read: " + e);
			}
		}
		return log.toString();
	}
}
