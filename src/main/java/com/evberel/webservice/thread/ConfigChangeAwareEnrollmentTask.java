/*
 * Runs one signature enrollment request against a WebService off the UI thread and delivers the
 * outcome to a listener. Each constructor fixes the request form: a token selects V2 and a user
 * name with password selects V1. doInBackground calls the matching enroll method and wraps the
 * reply in an EnrollmentResult, or turns any caught exception into an ErrorResult carrying an
 * error key. The outcome is both returned and kept in a field. onPostExecute passes on the
 * returned value, while onPostFinished passes on the stored field; neither delivers anything while
 * no listener is set.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.EnrollmentResult;
import com.evberel.webservice.result.ErrorResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareEnrollmentTask extends ConfigChangeAwareAsyncTask <Void, Void, AbstractWebServiceResult> {
    private static final String TAG = ConfigChangeAwareEnrollmentTask.class
            .getSimpleName();

    private WebService webService;
    private String userName;
    private String password;
    private boolean overwrite;
    private String enrollmentIds[];

    /**
     * Set only by the constructors and read once in doInBackground to choose between
     * enrollSignatureV1 and enrollSignatureV2.
     */
    private EnrollSignatureVersion signatureVersion;
    private String enrollmentToken;

    private enum EnrollSignatureVersion {
        V1,
        V2
    }

    /**
     * Null until doInBackground finishes; it then holds an EnrollmentResult or an ErrorResult, and
     * onPostFinished reads it from here.
     */
    private AbstractWebServiceResult result;

    /**
     * Token form: userName and password stay null, which is fine because the V2 call never reads
     * them.
     */
    public ConfigChangeAwareEnrollmentTask(
            ConfigChangeAwareAsyncTaskListener listener, WebService webService,
            String enrollmentToken, boolean overwrite, String[] enrollmentIds) {

        super(listener);
        this.webService = webService;
        this.enrollmentToken = enrollmentToken;
        this.overwrite = overwrite;
        this.enrollmentIds = enrollmentIds;
        this.signatureVersion = EnrollSignatureVersion.V2;
    }

    /**
     * Credentials form: enrollmentToken stays null, which is fine because the V1 call never reads
     * it.
     */
    public ConfigChangeAwareEnrollmentTask(
            ConfigChangeAwareAsyncTaskListener listener, WebService webService,
            String userName, String password, boolean overwrite, String[] enrollmentIds) {

        super(listener);

        this.webService = webService;
        this.userName = userName;
        this.password = password;
        this.overwrite = overwrite;
        this.enrollmentIds = enrollmentIds;
        this.signatureVersion = EnrollSignatureVersion.V1;
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
        return null;
    }

    @Override
    public WebService getWebService() {
        return this.webService;
    }

    /**
     * executeOnExecutor exists only from HONEYCOMB on, which is why the version check and the lint
     * suppression are needed; older devices ignore the given executor and use plain execute().
     */
    @SuppressLint("NewApi")
    @Override
    public void start(Executor executor) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(executor);
        } else {
            execute();
        }
    }

    /**
     * Never lets an Exception escape: the first argument of each ErrorResult is an error key and
     * the second is always empty.
     */
    @Override
    protected AbstractWebServiceResult doInBackground(Void... arguments) {

        try {
            SoapObject soapObject;

            if(this.signatureVersion == EnrollSignatureVersion.V1) {
                soapObject = this.webService.enrollSignatureV1(
                        this.userName, this.password, this.overwrite, this.enrollmentIds);
            } else {
                soapObject = this.webService.enrollSignatureV2(
                        this.enrollmentToken, this.overwrite, this.enrollmentIds);
            }

            this.result = new EnrollmentResult(soapObject);

        } catch (OutOfMemoryException e) {
            this.result = new ErrorResult("OutOfMemoryError", "");
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (MalformedURLException e) {
            this.result = new ErrorResult("MalformedURLError", "");
            Log.e(TAG, "MalformedURLException", e);
        } catch (UnknownHostException e) {
            this.result = new ErrorResult("Network_Generic_Error", "");
            Log.e(TAG, "Unable to resolve host!", e);
        } catch (IOException e) {
            // The HTTP status is found by searching the message text, and 401 is tested first: a
            // message containing "401" gives BadPasswordException, one containing only "404" gives
            // MalformedURLError, and a null message or any other text gives Network_Generic_Error.
            if (e.getMessage() != null && e.getMessage().contains("401")) {
                this.result = new ErrorResult("BadPasswordException", "");
                Log.e(TAG, "BadPasswordException", e);
            } else if (e.getMessage() != null && e.getMessage().contains("404")) {
                this.result = new ErrorResult("MalformedURLError", "");
                Log.e(TAG, "Bad Url!", e);
            } else {
                this.result = new ErrorResult("Network_Generic_Error", "");
                Log.e(TAG, "Network_Generic_Error", e);
            }
        } catch (WebServiceWrongResultException e) {
            this.result = new ErrorResult("WebService_Generic_Error", "");
            Log.e(TAG, "WebService_Generic_Error", e);
        } catch (XmlPullParserException e) {
            this.result = new ErrorResult("WebService_Generic_Error", "");
            Log.e(TAG, "WebService_Generic_Error", e);
        } catch (WebServiceSoapFaultException e) {
            this.result = new ErrorResult("WebService_Generic_Error", "");
            Log.e(TAG, "WebService_Generic_Error", e);
        } catch (Exception e) {
            this.result = new ErrorResult("WebService_Generic_Error", "");
            Log.e(TAG, "Other error", e);
        }

        return this.result;
    }

    /**
     * Runs on the UI thread with the value doInBackground returned; without a listener, that
     * result is not handed on.
     */
    @Override
    protected void onPostExecute(AbstractWebServiceResult result) {
        if (mListener == null) {
            // we can not manage the result via the listener
            StringBuilder logInfo = new StringBuilder();
            logInfo.append("ConfigChangeAwareAsyncEnrollmentTask, onPostExecute() for task ");
            logInfo.append(mTaskID);
            logInfo.append(" skipped -- no mListener, Status: ");
            logInfo.append(this.getStatus());

        } else {
            mListener.handleEnrollmentTaskResult(result);
        }
    }

    /**
     * Uses the stored field instead of a parameter, so a call made before doInBackground has
     * finished hands the listener null.
     */
    @Override
    public void onPostFinished() {
        if (mListener == null) {
            // we can not manage the result via the listener
            StringBuilder logInfo = new StringBuilder();
            logInfo.append("ConfigChangeAwareAsyncEnrollmentTask, onPostFinished() for task ");
            logInfo.append(mTaskID);
            logInfo.append(" skipped -- no mListener, Status: ");
            logInfo.append(this.getStatus());

        } else {
            mListener.handleEnrollmentTaskResult(this.result);
        }
    }


}
