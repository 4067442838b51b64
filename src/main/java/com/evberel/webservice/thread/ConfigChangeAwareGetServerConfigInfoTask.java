/*
 * Fetches the server's configuration info on a background thread and reports it to the listener's
 * handleGetServerConfigInfoResult. doInBackground stores either a GetServerConfigInfoResult built
 * from the SOAP response or an ErrorInfo for any exception in configResult. onPostExecute delivers
 * the returned value, and onPostFinished delivers the stored one again. start records the start
 * time before running.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetServerConfigInfoResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetServerConfigInfoTask extends
        // <Params, Progress, Result>
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService webService;

	private AbstractWebServiceResult configResult;

	public ConfigChangeAwareGetServerConfigInfoTask(ConfigChangeAwareAsyncTaskListener listener, WebService service)
	{
		super(listener);
		webService = service;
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
		// Taken before executeOnExecutor, so this time includes any wait in the executor queue.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		executeOnExecutor(executor);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... voids)
	{
		try
		{
			SoapObject details = webService.getServerConfigInfo();
			// The same object is returned and kept in configResult, so onPostFinished delivers
			// exactly what onPostExecute received.
			configResult = new GetServerConfigInfoResult(details);	
		}
		catch (Exception e)
		{
			// Any exception becomes an ErrorInfo named after this class, so the listener always
			// gets a result object and never an exception.
			configResult = new ErrorInfo(e, ConfigChangeAwareGetServerConfigInfoTask.class.getSimpleName());
		}
		
		return configResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// With no listener attached, the result is only logged.
		if (mListener == null) SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostExecute() for task "
				+ mTaskID + " skipped -- no mListener, Status: " + getStatus());
		else
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostExecute");
			mListener.handleGetServerConfigInfoResult(result);
		}
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null) SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostFinished() for task "
				+ mTaskID + " skipped -- no mListener, Status: " + getStatus());
		else
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostExecute");
			// Redelivers configResult, which stays null until doInBackground has run.
			mListener.handleGetServerConfigInfoResult(configResult);
		}
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		return null;
	}
}
