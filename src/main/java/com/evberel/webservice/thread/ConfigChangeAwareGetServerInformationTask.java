/*
 * Fetches general server information on a background thread and reports it through the listener's
 * handleGetServerInformationResult. doInBackground stores either a GetServerInformationResult
 * built from the SOAP response or an ErrorInfo for any exception in mResult. onPostExecute
 * delivers the returned value, and onPostFinished delivers the stored one again. clone builds a
 * new task for the same listener and web service.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetServerInformationResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetServerInformationTask extends
		// <Params, Progress, Result>
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	protected WebService mWebService;

	protected AbstractWebServiceResult mResult;

	public ConfigChangeAwareGetServerInformationTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService)
	{
		super(listener);
		mWebService = webService;
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		// Only the listener, the web service and the base-class members are copied. mResult is
		// not, so the copy's onPostFinished passes null until the copy runs doInBackground itself.
		ConfigChangeAwareGetServerInformationTask clonedCAController = new ConfigChangeAwareGetServerInformationTask(
				mListener, mWebService);

		super.cloneBaseMembers(clonedCAController);

		return clonedCAController;
	}

	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor)
	{
		// Recorded before the task is queued, so elapsed time measured from it includes any
		// executor wait.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		executeOnExecutor(executor);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... voids)
	{
		try
		{
			SoapObject soapObject = mWebService.getServerInformation_v1();
			// Stored as well as returned, so onPostFinished can later hand over the same object.
			mResult = new GetServerInformationResult(soapObject);
		}
		catch (Exception e)
		{
			// Any failure in the request or in building the result becomes an ErrorInfo tagged
			// with this class's simple name.
			mResult = new ErrorInfo(e, ConfigChangeAwareGetServerInformationTask.class.getSimpleName());
		}

		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult wsr)
	{
		// With no listener attached, the result is only logged.
		if (mListener == null) SIGNificantLog.d("ConfigChangeAwareGetServerInformationTask, onPostExecute() for task "
				+ mTaskID + " skipped -- no mListener, Status: " + getStatus());
		else
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerInformationTask, onPostExecute");
			mListener.handleGetServerInformationResult(wsr);
		}
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null) SIGNificantLog.d("ConfigChangeAwareGetServerInformationTask, onPostFinished() for task "
				+ mTaskID + " skipped -- no mListener, Status: " + getStatus());
		else
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerInformationTask, onPostExecute");
			// Redelivers the stored result rather than making the request again.
			mListener.handleGetServerInformationResult(mResult);
		}
	}
}
