/*
 * Downloads the logo for one mapping off the UI thread and hands the raw bytes to the listener.
 * The constructor fixes mappingName and the enabled flag that are later passed to
 * loadMappingLogo_v1. start stamps mCallExecutionStartedTimeMillis and queues the task on the
 * given executor. doInBackground stores the bytes in the logo field. Both onPostExecute and
 * onPostFinished pass that field, not the AsyncTask result, to
 * handleLoadMappingLogoAsyncTaskResult.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareLoadMappingLogoAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{

    private WebService webService;
    private AbstractWebServiceResult result;
    private String mappingName;
    private boolean enabled;
    /**
     * Set only when loadMappingLogo_v1 returns; if the call throws, logo stays null and the
     * listener receives null.
     */
    private byte[] logo;

    public ConfigChangeAwareLoadMappingLogoAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String mappingName, boolean enabled)
    {
        super(listener);
        this.webService = webService;
        this.mappingName = mappingName;
        this.enabled = enabled;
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
        mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
        executeOnExecutor(pExecutor);
    }


    @Override
    protected AbstractWebServiceResult doInBackground(Void... params)
    {
        try
        {
            logo = webService.loadMappingLogo_v1(mappingName, enabled);
        } catch (Exception e)
        {
            // A failure is recorded as an ErrorInfo in result, which doInBackground returns; on
            // success result is never assigned and null is returned.
            result = new ErrorInfo(e, ConfigChangeAwareLoadMappingLogoAsyncTask.class.getSimpleName());
        }
        return result;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {
        // With no listener attached the bytes are not delivered; the task id and AsyncTask status
        // are logged instead.
        if (mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingLogoAsyncTask, onPostExecute() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingLogoAsyncTask, onPostExecute");
        mListener.handleLoadMappingLogoAsyncTaskResult(logo);
    }

    @Override
    public void onPostFinished()
    {
        if (mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingLogoAsyncTask, onPostFinished() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingLogoAsyncTask, onPostExecute");
        // Like onPostExecute, this hands over the logo field, so it delivers null if the download
        // has not finished or has failed.
        mListener.handleLoadMappingLogoAsyncTaskResult(logo);
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
        return null;
    }
}
