/*
 * Asks the server in the background to cancel a task through WebService.cancelTask_V1 and reports
 * through handleCancelTaskAsyncTaskResult. Two identifiers travel separately: taskId is sent to
 * the server, while taskIndex is never sent and only comes back with the result, so the listener
 * can tell which entry the result concerns. The reply becomes a CancelTaskResult, or an ErrorInfo
 * if anything throws, and is kept for repeated delivery by onPostFinished.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.CancelTaskResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareCancelTaskResultAsyncTask extends
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService webService;
	private AbstractWebServiceResult result;
	/**
	 * Only handed back to the listener, as its workstepID argument.
	 */
	private int taskIndex;
	private String taskId;

	public ConfigChangeAwareCancelTaskResultAsyncTask(
			ConfigChangeAwareAsyncTaskListener configChangeAwareAsyncTaskListener,
			WebService webService, int taskIndex, String taskId)
	{
		super(configChangeAwareAsyncTaskListener);
		this.webService = webService;
		this.taskIndex = taskIndex;
		this.taskId = taskId;
	}
	
	@Override
	public WebService getWebService() {
		return this.webService;
	}

	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor)
	{
		this.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor, new Void[0]);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... arg0)
	{
		SoapObject result = null;
		try
		{
			SOPOnlineCommunication.sharedInstance();
			SOPOnlineCommunication.ServerVersion serverVersion = SOPOnlineCommunication.ServerVersion.V1;
			// Only taskId is sent: a task with index 3 and id "abc" sends "abc" and later reports
			// index 3.
			result = this.webService.cancelTask_V1(this.taskId);
			
			this.result = new CancelTaskResult(result);
		}
		catch (Exception ex)
		{
			this.result = new ErrorInfo(ex, ConfigChangeAwareCancelTaskResultAsyncTask.class.getSimpleName());
		}
		// Also stored in the result field, which onPostFinished reads.
		return this.result;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		if (this.mListener == null)
		{
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareCancelTaskResultAsyncTask, onPostExecute() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
			return;
		}
		else
		{
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareCancelTaskResultAsyncTask, onPostExecute");
		}
		
		// The result comes from the AsyncTask argument here and from the field in onPostFinished,
		// and both are the same object once doInBackground has finished.
		this.mListener.handleCancelTaskAsyncTaskResult(result, this.taskIndex);
	}

	@Override
	public void onPostFinished()
	{
		if (this.mListener == null)
		{
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareCancelTaskResultAsyncTask, onPostFinished() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
			return;
		}
		else
		{
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareCancelTaskResultAsyncTask, onPostExecute");
		}
		this.mListener.handleCancelTaskAsyncTaskResult(this.result, this.taskIndex);
		
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		return null;
	}

}
