/*
 * Cancels a transaction code for the workstep of mWorkstepDocument in the background and reports
 * through handleCancelTransactionCode_v1Result. doInBackground builds a configuration XML holding
 * the transaction id and serialises the document with TransactionInformation. It sends both, with
 * the server's workstep id, to cancelTransactionCode_v1 and parses the XML reply into a
 * WorkstepControllerResult. clone returns a fresh, unstarted copy with the same inputs, the same
 * stored result and the same base fields.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.BaseResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareCancelTransactionCodeAsyncTask
        extends ConfigChangeAwareAsyncTask<Void, Void, WorkstepControllerResult> {
    private static final String logTag = ConfigChangeAwareCancelTransactionCodeAsyncTask.class.getSimpleName();

    private WebService webService;
    private WorkstepControllerResult result;
    private final int timeoutMillis;

    private String transactionId;

    public ConfigChangeAwareCancelTransactionCodeAsyncTask(ConfigChangeAwareAsyncTaskListener listener,
                                                      WebService webService, String transactionId) {
        super(listener);

        this.timeoutMillis = 2500;
        this.webService = webService;
        this.transactionId = transactionId;
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, WorkstepControllerResult> clone() {
        // A new instance is required because an AsyncTask can execute only once. The stored result
        // is copied so that onPostFinished on the copy reports the same outcome.
        ConfigChangeAwareCancelTransactionCodeAsyncTask clone
                = new ConfigChangeAwareCancelTransactionCodeAsyncTask(this.mListener, this.webService, this.transactionId);
        clone.result = this.result;

        super.cloneBaseMembers(clone);
        return clone;
    }

    @Override
    public WebService getWebService() {
        return this.webService;
    }

    @Override
    public void start(Executor executor) {
        this.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
        this.executeOnExecutor(executor, new Void[0]);
    }

    @Override
    protected WorkstepControllerResult doInBackground(Void... params) {

        // Without a service no call is made, and the listener gets a failed result with error info
        // instead of null.
        if (this.webService == null) {
            this.result = new WorkstepControllerResult();
            this.result.mBaseResult = BaseResult.failed;
            this.result.mErrorInfo = new ErrorInfo("WebService_Generic_Error", "mWebService is null!");
            return this.result;
        }

        String serverResultRawData = "";
        try {
            // mWorkstepDocument must be assigned before start. If it is null, the exception is
            // caught below and the result is null.
            String workstepId = this.mWorkstepDocument.getWorkstepIdOnServer();
            String workstepInformationXMLData = (new TransactionInformation(this.mWorkstepDocument)).toXMLString();
            // For transactionId T1 this gives
            // <CancelTransactionCodeConfiguration><TransactionId>T1</TransactionId></CancelTransactionCodeConfiguration>.
            String configuration = "<CancelTransactionCodeConfiguration><TransactionId>" + this.transactionId + "</TransactionId></CancelTransactionCodeConfiguration>";

            serverResultRawData = this.webService.cancelTransactionCode_v1(workstepId, configuration, workstepInformationXMLData);

            this.result = WorkstepControllerResult.FromXmlString(serverResultRawData);
        } catch (Exception e) {
            // Any failure, from reading the document to parsing the reply, yields null rather than
            // a failed result, so the listener has to handle null.
            this.result = null;
        }
        return this.result;
    }

    @Override
    protected void onPostExecute(WorkstepControllerResult result) {
        if (this.mListener == null) {
            SIGNificantLog.d(logTag + ", for " + this.webService + ", onPostExecute() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
            return;
        } else {
            SIGNificantLog.d(logTag + ", for " + this.webService + ", onPostExecute");
        }
        // Passes the transaction id back so the listener knows which cancellation this result
        // answers.
        this.mListener.handleCancelTransactionCode_v1Result(result, this.transactionId);
    }

    @Override
    public void onPostFinished() {
        if (this.mListener == null) {
            SIGNificantLog.d(logTag + ", for " + this.webService + ", onPostExecute() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
            return;
        } else {
            SIGNificantLog.d(logTag + ", for " + this.webService + ", onPostExecute");
        }
        // Reads the stored field, so a listener set again after completion gets the same result,
        // null included.
        this.mListener.handleCancelTransactionCode_v1Result(this.result, this.transactionId);
    }
}
