/*
 * Downloads a single page image as PNG, as described by an ImageDownloadParameters, on an executor
 * thread. doInBackground stores the result with this task's id, then publishes how many page
 * images the workstep document has downloaded so far. On the UI thread, onProgressUpdate writes
 * that count into the SyncStateManager entry for mSyncStateId and removes the entry once the count
 * equals the document's page count. The result goes to handleImageAsyncTaskResult on completion,
 * and onPostFinished can send the stored result again. The web service comes from the download
 * parameters.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.SyncStateManager;

import java.util.concurrent.Executor;

public class ConfigChangeAwareImageDownloadAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType>
{
	public ImageDownloadParameters mImageDownloadParameters;
	/**
	 * Kept after the run so that onPostFinished and clone can reuse it; it is null before
	 * doInBackground runs.
	 */
	public GenericWebServiceAsyncTaskReturnType mSinglePagePNGResult;

	public ConfigChangeAwareImageDownloadAsyncTask(ImageDownloadParameters imageDownloadParameters,
			ConfigChangeAwareAsyncTaskListener listener)
	{
		super(listener);
		mImageDownloadParameters = imageDownloadParameters;
	}

	@Override
	public ConfigChangeAwareImageDownloadAsyncTask clone() 
	{
		// The copy gets the same parameters, task id and stored result, so a delivery from the
		// copy reports under the original id.
		ConfigChangeAwareImageDownloadAsyncTask targetObject = new ConfigChangeAwareImageDownloadAsyncTask(this.mImageDownloadParameters, this.mListener);
		this.cloneBaseMembers(targetObject);
		
		targetObject.mImageDownloadParameters = this.mImageDownloadParameters;
		targetObject.mTaskID = this.mTaskID;
		targetObject.mSinglePagePNGResult = this.mSinglePagePNGResult;
		
		return targetObject;
	}

	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor)
	{
		this.executeOnExecutor(executor);
	}

	@Override
	protected GenericWebServiceAsyncTaskReturnType	doInBackground(Void... params) 
	{
        // When no listener is attached at this point, the download is skipped and an unknown-error
        // result is produced instead.
        if (this.mListener != null)
        {
        	this.mSinglePagePNGResult = AsyncMethods.RetrieveSinglePagePNG(this.mImageDownloadParameters);
        }
        else
        {
        	this.mSinglePagePNGResult = new GenericWebServiceAsyncTaskReturnType(WebServiceResult.WebService_Unknown_Error);
        }

        // Both branches above leave a non-null result, so stamping the id here cannot fail on a
        // null result.
        mSinglePagePNGResult.setTaskID(this.mTaskID);
        
		// The value is the count for the whole document, not this page's number; mWorkstepDocument
		// must be set, or this throws.
		publishProgress(mWorkstepDocument.pageImagesDownloaded());
        		
		return this.mSinglePagePNGResult;
	}

	// Reports the number of downloaded page images to the sync state
	@Override
	public void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		
		// Only the first value is read; doInBackground publishes exactly one.
		int progress = values[0];
		
		SIGNificantLog.d("ConfigChangeAwareImageDownloadAsyncTask, onProgressUpdate(" + progress + "/" + mWorkstepDocument.getPageNumbers() + ")");
		
		SyncStateManager.sharedInstance().updateProgressBySyncStateId(mSyncStateId, progress);
		
		// Example: with 5 pages, the update that reports 5 removes the sync state entry, while
		// reports of 1 to 4 only update its progress.
		if (progress == mWorkstepDocument.getPageNumbers()) 
		{
			SyncStateManager.sharedInstance().removeItemBySyncStateId(mSyncStateId);
		}		
	}

	// Hands the result of doInBackground to the listener
	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
	{
		
		if(mListener == null)
        {
            SIGNificantLog.d("ConfigChangeAwareImageDownloadAsyncTask, onPostExecute() for page "+mImageDownloadParameters.getPagenumber()+" skipped -- no mActivity");
        }
        else
        {
        	// The result here is the same object as mSinglePagePNGResult, because doInBackground
        	// returns the field.
        	mListener.handleImageAsyncTaskResult(result);
        }
	}

	@Override
	public void onPostFinished()
	{
		if(mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareImageDownloadAsyncTask, onPostFinished() for page "+mImageDownloadParameters.getPagenumber()+" skipped -- no mActivity");
		}
		else
		{
			// Sends the stored field, so a listener attached after completion still gets the page
			// result.
			mListener.handleImageAsyncTaskResult(mSinglePagePNGResult);
		}
	}

	@Override
	public WebService getWebService() {
		return mImageDownloadParameters.getWebService();
	}

}
