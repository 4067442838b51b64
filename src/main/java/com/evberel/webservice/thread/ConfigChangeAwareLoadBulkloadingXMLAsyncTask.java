/*
 * Loads an XML document list for optional bulkloading data from the web service on an executor
 * thread. The request combines the caller's document id and attribute values with a namespace,
 * method name and attribute names read from app resources. The returned string is kept in
 * bulkloadingXml and passed to handleLoadBulkloadingXMLAsyncTaskResult, and null means the request
 * failed. clone carries over the constructor arguments, the loaded XML and the base members, so a
 * copy can send the XML again through onPostFinished without repeating the request. start records
 * the start time before executing.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.WebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;

/**
 * AsyncTask to load XML request for optional (bulkloading) data
 * 
 * @see ConfigChangeAwareAsyncTask
 */
public class ConfigChangeAwareLoadBulkloadingXMLAsyncTask  extends ConfigChangeAwareAsyncTask<Void, Void, String> {

    /**
     * Null until a load succeeds, and set back to null by a failed load, so both delivery paths
     * report the same outcome.
     */
    private String bulkloadingXml;
    private String documentId;
    /**
     * Sent along with the attribute names from resources; the task passes the list on and does not
     * copy it.
     */
    private ArrayList<String> attributeValues;
    private WebService webService;

    public ConfigChangeAwareLoadBulkloadingXMLAsyncTask(
            ConfigChangeAwareAsyncTaskListener listener, WebService webService,
            String documentId, ArrayList<String> attributeValues) {
        super(listener);
        this.documentId = documentId;
        this.attributeValues = attributeValues;
        this.webService = webService;
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, String> clone() {
        // The copy shares the same web service, document id and attribute value list as the
        // original.
        ConfigChangeAwareLoadBulkloadingXMLAsyncTask taskCopy = new ConfigChangeAwareLoadBulkloadingXMLAsyncTask(
                mListener, webService, documentId, attributeValues);

        // Copying the loaded XML lets the copy deliver it from onPostFinished without calling the
        // web service again.
        taskCopy.bulkloadingXml = bulkloadingXml;
        super.cloneBaseMembers(taskCopy);
        return taskCopy;
    }

    @SuppressLint("NewApi")
    @Override
    public void start(Executor executor) {
        // The timestamp is stored before queueing, so it includes any time the task waits in the
        // executor.
        mCallExecutionStartedTimeMillis = Calendar.getInstance()
                .getTimeInMillis();

        this.executeOnExecutor(executor);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // The resources are read inside the try, so a missing resource or an uninitialised
            // AppContext.mResources also ends in a null result rather than an exception.
            String namespace = AppContext.mResources
                    .getString(R.string.pref_default_bulkloading_namespace);
            String method = AppContext.mResources
                    .getString(R.string.pref_default_bulkloading_method);
            String[] attribute = AppContext.mResources
                    .getStringArray(R.array.pref_default_bulkloading_attribute_names);
            // Blocking network call on the worker thread; whatever string the service returns,
            // null included, is kept and returned.
            bulkloadingXml = webService
                    .getCustomDocumentList(documentId, namespace, method,
                            attribute, attributeValues);
            return bulkloadingXml;
        } catch (Exception ex) {
            // Every exception becomes null, so the listener cannot tell the cause of a failure,
            // only that no XML came back.
            bulkloadingXml = null;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String loadedBulkloadingXml) {
        if (mListener == null) {
            SIGNificantLog
                    .d("SignOnPhoneOnline",
                            "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostExecute() for task "
                                    + mTaskID
                                    + " skipped -- no mListener, Status: "
                                    + getStatus());
        } else {
            SIGNificantLog
                    .d("SignOnPhoneOnline",
                            "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostExecute");
            // The parameter equals the bulkloadingXml field in both the success case and the
            // failure case.
            mListener.handleLoadBulkloadingXMLAsyncTaskResult(loadedBulkloadingXml);
        }
    }

    @Override
    public void onPostFinished() {
        if (mListener == null) {
            SIGNificantLog
                    .d("SignOnPhoneOnline",
                            "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostFinished() for task "
                                    + mTaskID
                                    + " skipped -- no mListener, Status: "
                                    + getStatus());
        } else {
            SIGNificantLog
                    .d("SignOnPhoneOnline",
                            "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostExecute");
            // Sends the stored field again, which is null if the load failed or has not run yet.
            mListener.handleLoadBulkloadingXMLAsyncTaskResult(bulkloadingXml);
        }

    }

    @Override
    public WebService getWebService() {
        // Returns the web service given to the constructor, which a clone shares with the
        // original.
        return webService;
    }
}
