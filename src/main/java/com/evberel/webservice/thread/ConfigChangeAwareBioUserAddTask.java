/*
 * Creates a user on the server in the background through WebService.user_Add_v1, passing the name,
 * the info text and the bio flag, and reports to the listener's handleAddBioUserResult. The
 * outcome, a UserAddResult or an ErrorInfo, is kept in the result field. onPostFinished can then
 * deliver it again after onPostExecute has run, or after onPostExecute skipped delivery for lack
 * of a listener.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.UserAddResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareBioUserAddTask extends
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService webService;
	private AbstractWebServiceResult result;
	private String userName;
	private String userInfo;
	/**
	 * Sent unchanged as the third argument of user_Add_v1.
	 */
	private boolean bioEnabled;

	public ConfigChangeAwareBioUserAddTask(
			ConfigChangeAwareAsyncTaskListener configChangeAwareAsyncTaskListener,
			WebService webService, String userName, String userInfo,
			boolean bioEnabled)
	{
		super(configChangeAwareAsyncTaskListener);
		this.webService = webService;
		this.userName = userName;
		this.userInfo = userInfo;
		this.bioEnabled = bioEnabled;
	}

	@Override
	public WebService getWebService()
	{
		return this.webService;
	}

	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor)
	{
		// Set before executeOnExecutor, so the recorded start time exists as soon as the task is
		// queued.
		this.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor, new Void[0]);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... arg0)
	{
		SoapObject result = null;
		try
		{
			result = this.webService.user_Add_v1(this.userName, this.userInfo, this.bioEnabled);
			this.result = new UserAddResult(result);
		}
		catch (Exception ex)
		{
			// Catching Exception covers both the SOAP call and UserAddResult parsing the reply,
			// and the simple class name tags where the error came from.
			this.result = new ErrorInfo(ex, ConfigChangeAwareBioUserAddTask.class.getSimpleName());
		}

		return this.result;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// A skipped delivery is logged with the task id and the AsyncTask status, and
		// onPostFinished is the way to deliver the result later.
		if (this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
			return;
		}
		else
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
		}
		this.mListener.handleAddBioUserResult(result);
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
		this.mListener.handleAddBioUserResult(this.result);
		
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		return null;
	}

}
