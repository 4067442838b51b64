/*
 * Requests the server version on an executor thread and returns the outcome, with the caller's
 * request id, through the listener's handleGetVersionAsyncTaskResult. start records the start time
 * and then executes the task. doInBackground turns the SOAP response into a GetVersionResult, or
 * an exception into an ErrorInfo, and keeps it in a field. onPostExecute delivers the result on
 * completion, and onPostFinished can deliver the stored result again. When no listener is present,
 * each path logs and skips delivery.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetVersionResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

/**
 * Getting the return value is done by using another interface wherefrom the
 * Activity/Fragment gets the result returned by the {@link AsyncTask}
 *
 * @see ConfigChangeAwareAsyncTask
 * @see ConfigChangeAwareAsyncTaskListener
 */
public class ConfigChangeAwareGetVersionAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {
    /**
     * Echoed back to the listener on each delivery, so that concurrent version requests can be
     * told apart.
     */
    private int requestId;
    private WebService webService;
    /**
     * Set on the worker thread and read again by onPostFinished; it is null before doInBackground
     * runs.
     */
    private AbstractWebServiceResult result;

    public ConfigChangeAwareGetVersionAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, int requestId) {
		super(listener);

		this.webService = webService;
        this.requestId = requestId;
    }
    @Override
    public WebService getWebService() {
        return webService;
    }

	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor) {
		// The timestamp is written before executeOnExecutor, so it marks when the task was queued,
		// not when it started running.
		super.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();

		this.executeOnExecutor(executor);
	}


    @Override
    protected AbstractWebServiceResult doInBackground(Void... params)
    {
        try
        {
            // The network call runs here on the worker thread; any failure is caught below.
            SoapObject response = webService.getVersion_v1();
            result = new GetVersionResult(response);
        }
        catch(Exception e)
        {
            // The exception is wrapped together with this class's simple name, so an ErrorInfo can
            // still be traced back to the version task.
            result = new ErrorInfo(e, ConfigChangeAwareGetVersionAsyncTask.class.getSimpleName());
        }
        return result;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {

        if(mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetVersionAsyncTask, onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: "+getStatus());
        }
        else
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetVersionAsyncTask, onPostExecute");
            // The parameter and the field refer to the same object, because doInBackground returns
            // the field.
            mListener.handleGetVersionAsyncTaskResult(result, requestId);
        }
    }

    @Override
    public void onPostFinished()
    {
        if(mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetVersionAsyncTask, onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: "+getStatus());
        }
        else
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetVersionAsyncTask, onPostFinished");
            // Re-sends the stored field, so a result computed before a listener is attached again
            // can still reach it.
            mListener.handleGetVersionAsyncTaskResult(result, requestId);
        }
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
        return null;
    }
}
