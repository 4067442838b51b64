/*
 * Sends a transaction code for a workstep to the web service in the background and routes the
 * parsed reply to one of two listener callbacks, chosen by the transaction mode. doInBackground
 * calls sendTransactionCode_v2 whatever the mode and parses the XML reply with
 * SendTransactionCodeInformation.FromXmlString, or wraps any exception in an ErrorInfo. The mode
 * only decides which handler receives the result. onPostExecute and onPostFinished share the same
 * routing; onPostFinished reads the stored field. clone builds a fresh task from the same inputs
 * and carries over the result already obtained.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.TransactionModeType;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareTransactionCodeAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{

    private static final String logTag = ConfigChangeAwareTransactionCodeAsyncTask.class.getSimpleName();

    private WebService webService;
    private AbstractWebServiceResult result;
    private Element element;
    private String transactionCode;
    /**
     * Decides which listener callback gets the result; it has no effect on the web service call.
     */
    private TransactionModeType mode;

    public ConfigChangeAwareTransactionCodeAsyncTask(ConfigChangeAwareAsyncTaskHandler listener, WebService webService, String workstepId, Element element, String transactionCode, TransactionModeType mode)
    {
        super(listener);
        this.webService = webService;
        mWorkstepId = workstepId;
        this.element = element;
        this.transactionCode = transactionCode;
        this.mode = mode;
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
        // A newly constructed AsyncTask starts in the PENDING state, so the copy can be executed
        // even after this one has run. The listener is cast back to
        // ConfigChangeAwareAsyncTaskHandler, the type the constructor takes.
        ConfigChangeAwareTransactionCodeAsyncTask result = new ConfigChangeAwareTransactionCodeAsyncTask((ConfigChangeAwareAsyncTaskHandler)mListener,webService,mWorkstepId,element,transactionCode,mode);
        // Carrying over the result lets the copy's onPostFinished deliver it without running the
        // call again.
        result.result = this.result;
        // Remaining base class state is copied by cloneBaseMembers after construction.
        super.cloneBaseMembers(result);
        return result;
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
            String sendTransactionReturn = webService.sendTransactionCode_v2(mWorkstepId, element, transactionCode);
            // Parsing runs inside the try, so an exception thrown by FromXmlString is also turned
            // into an ErrorInfo.
            result = SendTransactionCodeInformation.FromXmlString(sendTransactionReturn);
        } catch (Exception e)
        {
            result = new ErrorInfo(e, ConfigChangeAwareTransactionCodeAsyncTask.class.getSimpleName());
        }
        return this.result;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {
        if (mListener == null)
        {
            SIGNificantLog.d(logTag, "ConfigChangeAwareTransactionCodeAsyncTask, onPostExecute() for task "+mTaskID+ "(mode: '"+mode+"') skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d(logTag, "ConfigChangeAwareTransactionCodeAsyncTask, onPostExecute");

        // A switch on a null enum throws NullPointerException in Java, so a null mode is checked
        // first and then delivers nothing.
        if (mode != null)
        {
            // Any mode not named in the switch falls through without calling the listener.
            switch(mode)
            {
                case TransactionCodeSenderPlugin:
                    mListener.handleSendTransactionCode_v2Result(result);
                    break;
                case RemoteSignature:
                    mListener.handleSendTransactionCodeRemoteSignatureAsyncTaskResult(result);
                    break;
            }
        }
    }

    @Override
    public void onPostFinished()
    {
        if (mListener == null)
        {
            SIGNificantLog.d(logTag, "ConfigChangeAwareTransactionCodeAsyncTask, onPostFinished() for task "+mTaskID+ "(mode: '"+mode+"') skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d(logTag, "ConfigChangeAwareTransactionCodeAsyncTask, onPostExecute");

        // Same routing as onPostExecute, applied to the stored result field, which is null until
        // doInBackground has run.
        if (mode != null)
        {
            switch(mode)
            {
                case TransactionCodeSenderPlugin:
                    mListener.handleSendTransactionCode_v2Result(result);
                    break;
                case RemoteSignature:
                    mListener.handleSendTransactionCodeRemoteSignatureAsyncTaskResult(result);
                    break;
            }
        }
    }


}
