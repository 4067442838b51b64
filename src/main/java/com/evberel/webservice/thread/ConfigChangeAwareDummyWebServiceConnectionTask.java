/*
 * Runs the inherited server-information request and passes its result, paired with the
 * DummyWebServiceConnectionAction given at construction, to the listener's
 * handleDummyWebServiceConnectionResult. onPostExecute forwards the callback result, while
 * onPostFinished forwards the inherited mResult.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;

public class ConfigChangeAwareDummyWebServiceConnectionTask extends ConfigChangeAwareGetServerInformationTask
{
	/**
	 * The default Nothing is replaced by the constructor argument.
	 */
	private DummyWebServiceConnectionAction action = DummyWebServiceConnectionAction.Nothing;

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() 
	{
		// The action goes through the constructor, so the clone reports its results under the same
		// action.
		ConfigChangeAwareDummyWebServiceConnectionTask ccatd = new ConfigChangeAwareDummyWebServiceConnectionTask(mListener, mWebService, action);
		
		cloneBaseMembers (ccatd);
		
		return ccatd;
	}
	
	public ConfigChangeAwareDummyWebServiceConnectionTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, DummyWebServiceConnectionAction _action)
	{
		super (listener, webService);
		action = _action;
	}

	@Override
	protected void onPostExecute (AbstractWebServiceResult result)
	{
		if (mListener == null)
		{
			SIGNificantLog.d("Significant", (new StringBuilder()).append("ConfigChangeAwareDummyWebServiceConnectionTask, onPostExecute() for task ").append(mTaskID).append(" with action ").append(action.toString()).append(" skipped -- no mListener, Status: ").append(getStatus()).toString());
			return;
		}
		
		SIGNificantLog.d("Significant", (new StringBuilder()).append("ConfigChangeAwareDummyWebServiceConnectionTask, onPostExecute with action ").append(action.toString()).toString());
		mListener.handleDummyWebServiceConnectionResult(result, action);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null)
		{
			SIGNificantLog.d("Significant", (new StringBuilder()).append("ConfigChangeAwareDummyWebServiceConnectionTask, onPostFinished() for task ").append(mTaskID).append("with action ").append(action.toString()).append(" skipped -- no mListener, Status: ").append(getStatus()).toString());
			return;
		}
		
		SIGNificantLog.d("Significant", (new StringBuilder()).append("ConfigChangeAwareDummyWebServiceConnectionTask, onPostFinished with action ").append(action.toString()).toString());
		// Sends the inherited mResult rather than a callback argument, paired with the same action
		// as onPostExecute.
		mListener.handleDummyWebServiceConnectionResult(mResult, action);
	}
}
