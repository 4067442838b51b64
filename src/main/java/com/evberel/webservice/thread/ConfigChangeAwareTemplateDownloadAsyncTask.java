/*
 * Runs one step of a template download on a background executor. The parameters' web service call
 * selects which request is made, and the outcome is packed into a TemplateDownloadReturnType. The
 * result is stored on the task and handed to the listener's handleTemplateDownloadAsyncTaskResult
 * from onPostExecute or onCancelled, and again from onPostFinished, each time tagged with the task
 * id. Envelope document contents are kept in mWorkstepControllerResultList on the task, not in the
 * result.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.template.Template;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.kobjects.base64.Base64;

/**
 * One step of downloading a template (a workstep kept to create new worksteps from) from the
 * server, chosen by the parameters' web service call: the workstep information and client
 * licence (no call set), the original workstep configuration, the document contents of an
 * envelope, a chunk or the content information of the document, the page image ids, or one page
 * image. The result goes to handleTemplateDownloadAsyncTaskResult, which starts the next step.
 */
public class ConfigChangeAwareTemplateDownloadAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, TemplateDownloadReturnType>
{
	/**
	 * Selects the step: the call, the template, and the image or chunk parameters. It must be set
	 * before start, since doInBackground reads it without a null check.
	 */
	public TemplateDownloadParameters mTemplateDownloadParameters;
	/**
	 * The last result of doInBackground, kept so onPostFinished can deliver it again; it stays
	 * null until the background work has finished.
	 */
	public TemplateDownloadReturnType mTemplateDownloadResult;
	/**
	 * The transaction information sent with each request this task makes.
	 */
	public String mTransactionInformationXMLString;
	/** the document contents of an envelope template, one per document */
	public ArrayList<WorkstepControllerResult> mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>();

	public ConfigChangeAwareTemplateDownloadAsyncTask(ConfigChangeAwareAsyncTaskListener listener)
	{
		super(listener);
		// Each task gets a random id, which is attached to every result it delivers.
		mTaskID = GeneralUtils.generateRandomUUIDString();
	}

	@Override
	public ConfigChangeAwareTemplateDownloadAsyncTask clone()
	{
		// The clone gets the same references, not copies, of the parameters, the result and the
		// envelope list, so changes made through either task are seen by both.
		ConfigChangeAwareTemplateDownloadAsyncTask clone = new ConfigChangeAwareTemplateDownloadAsyncTask(mListener);
		cloneBaseMembers(clone);
		clone.mTemplateDownloadParameters = mTemplateDownloadParameters;
		clone.mTemplateDownloadResult = mTemplateDownloadResult;
		clone.mTransactionInformationXMLString = mTransactionInformationXMLString;
		clone.mWorkstepControllerResultList = mWorkstepControllerResultList;
		return clone;
	}

	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor)
	{
		// Runs doInBackground on the given executor rather than on AsyncTask's default serial one.
		executeOnExecutor(executor);
	}

	@Override
	public WebService getWebService()
	{
		if (mTemplateDownloadParameters == null)
			return null;
		// Chunk downloads may carry their web service only in the chunk parameters; that one is
		// used when the main parameters have none.
		if (mTemplateDownloadParameters.getWebService() == null && mTemplateDownloadParameters.getGetFileWithIdChunkParameters() != null)
			return mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getWebService();
		return mTemplateDownloadParameters.getWebService();
	}

	@Override
	protected TemplateDownloadReturnType doInBackground(Void... params)
	{
		SIGNificantLog.d("ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground");
		Template template = mTemplateDownloadParameters.getTemplate();
		WebServiceCall call = mTemplateDownloadParameters.getWebServiceToCall();
		WebService webService = getWebService();
		TemplateDownloadReturnType result = new TemplateDownloadReturnType();
		try
		{
			// Image parameters take precedence: when no call is set, a page image is downloaded
			// instead of the workstep information.
			if (mTemplateDownloadParameters.getImageDownloadParameters() != null
					&& (call == null || call == WebServiceCall.RetrievePagePNG))
			{
				GenericWebServiceAsyncTaskReturnType image = AsyncMethods.RetrieveSinglePagePNG(mTemplateDownloadParameters.getImageDownloadParameters());
				result.setResult(image.getResult());
				result.setException(image.getException());
			}
			else if (call == null || call == WebServiceCall.GetWorkstepInformation_v2)
			{
				// Without a call and without image parameters, this is the first step: the
				// workstep information of the template's original workstep. Here a parsing or
				// network exception goes to the outer catch.
				result.setWorkstepControllerResult(WorkstepControllerResult.FromXmlString(
						webService.GetWorkstepInformation_v2(template.getOriginalWorkstepId(), mTransactionInformationXMLString)));
				// the licence information is optional: a failure leaves it unset
				GenericWorkstepControllerReturnTypeClass license = AsyncMethods.getClientLicenseInformation_v1(webService, mTransactionInformationXMLString);
				// getClientLicenseInformation_v1 does not throw, so a failed licence call only
				// leaves this null and keeps the step's result at WorkstepInformation_v1.
				result.setClientLicenseInformation_v1WorkstepControllerResult(license.getWorkstepControllerResult());
				result.setResult(WebServiceResult.WorkstepInformation_v1);
			}
			else if (call == WebServiceCall.GetOriginalWorkstepConfiguration_v1)
			{
				result.setWorkstepControllerResult(WorkstepControllerResult.FromXmlString(
						webService.GetOriginalWorkstepConfiguration_v1(template.getOriginalWorkstepId(), mTransactionInformationXMLString)));
				result.setResult(WebServiceResult.OriginalWorkstepConfiguration_v1);
			}
			else if (call == WebServiceCall.GetDocumentContent_v3)
			{
				// One request is made per envelope document, with reference numbers starting at 1:
				// three envelope names give docRefNumbers 1, 2 and 3, and a null or empty list
				// counts as one document.
				int documents = template.getEnvelopeNames() == null || template.getEnvelopeNames().isEmpty() ? 1 : template.getEnvelopeNames().size();
				// The list is replaced, not appended to. An exception part-way through leaves the
				// answers received so far in it.
				mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>();
				for (int docRefNumber = 1; docRefNumber <= documents; docRefNumber++)
				{
					mWorkstepControllerResultList.add(WorkstepControllerResult.FromXmlString(
							webService.GetDocumentContent_v3(template.getOriginalWorkstepId(), docRefNumber, mTransactionInformationXMLString)));
				}
				result.setResult(WebServiceResult.EnvelopeContent_v3);
			}
			else if (call == WebServiceCall.GetFileWithIdChunk_v3)
			{
				// The chunk's own result and exception become the result and exception of this
				// step.
				result.setGetFileWithIdChunkResult(fileChunk(mTemplateDownloadParameters.getGetFileWithIdChunkParameters(), template));
				result.setResult(result.getGetFileWithIdChunkResult().getResult());
				result.setException(result.getGetFileWithIdChunkResult().getException());
			}
			else if (call == WebServiceCall.GetWorkstepDocumentImages_v2)
			{
				GenericWorkstepControllerReturnTypeClass images = AsyncMethods.getWorkstepDocumentImages_v2(template.getOriginalWorkstepId(), webService,
						mTemplateDownloadParameters.getImageFormat(), mTransactionInformationXMLString);
				result.setWorkstepControllerResult(images.getWorkstepControllerResult());
				result.setResult(images.getWebServiceResult());
				result.setException(images.getException());
			}
			else
			{
				// Reached for a call this task does not handle.
				result.setResult(WebServiceResult.WebService_Unknown_Error);
			}
		}
		catch (Exception e)
		{
			SIGNificantLog.d("ConfigChangeAwareTemplateDownloadAsyncTask, " + call + " failed: " + e);
			// Maps the exception the same way the AsyncMethods wrappers do.
			result.setResult(AsyncMethods.resultOf(e));
			result.setException(e);
		}
		// Stored before returning so that onPostFinished can deliver it again.
		mTemplateDownloadResult = result;
		return result;
	}

	/**
	 * The content information of the template's document (FileInformation) when asked for, else
	 * one chunk of it (FileChunkContainer).
	 */
	private static GetFileWithIdChunk_v3_ReturnType fileChunk(GetFileWithIdChunk_v3_Parameters parameters, Template template) throws Exception
	{
		GetFileWithIdChunk_v3_ReturnType chunk = new GetFileWithIdChunk_v3_ReturnType(WebServiceResult.FileWithIdChunk_v3);
		WorkstepControllerResult answer;
		if (parameters.isDocumentContentInformationNeeded())
		{
			// The document reference number comes from PDF chunk parameters and defaults to 1 for
			// other parameter types.
			int docRefNumber = parameters instanceof GetPDFFileWithIdChunk_v3_Parameters ? ((GetPDFFileWithIdChunk_v3_Parameters) parameters).getDocRefNumber() : 1;
			answer = WorkstepControllerResult.FromXmlString(parameters.getWebService().GetDocumentContentInformation_v3(
					template.getOriginalWorkstepId(), docRefNumber, parameters.getTransactionInformationXMLString()));
			if (answer.mBaseResult == BaseResult.ok)
			{
				Element information = answer.mOkInfo.getChild("FileInformation");
				chunk.setDocumentId(information.getChildTextTrim("DocumentId"));
				chunk.setSourceFileName(information.getChildTextTrim("SourceFileName"));
				// Fields are filled only from an ok answer. A non-numeric size throws to
				// doInBackground, whose catch maps it.
				chunk.setFileSize(Long.parseLong(information.getChildTextTrim("FileSize")));
			}
		}
		else
		{
			answer = WorkstepControllerResult.FromXmlString(parameters.getWebService().GetFileWithIdChunk_v2(parameters.getFileId(),
					parameters.getStartIdx(), parameters.getLength(), parameters.getTransactionInformationXMLString()));
			if (answer.mBaseResult == BaseResult.ok)
			{
				Element container = answer.mOkInfo.getChild("FileChunkContainer");
				chunk.setDocumentId(container.getChildTextTrim("DocumentId"));
				chunk.setSourceFileName(container.getChildTextTrim("SourceFileName"));
				chunk.setChunkStartIndex(Long.parseLong(container.getChildTextTrim("ChunkStartIndex")));
				// Start index and length are read from the answer, not copied from the request
				// parameters.
				chunk.setChunkLength(Integer.parseInt(container.getChildTextTrim("ChunkLength")));
				chunk.setSourceFileContent(Base64.decode(container.getChildTextTrim("SourceFileContent")));
			}
		}
		// Any non-ok answer turns the preset FileWithIdChunk_v3 into FileWithIdChunk_v3_Error and
		// leaves the chunk's fields unset.
		if (answer.mBaseResult != BaseResult.ok)
			chunk.setResult(WebServiceResult.FileWithIdChunk_v3_Error);
		return chunk;
	}

	@Override
	protected void onCancelled(TemplateDownloadReturnType result)
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareTemplateDownloadAsyncTask, onCancelled() skipped -- no mListener");
		}
		else
		{
			// A cancelled task may have no result; the listener is then called with null.
			if (result != null)
				result.setTaskID(mTaskID);
			mListener.handleTemplateDownloadAsyncTaskResult(result);
		}
	}

	@Override
	protected void onPostExecute(TemplateDownloadReturnType result)
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareTemplateDownloadAsyncTask, onPostExecute() skipped -- no mListener");
		}
		else
		{
			// doInBackground always returns a result, so no null check is made here.
			result.setTaskID(mTaskID);
			mListener.handleTemplateDownloadAsyncTaskResult(result);
		}
	}

	@Override
	public void onPostFinished()
	{
		// Does nothing when no listener is attached or before doInBackground has stored a result.
		if (mListener != null && mTemplateDownloadResult != null)
		{
			mTemplateDownloadResult.setTaskID(mTaskID);
			mListener.handleTemplateDownloadAsyncTaskResult(mTemplateDownloadResult);
		}
	}
}
