/*
 * Fetches one signing task from the web service on a background thread and reports it through the
 * listener's handleGetSignTaskAsyncTaskResult. The shared SOPOnlineCommunication instance's server
 * version decides whether the V1 or the V2 request is made, and the same version is passed into
 * GetSignTaskResult. The result, or an ErrorInfo for any exception, is kept in signTaskResult for
 * onPostFinished. signTaskIndex and finalFlag are never sent to the server; they are only passed
 * back to the listener with the result.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetSignTaskAsyncTask extends
        // <Params, Progress, Result>
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService webService;

	private AbstractWebServiceResult signTaskResult;

	/**
	 * Passed back to the listener unchanged along with the result; it is not part of the request.
	 */
	private int signTaskIndex;

	private String signTaskId;

	private String signerName;

	private String signerId;

	/**
	 * Sent with the request, handed to GetSignTaskResult, and passed back to the listener.
	 */
	private boolean withTimestamp;

	/**
	 * Only passed back to the listener; the request itself does not use it.
	 */
	private boolean finalFlag;

	public ConfigChangeAwareGetSignTaskAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService service,
			int signTaskIndex, String signTaskId, String signerName, String signerId, boolean forTimestamping,
			boolean finalFlag)
	{
		super(listener);
		webService = service;
		this.signTaskIndex = signTaskIndex;
		this.signTaskId = signTaskId;
		this.signerName = signerName;
		this.signerId = signerId;
		withTimestamp = forTimestamping;
		this.finalFlag = finalFlag;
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
		// Taken before executeOnExecutor, so the measured time includes waiting in the executor.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		executeOnExecutor(executor);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... voids)
	{
		try
		{
			SoapObject task;
			// V1 selects getSignTask_V1; any other server version uses getSignTask_V2. Both take
			// the same arguments.
			if (SOPOnlineCommunication.sharedInstance().mServerVersion == SOPOnlineCommunication.ServerVersion.V1) task = webService
					.getSignTask_V1(signTaskId, signerName, signerId, withTimestamp);
			else task = webService.getSignTask_V2(signTaskId, signerName, signerId, withTimestamp);

			// The server version is passed in with the response so the result is built for the
			// version that answered.
			signTaskResult = new GetSignTaskResult(SOPOnlineCommunication.sharedInstance().mServerVersion, task, withTimestamp);
		}
		catch (Exception e)
		{
			// Any exception, from either request or from building the result, becomes an ErrorInfo
			// tagged with this class's simple name.
			signTaskResult = new ErrorInfo(e, ConfigChangeAwareGetSignTaskAsyncTask.class.getSimpleName());
		}

		return signTaskResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// With no listener attached, the result is only logged, and signTaskResult keeps it for
		// onPostFinished.
		if (mListener == null) SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostExecute() for task "
				+ mTaskID + " skipped -- no mListener, Status: " + getStatus());
		else mListener.handleGetSignTaskAsyncTaskResult(result, signTaskIndex, withTimestamp, finalFlag);
	}

	@Override
	public void onPostFinished()
	{
		// Delivers the stored result with the same index and flags that were passed to
		// onPostExecute.
		if (mListener == null) SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostFinished() for task "
				+ mTaskID + " skipped -- no mListener, Status: " + getStatus());
		else mListener.handleGetSignTaskAsyncTaskResult(signTaskResult, signTaskIndex, withTimestamp, finalFlag);
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		return null;
	}
}
