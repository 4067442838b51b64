/*
 * Sends a single GetLicense_v1 request in the background and passes the outcome to the listener's
 * handleGetLicense_v1Result. A null request or service produces an ErrorInfo without any call
 * being made, and any exception from the call is also wrapped as an ErrorInfo. The result is kept
 * in a field, so onPostFinished can deliver it again after onPostExecute. clone copies the inputs
 * and any result already computed, and start records the start time before the task is queued.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.GetLicense_v1Request;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareGetLicense_v1Task extends
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

	/**
	 * Prefix for every log line of this task.
	 */
	private static final String logTag = ConfigChangeAwareGetLicense_v1Task.class.getSimpleName();

	private WebService webService;
	private GetLicense_v1Request request;

	private AbstractWebServiceResult result;

	public ConfigChangeAwareGetLicense_v1Task(ConfigChangeAwareAsyncTaskListener taskListener, WebService webService, GetLicense_v1Request request) {
		super(taskListener);
		this.webService = webService;
		this.request = request;
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {
		// The request is checked before the service, so if both are null the error message names
		// the request.
		if (request == null) {
			result = new ErrorInfo("WebService_Generic_Error", "mGetLicenseRequestParameters is null!");
		} else if (webService == null) {
			result = new ErrorInfo("WebService_Generic_Error", "mWebService is null!");
		} else {
			try {
				result = webService.GetLicense_v1(request);
			} catch (Exception e) {
				// Any failure of the call becomes an ErrorInfo tagged with this class name, so
				// doInBackground never lets an exception escape.
				result = new ErrorInfo(e, ConfigChangeAwareGetLicense_v1Task.class.getSimpleName());
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		if (mListener == null) {
			SIGNificantLog.d(logTag + ", onPostExecute() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		} else {
			SIGNificantLog.d(logTag + ", onPostExecute");
			mListener.handleGetLicense_v1Result(result);
		}
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		// The copy shares the same service and request objects and takes over any result already
		// computed, so its onPostFinished delivers that same result.
		ConfigChangeAwareGetLicense_v1Task clone = new ConfigChangeAwareGetLicense_v1Task(this.mListener, this.webService, this.request);
		this.cloneBaseMembers(clone);
		clone.result = this.result;
		return clone;
	}

	@Override
	public WebService getWebService() {
		return this.webService;
	}

	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor) {
		// The start time is recorded before the task is queued, in the same way as in the
		// enrollment task.
		mCallExecutionStartedTimeMillis = Calendar.getInstance()
				.getTimeInMillis();
		this.executeOnExecutor(executor, new Void[0]);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d(logTag + ", onPostFinished() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		} else {
			SIGNificantLog.d(logTag + ", onPostExecute");
			mListener.handleGetLicense_v1Result(result);
		}
	}
}
