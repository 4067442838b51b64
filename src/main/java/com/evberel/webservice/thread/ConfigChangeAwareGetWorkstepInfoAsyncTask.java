/*
 * Runs two web service calls one after the other on a worker thread: workstep information v2 for
 * the workstep document's server id, then client license information v1. Both calls use the same
 * transaction information XML. For each call, the WorkstepControllerResult goes into a public
 * field, and the web-service result and exception are copied into a
 * GenericWebServiceAsyncTaskReturnType. Only mResult is returned and passed to the listener, while
 * the license result is stamped with the same task id and left in its field for the listener to
 * read. mWebService and the base class's mWorkstepDocument have to be set before start. clone
 * builds a new task that shares the original's field references.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.concurrent.Executor;

/**
 * Getting the return value is done by using another interface wherefrom the
 * Activity/Fragment gets the result returned by the {@link AsyncTask}
 * 
 * @see ConfigChangeAwareAsyncTask
 * @see ConfigChangeAwareAsyncTaskListener
 */
public class ConfigChangeAwareGetWorkstepInfoAsyncTask 
extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType> 
{	

	/**
	 * Holder for the outcome of the workstep-information call; this one is returned and delivered.
	 */
	public GenericWebServiceAsyncTaskReturnType mResult;
	/**
	 * Holder for the outcome of the license call; it is filled in the same run but never passed as
	 * the callback argument.
	 */
	public GenericWebServiceAsyncTaskReturnType mGetClientLicenseInformation_v1Result;
	
	public WorkstepControllerResult mWorkstepControllerResult;
	public WorkstepControllerResult mGetClientLicenseInformation_v1WorkstepControllerResult;
	
	/**
	 * Not set by the constructor; it must be assigned before start, because doInBackground passes
	 * it to both calls.
	 */
	public WebService mWebService;  
	
	private String transactionInformationXml = null;

	public ConfigChangeAwareGetWorkstepInfoAsyncTask(ConfigChangeAwareAsyncTaskListener listener) 
	{
		super(listener);
		// Every new instance gets a fresh random UUID, which is later stamped onto both result
		// holders.
		this.mTaskID = GeneralUtils.generateRandomUUIDString();
		// The holders are created up front because doInBackground fills them through setters and
		// does not replace them.
		mResult = new GenericWebServiceAsyncTaskReturnType();
		mGetClientLicenseInformation_v1Result = new GenericWebServiceAsyncTaskReturnType();
	}
	
	@Override
	public ConfigChangeAwareGetWorkstepInfoAsyncTask clone() 
	{
		// The constructor gives the copy its own new holders and id, and the next two steps then
		// overwrite its fields from this task.
		ConfigChangeAwareGetWorkstepInfoAsyncTask targetObject = new ConfigChangeAwareGetWorkstepInfoAsyncTask(mListener);
		
		this.cloneBaseMembers(targetObject);
		
		this.cloneInto(targetObject);
		 
		return targetObject;
	}
	
	public ConfigChangeAwareGetWorkstepInfoAsyncTask cloneInto(ConfigChangeAwareGetWorkstepInfoAsyncTask targetObject)
	{
		// Every assignment in cloneInto copies a reference, so the copy and the original share the
		// same result holders and document; a setTaskID on one is seen by the other.
		targetObject.setTransactionInformationXMLString(this.getTransactionInformationXMLString());
		
		targetObject.mWebService = this.mWebService;
		
		targetObject.mResult = this.mResult;
		targetObject.mGetClientLicenseInformation_v1Result = this.mGetClientLicenseInformation_v1Result;
		
		targetObject.mWorkstepControllerResult = this.mWorkstepControllerResult;
		targetObject.mGetClientLicenseInformation_v1WorkstepControllerResult = this.mGetClientLicenseInformation_v1WorkstepControllerResult;
		
		// These base-class fields are copied here as well as by cloneBaseMembers, so the copy
		// always carries the original's workstep, sync state and document.
		targetObject.mWorkstepId = this.mWorkstepId;
		targetObject.mSyncStateId = this.mSyncStateId;
		targetObject.mWorkstepDocument = this.mWorkstepDocument;
		
		return targetObject; 
	}
	
	public String getTransactionInformationXMLString() {
		return transactionInformationXml;
	}

	public void setTransactionInformationXMLString(String xml) {
		transactionInformationXml = xml;
	}

	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor)
	{
		this.executeOnExecutor(executor);
	}

	@Override
	protected void onPreExecute() 
	{
	}

	// Runs in the task thread
	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... params) 
	{		
		SIGNificantLog.d("ConfigChangeAwareGetWorkstepInfoAsyncTask, doInBackground");
		// Throws a NullPointerException if mWorkstepDocument was not set before the task started.
		GenericWorkstepControllerReturnTypeClass getWorkstepInformation_v2GenericWorkstepControllerReturnTypeClass = AsyncMethods.getWorkstepInformation_v2(mWorkstepDocument.getWorkstepIdOnServer(), mWebService, transactionInformationXml);
				
		this.mWorkstepControllerResult = getWorkstepInformation_v2GenericWorkstepControllerReturnTypeClass.getWorkstepControllerResult();
		this.mResult.setResult(getWorkstepInformation_v2GenericWorkstepControllerReturnTypeClass.getWebServiceResult());
		// Failures are copied into the holder rather than rethrown, so the listener finds any
		// exception through mResult.
		this.mResult.setException(getWorkstepInformation_v2GenericWorkstepControllerReturnTypeClass.getException());
		
		// The license call runs whatever the first call's outcome was, including after an
		// exception.
		GenericWorkstepControllerReturnTypeClass getClientLicenseInformation_v1GenericWorkstepControllerReturnTypeClass = AsyncMethods.getClientLicenseInformation_v1(mWebService, transactionInformationXml);
		
		this.mGetClientLicenseInformation_v1WorkstepControllerResult = getClientLicenseInformation_v1GenericWorkstepControllerReturnTypeClass.getWorkstepControllerResult();
		this.mGetClientLicenseInformation_v1Result.setResult(getClientLicenseInformation_v1GenericWorkstepControllerReturnTypeClass.getWebServiceResult());
		this.mGetClientLicenseInformation_v1Result.setException(getClientLicenseInformation_v1GenericWorkstepControllerReturnTypeClass.getException());
		
		// This is the same object as the mResult field, so later changes to either are visible in
		// both.
		return mResult;
	}
	
	@Override
	protected void onCancelled(GenericWebServiceAsyncTaskReturnType result) 
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetWorkstepInfoAsyncTask, onCancelled() skipped -- no mListener");
		}
		else
		{
			// result may be null on cancellation, so the id is stamped only when a result exists;
			// the listener is called in either case.
			if(result != null)
			{
				result.setTaskID(mTaskID);
			}
			mListener.handleGetWorkstepInfoAsyncTaskResult(result);
		}
	}

	// Hands the result of doInBackground to the listener
	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result) 
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetWorkstepInfoAsyncTask, onPostExecute() skipped -- no mListener");
		}
		else
		{
			// result is mResult here, so this also stamps the field; the license holder gets the
			// same id, which ties the two together.
			result.setTaskID(mTaskID);
			mGetClientLicenseInformation_v1Result.setTaskID(mTaskID);
			mListener.handleGetWorkstepInfoAsyncTaskResult(result);
		}
	}

	// Hands the stored result to the listener again
	@Override
	public void onPostFinished() 
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetWorkstepInfoAsyncTask, onPostFinished() -- no mActivity");
		}
		else
		{
			// Works from the fields rather than a parameter, so it can deliver again to a listener
			// attached after completion.
			this.mResult.setTaskID(mTaskID);
			this.mGetClientLicenseInformation_v1Result.setTaskID(mTaskID);
			mListener.handleGetWorkstepInfoAsyncTaskResult(this.mResult);
		}
	}

	@Override
	public WebService getWebService() {
		return mWebService;
	}
}
