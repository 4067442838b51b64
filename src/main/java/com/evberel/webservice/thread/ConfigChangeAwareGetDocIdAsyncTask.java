/*
 * Fetches the document images of a workstep in the background through
 * AsyncMethods.getWorkstepDocumentImages_v2, using the workstep id, web service, conversion config
 * and transaction XML held by the task. The call's web service result and exception are copied
 * into mResult, which the constructor allocates once. The workstep controller result is kept in a
 * public field. onPostExecute, onCancelled and onPostFinished all stamp the task ID on the result
 * and pass it to handleGetDocIdTaskResult. Copies made by clone share the same mResult object with
 * the original.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareGetDocIdAsyncTask
extends
ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType>
{
	/**
	 * private members
	 */
	private String transactionInformationXml = null;
	/**
	 * public members
	 */
	public WebService mWebService;
	/**
	 * Null unless a caller sets it; it is passed unchanged to getWorkstepDocumentImages_v2.
	 */
	public Element mServerConvertpdf2jpgConfig = null;
	public GenericWebServiceAsyncTaskReturnType mResult;
	public WorkstepControllerResult mWorkstepControllerResult;
	/*
	 * constructor
	 */
	public ConfigChangeAwareGetDocIdAsyncTask(ConfigChangeAwareAsyncTaskListener argOnAsyncGetDocIdTaskListener)
	{
		super (argOnAsyncGetDocIdTaskListener);
		// Each new instance gets a random ID, which is stamped on the result before every delivery
		// to the listener.
		mTaskID = GeneralUtils.generateRandomUUIDString();
		mResult = new GenericWebServiceAsyncTaskReturnType();
	}
	/*
	 * public methods
	 */
	@Override
	public ConfigChangeAwareGetDocIdAsyncTask clone()
	{
		// The constructor gives the copy its own ID and result object; cloneBaseMembers and then
		// cloneInto overwrite its state, and cloneInto replaces mResult with this task's instance.
		ConfigChangeAwareGetDocIdAsyncTask clone = new ConfigChangeAwareGetDocIdAsyncTask(this.mListener);
		this.cloneBaseMembers(clone);
		return this.cloneInto(clone);
	}
	public ConfigChangeAwareGetDocIdAsyncTask cloneInto(ConfigChangeAwareGetDocIdAsyncTask clone)
	{
		clone.setTransactionInformationXMLString(this.getTransactionInformationXMLString());
		clone.mWebService = this.mWebService;
		// Shares the result object, so both tasks write into and deliver the same instance.
		clone.mResult = this.mResult;
		clone.mWorkstepControllerResult = this.mWorkstepControllerResult;
		clone.mWorkstepId = this.mWorkstepId;
		clone.mSyncStateId = this.mSyncStateId;
		clone.mServerConvertpdf2jpgConfig = this.mServerConvertpdf2jpgConfig;
		return clone;
	}
	public String getTransactionInformationXMLString()
	{
		return this.transactionInformationXml;
	}
	public void setTransactionInformationXMLString(String argTransactionInformationXml)
	{
		this.transactionInformationXml = argTransactionInformationXml;
	}
	/*
	 * overridden methods of ConfigChangeAwareAsyncTask
	 */
	@SuppressLint("NewApi")
	@Override
	public void start(Executor argExecutor) {
		this.executeOnExecutor(argExecutor, new Void[0]);
	}
	@Override
	protected void onPreExecute()  {
	}
	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... params)  {
		SIGNificantLog.d("ConfigChangeAwareGetDocIdAsyncTask, doInBackground");
		// Cleared before the call, so a value from an earlier run does not remain while the new
		// call is running.
		mWorkstepControllerResult = null;
		GenericWorkstepControllerReturnTypeClass tempResult = AsyncMethods.getWorkstepDocumentImages_v2(this.mWorkstepId, this.mWebService, this.mServerConvertpdf2jpgConfig, this.transactionInformationXml);
		mWorkstepControllerResult = tempResult.getWorkstepControllerResult();
		// Each run overwrites the result and exception on the same mResult object instead of
		// creating a new one.
		mResult.setResult(tempResult.getWebServiceResult());
		mResult.setException(tempResult.getException());
		return mResult;
	}
	@Override
	protected void onCancelled (GenericWebServiceAsyncTaskReturnType argResult)
	{
		if (this.mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareGetDocIdAsyncTask, onCancelled() skipped -- no mListener");
		} else {
			// The ID is stamped only when a result exists, but a null result is still passed to
			// the listener.
			if (argResult != null) {
				argResult.setTaskID(this.mTaskID);
			}
			mListener.handleGetDocIdTaskResult(argResult);
		}
	}
	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType argResult) {
		if (this.mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareGetDocIdAsyncTask, onPostExecute() skipped -- no mListener");
		} else {
			argResult.setTaskID(this.mTaskID);
			mListener.handleGetDocIdTaskResult(argResult);
		}
	}
	@Override
	public void onPostFinished() 
	{
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareGetDocIdAsyncTask, onPostFinished() -- no mActivity");
		} else {
			// Delivers the stored mResult rather than a callback argument, tagged with this task's
			// ID.
			mResult.setTaskID(this.mTaskID);
			mListener.handleGetDocIdTaskResult(this.mResult);
		}
	}
	@Override
	public WebService getWebService() {
		return this.mWebService;
	}
}
