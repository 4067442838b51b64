/*
 * Verifies a signature against a user, or against one profile of that user, through the web
 * service in the background and reports the outcome to the listener. Which call is used depends
 * only on profileId. The four-argument constructor leaves profileId null, while the five-argument
 * one stores whatever is passed. doInBackground wraps the SOAP reply in a SignatureVerifyResult,
 * or any exception in an ErrorInfo, and keeps it in the result field. onPostExecute and
 * onPostFinished both pass that outcome to handleSignatureVerifyResult and log under
 * EnrollActivity.DEBUG_TAG.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.EnrollActivity;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SignatureVerifyResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareSignatureVerifyTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
    private WebService webService;
    private AbstractWebServiceResult result;
    private String signature;
    private String userId;
    private String profileId;

    public ConfigChangeAwareSignatureVerifyTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String userId, String profileId, String signature)
    {
        super(listener);
        this.webService = webService;
        this.userId = userId;
        this.profileId = profileId;
        this.signature = signature;
    }

    /**
     * Same as the other constructor with a null profile id, which selects the user-only
     * verification.
     */
    public ConfigChangeAwareSignatureVerifyTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String userId, String signature)
    {
        super(listener);
        this.webService = webService;
        this.userId = userId;
        this.profileId = null;
        this.signature = signature;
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
        // Queues the task on the given executor without recording a start time.
        executeOnExecutor(pExecutor);
    }

    @Override
    protected AbstractWebServiceResult doInBackground(Void... params)
    {
        try
        {
            SoapObject verifyUserReturn;
            // The test looks only at the field, so the five-argument constructor given a null
            // profile id behaves exactly like the four-argument one; for example new
            // ConfigChangeAwareSignatureVerifyTask(l, ws, "u1", null, sig) calls
            // verifyUserBySignatureDynamicToDynamic_v1.
            if (this.profileId == null) //no profile id available
            {
                verifyUserReturn = webService.verifyUserBySignatureDynamicToDynamic_v1(userId, signature);
            }
            else //profile id available
            {
                verifyUserReturn = webService.verifyUserProfileBySignatureDynamicToDynamic_v1(userId, profileId, signature);
            }

            // Both verification calls return a SoapObject, so one result type covers both
            // branches.
            this.result = new SignatureVerifyResult(verifyUserReturn);
        } catch (Exception e)
        {
            result = new ErrorInfo(e, ConfigChangeAwareSignatureVerifyTask.class.getSimpleName());
        }

        return this.result;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {
        // Without a listener the outcome is not delivered; the debug line records the task id and
        // AsyncTask status.
        if (mListener == null)
        {
            SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareAsyncEnrollTask, onPostExecute() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareAsyncTaskEnroll, onPostExecute");
        mListener.handleSignatureVerifyResult(result);
    }

    @Override
    public void onPostFinished()
    {
        if (mListener == null)
        {
            SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareAsyncEnrollTask, onPostFinished() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
            return;
        }
        SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareAsyncEnrollTask, onPostExecute");
        // Delivers the stored field, which is null until doInBackground has assigned it.
        mListener.handleSignatureVerifyResult(result);
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
        return null;
    }
}
