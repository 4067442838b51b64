/*
 * Uploads a finished signature for a sign task to the web service in the background and reports
 * the server's answer to the listener, together with the request code. doInBackground reads the
 * server version from the shared SOPOnlineCommunication instance. On V3 it calls
 * setSignTaskResult_V2, which also carries the additional information; otherwise it calls
 * setSignTaskResult_V1 without it. The SOAP reply and that server version go into a
 * SetSignTaskResultResult, or any exception goes into an ErrorInfo. onPostExecute and
 * onPostFinished both pass the outcome and requestCode to handleSetSignTaskResultAsyncTaskResult.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.graphics.RectF;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SetSignTaskResultResult;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareSetSignTaskResultAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{

    /**
     * Sent only on the V3 path; the V1 call does not take it.
     */
    private AdditionalInformationConfigValues additionalInformation;
    private WebService webService;
    private AbstractWebServiceResult result;
    /**
     * Not used for the web service call; it is handed back unchanged with the result so the
     * listener can tell which request the answer belongs to.
     */
    private int requestCode;
    private String signTaskId;
    private long resultId;
    private String signature;
    private String signatureData;
    /**
     * Passed to both service versions together with signature and signatureData.
     */
    private RectF signatureArea;

    public ConfigChangeAwareSetSignTaskResultAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService pWebService, int pRequestCode, String pSignTaskId, long pResultId, String pSignature, String pSignatureData, RectF signatureArea, AdditionalInformationConfigValues pAdditionalInformation)
    {
        super(listener);
        webService = pWebService;
        requestCode = pRequestCode;
        signTaskId = pSignTaskId;
        resultId = pResultId;
        signature = pSignature;
        signatureData = pSignatureData;
        this.signatureArea = signatureArea;
        additionalInformation = pAdditionalInformation;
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
            SoapObject setSignReturnMessage = null;
            // A null or any other non-V3 version takes the V1 path.
            if (SOPOnlineCommunication.sharedInstance().mServerVersion == SOPOnlineCommunication.ServerVersion.V3)
            {
                setSignReturnMessage = webService.setSignTaskResult_V2(signTaskId, resultId, signature, signatureData, signatureArea, additionalInformation);
            }
            else
            {
                setSignReturnMessage = webService.setSignTaskResult_V1(signTaskId, resultId, signature, signatureData, signatureArea);
            }
            // The server version is read again here and stored with the SOAP reply in the result
            // object.
            this.result = new SetSignTaskResultResult(SOPOnlineCommunication.sharedInstance().mServerVersion, setSignReturnMessage);
        } catch (Exception e)
        {
            result = new ErrorInfo(e, ConfigChangeAwareSetSignTaskResultAsyncTask.class.getSimpleName());
        }

        return this.result;
    }
    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {
        if (mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostExecute() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostExecute");
        // requestCode comes from the constructor, not from the server reply.
        mListener.handleSetSignTaskResultAsyncTaskResult(result, requestCode);
    }

    @Override

    public void onPostFinished()
    {
        if (mListener == null)
        {
            SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostFinished() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostExecute");
        // Reads the stored result field, so before doInBackground has run the listener gets null
        // together with the request code.
        mListener.handleSetSignTaskResultAsyncTaskResult(result, requestCode);
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
        return null;
    }
}
