/*
 * Fetches information for one user name from the web service on an executor thread and passes the
 * outcome to the listener's handleGetUserInformationResult. start records the start time and then
 * executes the task. doInBackground wraps the SOAP response in a GetUserInformationResult, or an
 * exception in an ErrorInfo, and keeps it in a field. onPostExecute delivers the result when the
 * task completes, and onPostFinished delivers the stored one again. When no listener is attached,
 * both paths only log.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetUserInformationResult;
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
public class ConfigChangeAwareGetUserInformationTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {
    private WebService webService;
    /**
     * The user name sent to user_GetInfo_v1; it is passed on exactly as given.
     */
    private String userName;
    /**
     * Holds the last outcome of doInBackground so that onPostFinished can deliver it again; it is
     * null until the background work has run.
     */
    private AbstractWebServiceResult result;

    public ConfigChangeAwareGetUserInformationTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String userName) {
		super(listener);

		this.webService = webService;
        this.userName = userName;
    }
    @Override
    public WebService getWebService() {
        return webService;
    }

	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor) {
		// Stored in the base class before execution starts, so the wait in the executor counts as
		// part of the call.
		super.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();

		this.executeOnExecutor(executor);
	}


    @Override
    protected AbstractWebServiceResult doInBackground(Void... params)
    {
        try
        {
            SoapObject response = webService.user_GetInfo_v1(userName);
            // On success the raw SoapObject is wrapped in a result object, and the wrapper does
            // the parsing.
            result = new GetUserInformationResult(response);
        }
        catch(Exception e)
        {
            // Errors come back as an ErrorInfo result rather than as a thrown exception, so the
            // listener handles both cases through one callback.
            result = new ErrorInfo(e, ConfigChangeAwareEnrollTask.class.getSimpleName());
        }
        return result;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {

        if(mListener == null)
        {
            SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: "+getStatus());
        }
        else
        {
            SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
            // Unlike the request-id tasks, this callback carries no id, so the listener has to
            // tell calls apart by other means.
            mListener.handleGetUserInformationResult(result);
        }
    }

    @Override
    public void onPostFinished()
    {
        if(mListener == null)
        {
            SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: "+getStatus());
        }
        else
        {
            SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
            // Delivers the stored field rather than a parameter, which makes it usable after a
            // listener is attached again.
            mListener.handleGetUserInformationResult(result);
        }
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
        return null;
    }
}
