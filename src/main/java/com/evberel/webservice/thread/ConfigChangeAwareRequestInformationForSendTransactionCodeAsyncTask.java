/*
 * Sends a workstep id, an XML element and a transaction code to the web service in the background
 * and hands the parsed reply to the listener. The constructor takes a
 * ConfigChangeAwareAsyncTaskHandler as the listener and keeps the workstep id in the inherited
 * mWorkstepId. doInBackground calls requestInformationForSendTransactionCode_v1 and turns the
 * returned XML string into a RequestInformationForSendTransactionCodeResult, or wraps any
 * exception in an ErrorInfo. onPostExecute and onPostFinished both deliver that outcome to
 * handleRequestInformationForSendTransactionCodeAsyncTaskResult, the latter reading it from the
 * stored field.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.RequestInformationForSendTransactionCodeResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{

    private WebService webService;
    private AbstractWebServiceResult result;
    /**
     * JDOM element handed to the web service call together with transactionCode.
     */
    private Element element;
    private String transactionCode;

    public ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask(ConfigChangeAwareAsyncTaskHandler listener, WebService webService, String workstepId, Element element, String transactionCode)
    {
        super(listener);
        this.webService = webService;
        // Stored in the inherited mWorkstepId, which doInBackground reads as the first argument of
        // the call.
        mWorkstepId = workstepId;
        this.element = element;
        this.transactionCode = transactionCode;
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
            String requestInformationForSendTransactionReturn = webService.requestInformationForSendTransactionCode_v1(mWorkstepId, element, transactionCode);
            // Parsing happens inside the try, so any exception thrown by FromXmlString while
            // reading the reply also ends up as an ErrorInfo.
            result = RequestInformationForSendTransactionCodeResult.FromXmlString(requestInformationForSendTransactionReturn);
        } catch (Exception e)
        {
            result = new ErrorInfo(e, ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask.class.getSimpleName());
        }
        // The same object stays in the field so onPostFinished can deliver it again.
        return this.result;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {
        // Without a listener the result is not delivered; the task id and AsyncTask status go to
        // the debug log.
        if (mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostExecute() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostExecute");
        mListener.handleRequestInformationForSendTransactionCodeAsyncTaskResult(result);
    }

    @Override
    public void onPostFinished()
    {
        if (mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostFinished() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostExecute");
        // Re-delivers the stored field, so a call made before doInBackground has finished passes
        // null to the listener.
        mListener.handleRequestInformationForSendTransactionCodeAsyncTaskResult(result);
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
        return null;
    }
}
