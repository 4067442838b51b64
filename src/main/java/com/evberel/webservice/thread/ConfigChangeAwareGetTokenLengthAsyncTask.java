/*
 * Runs a token-length request to the web service on an executor thread and hands the outcome, with
 * the caller's request id, to the listener. start records the start time in the base class and
 * then executes the task. doInBackground wraps the SOAP response in a GetTokenLengthTaskResult, or
 * any exception in an ErrorInfo, and keeps it in a field so that onPostFinished can hand the same
 * object over again later. When no listener is attached, both delivery paths only log.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetTokenLengthTaskResult;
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
public class ConfigChangeAwareGetTokenLengthAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {
    /**
     * Passed back unchanged with every delivery, so the listener can match the reply to the
     * request that started it.
     */
    private int requestId;
    private WebService webService;
    /**
     * Written on the worker thread by doInBackground and read later by onPostFinished; it stays
     * null until doInBackground has run.
     */
    private AbstractWebServiceResult result;

    public ConfigChangeAwareGetTokenLengthAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, int requestId) {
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
		// Taken before the task is queued, so the recorded time includes any wait in the executor.
		super.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();

		this.executeOnExecutor(executor);
	}


    @Override
    protected AbstractWebServiceResult doInBackground(Void... params) {
        try
        {
            SOPOnlineCommunication.sharedInstance();
            SOPOnlineCommunication.ServerVersion version = SOPOnlineCommunication.ServerVersion.V1;
    		final SoapObject response;
    		switch (version)
    		{
    			case V1:
    			default:
    				// Because version is set to V1 just above, this branch is the one taken.
    				response = webService.getTokenLength_V1();
    				break;
    		}

            result = new GetTokenLengthTaskResult(response);
        }
        catch(Exception e)
        {
            // Any Exception, including one thrown while building the result, becomes an ErrorInfo,
            // so the listener gets a non-null result instead of the task failing.
            result = new ErrorInfo(e, ConfigChangeAwareGetTokenLengthAsyncTask.class.getSimpleName());
        }
        return result;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {

        if(mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetTokenLengthAsyncTask, onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: "+getStatus());
        }
        else
        {
            // This parameter shadows the result field; the two hold the same object, because
            // doInBackground returns the field.
            mListener.handleGetTokenLengthAsyncTaskResult(result, requestId);
        }
    }

	@Override
	public void onPostFinished()
	{
        if(mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetTokenLengthAsyncTask, onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: "+getStatus());
        }
        else
        {
            // Hands over the stored field rather than a parameter, which lets a listener that
            // attaches after the task has finished still receive the same result.
            mListener.handleGetTokenLengthAsyncTaskResult(result, requestId);
        }
	}

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
        return null;
    }
}
