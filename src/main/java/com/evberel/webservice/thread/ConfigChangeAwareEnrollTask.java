/*
 * Runs one signature-enrollment web service call off the main thread and passes the outcome to the
 * listener's handleEnrollTaskResult. The constructor that is used fixes the enrollment version and
 * the inputs it needs. doInBackground picks the matching WebService call from that version and
 * wraps the SOAP answer in an EnrollResult. Any exception is turned into an ErrorInfo instead. The
 * result is also kept in a field, so onPostFinished can hand the same outcome to the listener
 * again after onPostExecute.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.EnrollResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareEnrollTask extends
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

	/**
	 * Selects which call doInBackground makes: V1 sends signerId and signatureData, V2 sends
	 * documentId, and V3 sends documentId and signatureKey.
	 */
	public enum EnrollSignatureVersion {
		V1, V2, V3
	}

	private WebService webService;
	private String signerId;
	private String signatureData;
	private String documentId;
	private String signatureKey;

	private boolean signatureRequired;
	private String[] fieldNames;

	/**
	 * Written by doInBackground and read by onPostFinished; it stays null until the background
	 * work has run.
	 */
	private AbstractWebServiceResult result;

	private EnrollSignatureVersion version;

	/**
	 * The only constructor that takes the version from the caller; it leaves signerId and
	 * signatureData unset.
	 */
	public ConfigChangeAwareEnrollTask(
			ConfigChangeAwareAsyncTaskListener taskListener,
			WebService webService, String documentId, String signatureKey,
			boolean signatureRequired, String[] fieldNames,
			EnrollSignatureVersion enrollSignatureVersion) {
		super(taskListener);
		this.webService = webService;
		this.documentId = documentId;
		this.signatureKey = signatureKey;
		this.signatureRequired = signatureRequired;
		this.fieldNames = fieldNames;
		this.version = enrollSignatureVersion;
	}

	/**
	 * Fixes the version to V2, so signatureKey, signerId and signatureData stay null.
	 */
	public ConfigChangeAwareEnrollTask(
			ConfigChangeAwareAsyncTaskListener taskListener,
			WebService webService, String documentId,
			boolean signatureRequired, String[] fieldNames) {
		super(taskListener);
		this.webService = webService;
		this.documentId = documentId;
		this.signatureRequired = signatureRequired;
		this.fieldNames = fieldNames;
		this.version = EnrollSignatureVersion.V2;
	}

	/**
	 * Fixes the version to V1, so documentId and signatureKey stay null.
	 */
	public ConfigChangeAwareEnrollTask(
			ConfigChangeAwareAsyncTaskListener taskListener,
			WebService webService, String signerId, String signatureData,
			boolean signatureRequired, String[] fieldNames) {
		super(taskListener);
		this.webService = webService;
		this.signerId = signerId;
		this.signatureData = signatureData;
		this.signatureRequired = signatureRequired;
		this.fieldNames = fieldNames;
		this.version = EnrollSignatureVersion.V1;
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {
		try {
			SoapObject soapResult;
			// V3 is the final else, so any version that is neither V1 nor V2, a null version
			// included, goes to enrollSignatureV3.
			if (version == EnrollSignatureVersion.V1) {
				soapResult = webService.enrollSignatureV1(signerId,
						signatureData, signatureRequired, fieldNames);
			} else if (version == EnrollSignatureVersion.V2) {
				soapResult = webService.enrollSignatureV2(documentId,
						signatureRequired, fieldNames);
			} else {
				soapResult = webService.enrollSignatureV3(documentId,
						signatureKey, signatureRequired, fieldNames);
			}
			result = new EnrollResult(soapResult);
		} catch (Exception e) {
			result = new ErrorInfo(e, ConfigChangeAwareEnrollTask.class
					.getSimpleName());
		}
		return result;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareAsyncEnrollTask, onPostExecute() for task "
					+ this.mTaskID
					+ " skipped -- no mListener, Status: "
					+ this.getStatus());
		} else {
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskEnroll, onPostExecute");
			mListener.handleEnrollTaskResult(result);
		}
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}

	@Override
	public WebService getWebService() {
		return webService;
	}

	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor) {
		// Records the start time in the base-class field before the task is queued on the given
		// executor.
		mCallExecutionStartedTimeMillis = Calendar.getInstance()
				.getTimeInMillis();
		this.executeOnExecutor(executor, new Void[0]);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareAsyncEnrollTask, onPostFinished() for task "
					+ this.mTaskID
					+ " skipped -- no mListener, Status: "
					+ this.getStatus());
		} else {
			SIGNificantLog
					.d("ConfigChangeAwareAsyncEnrollTask, onPostExecute");
			mListener.handleEnrollTaskResult(result);
		}
	}
}
