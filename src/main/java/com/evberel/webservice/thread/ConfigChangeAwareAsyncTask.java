/*
 * Base for the background web service tasks. It holds a listener that can be removed and set
 * again, the identifiers and document of the call, and the time the call was started. Subclasses
 * implement start, which records that time and runs the task on an executor, and onPostFinished,
 * which repeats delivery to the current listener. clone together with cloneBaseMembers lets a
 * caller build a fresh copy of a task, since an AsyncTask instance can execute only once.
 */
package com.evberel.webservice.thread;

import android.net.TrafficStats;
import android.os.AsyncTask;

import com.evberel.enums.WebServiceCall;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.WebService;

import java.util.concurrent.Executor;

public abstract class ConfigChangeAwareAsyncTask<Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result>
{
	protected ConfigChangeAwareAsyncTaskListener mListener = null;

	public String mTaskID = null;
	public String mWorkstepId;
	public String mSyncStateId;
	public WorkstepDocument mWorkstepDocument;
	public WebServiceCall mLastWebServiceCall = null;
	private boolean waitingForCredentials = false;
	protected long mCallExecutionStartedTimeMillis;

	public ConfigChangeAwareAsyncTask(
			ConfigChangeAwareAsyncTaskListener listener)
	{
		this.setListener(listener);

		// Applies to the thread that runs this constructor, that is, the thread that builds the
		// task.
		TrafficStats.setThreadStatsTag(1);
	}

	// need to override getWebService() in each class
	public abstract WebService getWebService();

	// need to start with
	// executeOnExecutor(executor, new Void[0]);
	public abstract void start(Executor executor);

	@Override
	public abstract ConfigChangeAwareAsyncTask<Params, Progress, Result> clone();

	public abstract void onPostFinished();

	public void removeListener()
	{
		this.mListener = null;
	}

	public void setListener(ConfigChangeAwareAsyncTaskListener listener)
	{
		this.mListener = listener;
	}

	public boolean isWaitingForCredentials()
	{
		return this.waitingForCredentials;
	}

	public void setWaitingForCredentials(boolean waitingForCredentials)
	{
		this.waitingForCredentials = waitingForCredentials;
	}

	/**
	 * Copies the bookkeeping fields but not the listener, which a subclass passes to its own
	 * constructor. A null clone passes through as null.
	 */
	public ConfigChangeAwareAsyncTask<Params, Progress, Result> cloneBaseMembers(
			ConfigChangeAwareAsyncTask<Params, Progress, Result> cloned)
	{
		if (cloned == null)
		{
			return null;
		}
		cloned.mLastWebServiceCall = this.mLastWebServiceCall;
		cloned.mSyncStateId = this.mSyncStateId;
		cloned.mTaskID = this.mTaskID;
		cloned.waitingForCredentials = this.waitingForCredentials;
		cloned.mWorkstepDocument = this.mWorkstepDocument;
		cloned.mCallExecutionStartedTimeMillis = this.mCallExecutionStartedTimeMillis;
		return cloned;
	}

	/**
	 * Returns 0 if start has not run yet, because the field keeps its default.
	 */
	public long getCallExecutionStartedInTimeMillis()
	{
		return this.mCallExecutionStartedTimeMillis;
	}
}
