/*
 * Runs one of several workstep-related web service calls on a background thread, chosen by
 * mWebServiceToCall, and hands the outcome to the listener. Callers fill the public fields (web
 * service, documents, workstep config, call type) before start. doInBackground then calls the web
 * service or the AsyncMethods helpers and writes the status into mResult.
 * mWorkstepControllerResult and mWorkstepDocument carry the parsed server reply and the created
 * workstep. onPostExecute, onCancelled and onPostFinished pass a result tagged with this task's ID
 * to handleCreateWorkstepAsyncTaskResult, and clone copies the configured state into a fresh task.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareCreateWorkstepAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType>
{
	/**
	 * Passed unchanged as the last argument to every web service call made in doInBackground.
	 */
	private String transactionInformationXMLString;

    
	
	public WebService mWebService;
	/**
	 * Created in the constructor and filled in by doInBackground; doInBackground returns this same
	 * object, and onPostFinished delivers it again.
	 */
	public GenericWebServiceAsyncTaskReturnType mResult;
	
	public boolean mDisplayWorkstep = true;
	/**
	 * Parsed server reply of the last call; each handled case first resets it to null, so it stays
	 * null when the call is skipped or fails before parsing, and after the password case.
	 */
	public WorkstepControllerResult mWorkstepControllerResult;
	
	/**
	 * Selects the branch in doInBackground; values that have no case leave mResult untouched.
	 */
	public WebServiceCall mWebServiceToCall;
	
	/**
	 * Single document used by both password cases and by the non-envelope workstep creation.
	 */
	public PDFDocument mPDFDocument = null;
	
	// wird nur für CreateAdhocEnvelopeWorkstepAfterUpload benötigt
	public ArrayList<PDFDocument> mPDFDocuments = null;
	
	// wird für CreateAdhocWorkstepAfterUpload und
	// CreateAdhocEnvelopeWorkstepAfterUpload benötigt
	public Element mWorkstepConfig;
	
 	public ConfigChangeAwareCreateWorkstepAsyncTask(ConfigChangeAwareAsyncTaskListener listener) 
	{
 		super(listener);
 		// Random ID that onPostExecute, onCancelled and onPostFinished stamp onto the result they
 		// deliver.
 		mTaskID = GeneralUtils.generateRandomUUIDString();
 		mResult = new GenericWebServiceAsyncTaskReturnType ();
 		
 		// Starts as an empty list rather than null, so the ArrayList copy constructor in cloneInto
 		// has a list to copy.
 		mPDFDocuments = new ArrayList<PDFDocument>();
	}

	@Override
	public ConfigChangeAwareCreateWorkstepAsyncTask clone()
	{
		// The constructor makes a new task ID and result object; cloneInto then replaces that
		// result object with this task's one, among the other fields it copies.
		ConfigChangeAwareCreateWorkstepAsyncTask ccatd = new ConfigChangeAwareCreateWorkstepAsyncTask(mListener);
 		
		cloneBaseMembers(ccatd);
		cloneInto(ccatd);
		 
		return ccatd;
	}
	
	/**
	 * Object fields are copied by reference, so both tasks share the web service, the result, the
	 * PDF document and the workstep config; only the document list is a new ArrayList, and it
	 * still holds the same PDFDocument objects.
	 */
	public ConfigChangeAwareCreateWorkstepAsyncTask cloneInto(ConfigChangeAwareCreateWorkstepAsyncTask ccatd)
	{
		ccatd.setTransactionInformationXMLString(this.getTransactionInformationXMLString());
		
		ccatd.mWebService = mWebService;
		ccatd.mResult = mResult;
		ccatd.transactionInformationXMLString = transactionInformationXMLString;
		ccatd.mWorkstepId = mWorkstepId;
		ccatd.mDisplayWorkstep = mDisplayWorkstep;
		ccatd.mWorkstepControllerResult = mWorkstepControllerResult;
		ccatd.mPDFDocument = mPDFDocument;
		ccatd.mPDFDocuments = new ArrayList<PDFDocument>(mPDFDocuments);
		ccatd.mWorkstepConfig = mWorkstepConfig;
		ccatd.mSyncStateId = mSyncStateId;
		ccatd.mWebServiceToCall = mWebServiceToCall;
	    
		return ccatd;
	}
	
	public String getTransactionInformationXMLString() {
		return transactionInformationXMLString;
	}


	public void setTransactionInformationXMLString(
			String transactionInformationXMLString) {
		this.transactionInformationXMLString = transactionInformationXMLString;
	}

	@Override
	@SuppressLint("NewApi")
	public void start (Executor executor)
	{
		executeOnExecutor(executor);
	}


	@Override
	protected void onPreExecute()
	{
 		
	}
	
	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... arg0)
	{
		SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, doInBackground");
		switch (mWebServiceToCall)
		{
			// Asks the server at most once per document: if mPDFDocument is null or was already
			// asked, no call is made and mWorkstepControllerResult stays null, yet the status is
			// still IsPasswordRequired_v2_Result. Any exception maps to
			// IsPasswordRequired_v2_Error.
			case IsPasswordRequired_v2:
			{
				mWorkstepControllerResult = null;
				
				try {
					if (mPDFDocument != null)
					{
						if (mPDFDocument.mAlreadyAskedForPasswordRequired == false)
						{
							String result = mWebService.IsPasswordRequired_v2(mPDFDocument.getDocId(), transactionInformationXMLString);
							mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(result);
						}
					}
					mResult.setResult(WebServiceResult.IsPasswordRequired_v2_Result);
					
				} catch (Exception e) {
					e.printStackTrace();
					mResult.setResult(WebServiceResult.IsPasswordRequired_v2_Error);
					mResult.setException(e);
				}
				break;
			}
			case CreateAdhocWorkstepAfterUploadWithPassword:
			{
				mWorkstepControllerResult = null;

				try
				{
					// A reply with BaseResult.failed is reported as ReadPasswordRequiredError. Any
					// other reply marks the document as already asked, so a later
					// IsPasswordRequired_v2 run skips its server query. The parsed reply is not
					// stored in mWorkstepControllerResult.
					String result = mWebService.SetPassword_v2(mPDFDocument.getDocId(), mPDFDocument.mDocumentPassword, transactionInformationXMLString);
					WorkstepControllerResult wsc = WorkstepControllerResult.FromXmlString(result);
					if (wsc.mBaseResult == BaseResult.failed)
					{
						mResult.setResult(WebServiceResult.ReadPasswordRequiredError);  
					}
					else
					{
						mResult.setResult(WebServiceResult.IsPasswordRequired_v2_Result); 
						mPDFDocument.mAlreadyAskedForPasswordRequired = true;
					}

				} catch (Exception e)
				{
					e.printStackTrace();
					mResult.setResult(WebServiceResult.WebService_Generic_Error);
					mResult.setException(e);
				}
				break;
			}
			case CreateAdhocWorkstepAfterUpload:
			{
				mWorkstepControllerResult = null;

				SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, CreateAdhocWorkstepAfterUpload");
				// Drops the in-memory PDF bytes before the create call; the document object itself
				// is still passed to AsyncMethods.
				if (mPDFDocument != null)
					mPDFDocument.setBytes(null);

				// Template-Worksteps werden über createWorkstepAdobe angelegt, alle anderen als Adhoc-Workstep
				if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId().startsWith ("template_"))
				{
					// Template branch: on success the existing mWorkstepDocument keeps its local
					// ID and is also given the server-side ID.
					CreateWorkstepResult createWorkstepResult = AsyncMethods.createWorkstepAdobe(mWebService, mPDFDocument, mWorkstepConfig, transactionInformationXMLString);

					mWorkstepControllerResult = createWorkstepResult.getWorkstepControllerResult();
					mResult.setResult(createWorkstepResult.getWebServiceResult()); 
					mResult.setException(createWorkstepResult.getException());
					// Success needs all three: WorkstepAdobeCreated, a parsed reply and
					// BaseResult.ok. Otherwise only warnings are logged, and mResult keeps
					// whatever status AsyncMethods returned.
					if (mResult.getResult () == WebServiceResult.WorkstepAdobeCreated && createWorkstepResult.getWorkstepControllerResult() != null && createWorkstepResult.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
					{
						mWorkstepDocument.setWorkstepIdOnServer(createWorkstepResult.getWorkstepId());
					}
					else
					{
						SIGNificantLog.w("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createWorkstepAdobe.");
						if (mWorkstepControllerResult != null && mWorkstepControllerResult.mErrorInfo != null)
						{
							SIGNificantLog.w("Significant", (new StringBuilder()).append("ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createWorkstepAdobe: ").append(mWorkstepControllerResult.mErrorInfo.mErrorMessage).toString());
						}
					}


				}
				else
				{
					// Adhoc branch, taken when there is no workstep document or its ID lacks the
					// template_ prefix.
					CreateWorkstepResult createWorkstepResult = AsyncMethods.createAdhocWorkstep(mWebService, mPDFDocument, mWorkstepConfig, transactionInformationXMLString);

					mWorkstepControllerResult = createWorkstepResult.getWorkstepControllerResult();
					mResult.setResult(createWorkstepResult.getWebServiceResult()); 
					mResult.setException(createWorkstepResult.getException());
					
					if (mResult.getResult () == WebServiceResult.AdhocWorkstepCreated && createWorkstepResult.getWorkstepControllerResult() != null && createWorkstepResult.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
					{
    					// On success a new WorkstepDocument replaces any previous one, set to page
    					// index 0, document reference 1, the web service URL prefix and the
    					// uploaded PDF.
    					mWorkstepDocument = new WorkstepDocument(createWorkstepResult.getWorkstepId());
    					mWorkstepDocument.mPageIndex = 0;
    					mWorkstepDocument.mDocRefNumber = 1;
    					mWorkstepDocument.mURLpre = mWebService.getURLpre();
    					
    					mWorkstepDocument.mPDFDocument = mPDFDocument;
					}
					else 
					{
						SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createAdhocWorkstep.", null);
						if (mWorkstepControllerResult != null && mWorkstepControllerResult.mErrorInfo != null)
						{
							SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createAdhocWorkstep: " + mWorkstepControllerResult.mErrorInfo.mErrorMessage, null);
						}
					}
					
				}

				break;
			}
			case CreateAdhocEnvelopeWorkstepAfterUpload:
			{
				mWorkstepControllerResult = null;

				SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, CreateAdhocEnvelopeWorkstepAfterUpload");
				// Same flow as the single-document case, but the byte arrays of every document in
				// the list are cleared first.
				if (mPDFDocuments != null)
					for (PDFDocument pdfDocument:mPDFDocuments)
						pdfDocument.setBytes(null);
				
				if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId().startsWith ("template_"))
				{
					CreateWorkstepResult createWorkstepResult = AsyncMethods.createEnvelopeWorkstepAdobe(mWebService, mPDFDocuments, mWorkstepConfig, transactionInformationXMLString);

					mWorkstepControllerResult = createWorkstepResult.getWorkstepControllerResult();
					mResult.setResult(createWorkstepResult.getWebServiceResult()); 
					mResult.setException(createWorkstepResult.getException());
					if (mResult.getResult () == WebServiceResult.WorkstepAdobeCreated && createWorkstepResult.getWorkstepControllerResult() != null && createWorkstepResult.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
					{
						mWorkstepDocument.setWorkstepIdOnServer(createWorkstepResult.getWorkstepId());
					}
					else
					{
						SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createEnvelopeWorkstepAdobe.", null);
						if (mWorkstepControllerResult != null && mWorkstepControllerResult.mErrorInfo != null)
						{
							SIGNificantLog.e("Significant", (new StringBuilder()).append("ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createEnvelopeWorkstepAdobe: ").append(mWorkstepControllerResult.mErrorInfo.mErrorMessage).toString(), null);
						}
					}

				}
				else
				{
					CreateWorkstepResult createWorkstepResult = AsyncMethods.createEnvelopeAdhocWorkstep(mWebService, mPDFDocuments, mWorkstepConfig, transactionInformationXMLString);

					mWorkstepControllerResult = createWorkstepResult.getWorkstepControllerResult();
					mResult.setResult(createWorkstepResult.getWebServiceResult()); 
					mResult.setException(createWorkstepResult.getException());
					
					if (mResult.getResult () == WebServiceResult.AdhocWorkstepCreated && createWorkstepResult.getWorkstepControllerResult() != null && createWorkstepResult.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
					{
    					mWorkstepDocument = new WorkstepDocument(createWorkstepResult.getWorkstepId());
    					mWorkstepDocument.mPageIndex = 0;
    					mWorkstepDocument.mDocRefNumber = 1;
    					mWorkstepDocument.mURLpre = mWebService.getURLpre();
    					
    					// Only the first document of the envelope is attached to the new workstep
    					// document, so the list must hold at least one entry here.
    					mWorkstepDocument.mPDFDocument = mPDFDocuments.get(0);
					}
					else 
					{
						SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createEnvelopeAdhocWorkstep.", null);
						if (mWorkstepControllerResult != null && mWorkstepControllerResult.mErrorInfo != null)
						{
							SIGNificantLog.e("Significant", (new StringBuilder()).append("ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createEnvelopeAdhocWorkstep: ").append(mWorkstepControllerResult.mErrorInfo.mErrorMessage).toString(), null);
						}
					}
					
				}
				
				break;
			}
			// Any other call type does nothing and returns mResult unchanged.
			default:
			{
				break;
			}
		}
		
		return mResult;
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result) 
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, onPostExecute() skipped -- no mListener");
			return;
		}
 
		// When no listener is attached, the result is neither stamped nor delivered here.
		result.setTaskID(mTaskID);
		
		mListener.handleCreateWorkstepAsyncTaskResult(result);
	}
	
	@Override
	protected void onCancelled(GenericWebServiceAsyncTaskReturnType result) 
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, onCancelled() skipped -- no mListener");
			return;
		}
		
		// A cancelled task may deliver a null result; the listener is still called, and only the
		// ID stamping is skipped.
		if (result != null)
		{
			result.setTaskID(mTaskID);
		}
		
		mListener.handleCreateWorkstepAsyncTaskResult(result);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, onPostFinished() -- no mActivity");
			return;
		}
 
		// Delivers the stored mResult instead of a callback argument, so it can be called after
		// the task has finished.
		mResult.setTaskID(mTaskID);
		mListener.handleCreateWorkstepAsyncTaskResult(mResult);
	}

	@Override
	public WebService getWebService() {
		return mWebService;
	}
	
}
