/*
 * Fetches the mapping from the web service off the UI thread and passes the outcome to the
 * listener. start stamps mCallExecutionStartedTimeMillis and queues the task on the given
 * executor. doInBackground calls loadMapping_v1 and wraps the returned string in a
 * LoadMappingResult, or wraps any exception in an ErrorInfo. onPostExecute then forwards that
 * object to handleLoadMappingAsyncTaskResult. The outcome is also kept in the result field, so
 * onPostFinished can pass the same object to the listener again later.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.LoadMappingResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareLoadMappingAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{

    private WebService webService;
    /**
     * Written by doInBackground on the worker thread and read by both delivery methods; null until
     * doInBackground has run.
     */
    private AbstractWebServiceResult result;

    public ConfigChangeAwareLoadMappingAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService)
    {
        super(listener);
        this.webService = webService;
    }

    @Override
    public WebService getWebService()
    {
        return webService;
    }

    @SuppressLint("NewApi")
    @Override
    public void start(Executor pExecutor)
    {
        // The start time is taken as epoch milliseconds before the task is queued, so it also
        // covers any time spent waiting in the executor.
        mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
        executeOnExecutor(pExecutor);
    }

    @Override
    protected AbstractWebServiceResult doInBackground(Void... params)
    {
        // Any exception, including one thrown by the LoadMappingResult constructor, becomes an
        // ErrorInfo tagged with this class's simple name, so both branches leave a new object in
        // result.
        try
        {
            String loadMappingReturn = webService.loadMapping_v1();
            result = new LoadMappingResult(loadMappingReturn);
        } catch (Exception e)
        {
            result = new ErrorInfo(e, ConfigChangeAwareLoadMappingAsyncTask.class.getSimpleName());
        }

        return result;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {
        // Without a listener the result is dropped, and a debug line records the task id and the
        // AsyncTask status.
        if (mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingAsyncTask, onPostExecute() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingAsyncTask, onPostExecute");
        mListener.handleLoadMappingAsyncTaskResult(result);
    }

    @Override
    public void onPostFinished()
    {
        if (mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingAsyncTask, onPostFinished() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingAsyncTask, onPostExecute");
        // Reads the stored field rather than a parameter, so it delivers whatever doInBackground
        // left there.
        mListener.handleLoadMappingAsyncTaskResult(result);

    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
        return null;
    }
}
