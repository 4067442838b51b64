/*
 * Adds a profile on the server in the background through WebService.profile_Add_v1 and hands the
 * outcome to the listener's handleAddProfileResult. start records the start time and queues
 * doInBackground on the given executor. doInBackground wraps the SOAP reply in an
 * AddProfileResult, or any exception in an ErrorInfo, and keeps it in the result field.
 * onPostExecute delivers that result on completion, and onPostFinished delivers the stored copy
 * again, so a listener set after completion can still receive it.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.AddProfileResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareAddProfileTask extends
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService webService;
	private AbstractWebServiceResult result;
	private String profileName;
	private String profileInfo;
	private boolean sendNotification;

	public ConfigChangeAwareAddProfileTask(
			ConfigChangeAwareAsyncTaskListener configChangeAwareAsyncTaskListener,
			WebService webService, String profileName, String profileInfo,
      boolean sendNotification)
	{
		super(configChangeAwareAsyncTaskListener);
		this.webService = webService;
		this.profileName = profileName;
		this.profileInfo = profileInfo;
		this.sendNotification = sendNotification;
	}
	
	@Override
	public WebService getWebService() {
		return this.webService;
	}

	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor)
	{
		// Taken on the calling thread before the task is queued, so the time read by
		// getCallExecutionStartedInTimeMillis includes any wait in the executor.
		this.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor, new Void[0]);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... arg0)
	{
		SoapObject result = null;
		try
		{
			result = this.webService.profile_Add_v1(this.profileName, this.profileInfo, this.sendNotification);
			this.result = new AddProfileResult(result);
		}
		catch (Exception ex)
		{
			// Any failure of the call or of parsing the reply becomes an ErrorInfo, so
			// doInBackground never returns null.
			this.result = new ErrorInfo(ex, ConfigChangeAwareAddProfileTask.class.getSimpleName());
		}

		return this.result;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// With no listener attached, the result is dropped here but stays in the result field for
		// onPostFinished.
		if (this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
			return;
		}
		else
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
		}
		this.mListener.handleAddProfileResult(result);
	}

	@Override
	public void onPostFinished()
	{
		if (this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostFinished() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
			return;
		}
		else
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
		}
		this.mListener.handleAddProfileResult(this.result);

	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		return null;
	}

}
