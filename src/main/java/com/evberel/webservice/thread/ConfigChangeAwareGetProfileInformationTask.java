/*
 * Fetches a user's profile information on a background thread and passes it to the listener's
 * handleGetProfileInformationResult. doInBackground turns the SOAP response into a
 * GetProfileInformationResult, or turns any exception into an ErrorInfo, and keeps it in
 * profileResult. onPostExecute delivers the returned value, and onPostFinished delivers the stored
 * one again without repeating the request. start records the start time before the task runs.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.EnrollActivity;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetProfileInformationResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetProfileInformationTask extends
        // <Params, Progress, Result>
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService webService;
	private String userName;
	private String languageCode;
	private AbstractWebServiceResult profileResult;
	private boolean includeDetails;

    public ConfigChangeAwareGetProfileInformationTask(ConfigChangeAwareAsyncTaskListener listener, WebService service, String userName,
                                                      String languageCode, boolean includeDetails)
	{
		super(listener);
		webService = service;
		this.userName = userName;
		this.languageCode = languageCode;
		this.includeDetails = includeDetails;
	}
	
	@Override
	public WebService getWebService()
	{
		return webService;
	}

	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor)
	{
		// The timestamp is taken before executeOnExecutor, so a duration measured from it includes
		// time spent waiting in the executor.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		executeOnExecutor(executor);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... voids)
	{
		try
		{
			// User name, language code and the details flag are passed to the service unchanged.
			SoapObject details = webService.profile_GetInfo_v3(userName, languageCode, includeDetails);
			profileResult = new GetProfileInformationResult(details);
		}
		catch (Exception e)
		{
			// Every exception, including one raised while building the result from the response,
			// becomes an ErrorInfo tagged with this class's simple name, so nothing escapes
			// doInBackground.
			profileResult = new ErrorInfo(e, ConfigChangeAwareGetProfileInformationTask.class.getSimpleName());
		}
		
		return profileResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// With no listener attached, the result is only logged and dropped.
		if (mListener == null) SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareBioUserAddTask, onPostExecute() for task "
				+ mTaskID + " skipped -- no mListener, Status: " + getStatus());
		else
		{
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareBioUserAddTask, onPostExecute");
			mListener.handleGetProfileInformationResult(result);
		}
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null) SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareBioUserAddTask, onPostFinished() for task "
				+ mTaskID + " skipped -- no mListener, Status: " + getStatus());
		else
		{
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareBioUserAddTask, onPostExecute");
			// Hands over the stored result, which is null if doInBackground has not run.
			mListener.handleGetProfileInformationResult(profileResult);
		}
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		return null;
	}
}
