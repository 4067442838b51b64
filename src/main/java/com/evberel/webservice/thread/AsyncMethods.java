/*
 * Wraps the workstep web service calls that background tasks make. Each method sends one request
 * through the WebService, parses the XML answer into a WorkstepControllerResult and pairs it with
 * a WebServiceResult. The helpers call and create run a supplied callback and turn any thrown
 * exception into a result through resultOf, so those wrappers do not throw. Signing and finishing
 * first send the pending typewriter annotations, and they stop if that step is refused. The
 * methods that extract data (modifications, document hash) return null instead of a result object
 * when the answer is not ok or cannot be parsed.
 */
package com.evberel.webservice.thread;

import android.util.Base64;

import com.evberel.enums.BaseResult;
import com.evberel.enums.DigestAlgorithms;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.HashBinding;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.TextAnnotation;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.jdom2.Element;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * The web service calls the background tasks make: each sends its request through the WebService,
 * parses the WorkstepControllerResult and tells the task's result (WebServiceResult) together
 * with the exception that stopped it, if any.
 */
public class AsyncMethods
{
	/** A web service call that answers a WorkstepControllerResult XML string. */
	private interface Call
	{
		/**
		 * Returns the raw answer XML; call passes any exception thrown here to resultOf.
		 */
		String run() throws Exception;
	}

	/**
	 * The result a failed call stands for: out of memory, a wrong or unparsable answer, a refused
	 * authentication (NTLM, or HTTP 401 in an I/O error), no internet connection, another network
	 * error, or a SOAP/XML error of the web service.
	 */
	static WebServiceResult resultOf(Exception e)
	{
		// The checks run in this order and the first matching type wins. Anything unmatched, such
		// as a SOAP fault or an XML parse error, becomes WebService_Generic_Error.
		if (e instanceof OutOfMemoryException)
			return WebServiceResult.OutOfMemoryError;
		if (e instanceof WebServiceWrongResultException)
			return WebServiceResult.WebService_Wrong_Result_Error;
		if (e instanceof NtlmAuthenticationException)
			return WebServiceResult.ServerAuthentication_Error;
		if (e instanceof NoInternetException)
			return WebServiceResult.NoInternetConnection;
		// An I/O error counts as an authentication failure when WebService.check4AuthError
		// recognises one in its message; otherwise it is a generic network error.
		if (e instanceof IOException)
			return WebService.check4AuthError(e.getMessage()) ? WebServiceResult.ServerAuthentication_Error : WebServiceResult.Network_Generic_Error;
		return WebServiceResult.WebService_Generic_Error;
	}

	/** Runs the call and parses its answer; on success the result is the one given. */
	private static GenericWorkstepControllerReturnTypeClass call(Call call, WebServiceResult success)
	{
		// The call and the XML parsing are both inside the try, so a malformed answer is reported
		// the same way as a failed request.
		try
		{
			// The success result is attached whatever the answer's BaseResult is. Callers must
			// still check the parsed answer for a failed base result.
			return new GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult.FromXmlString(call.run()), success);
		}
		catch (Exception e)
		{
			SIGNificantLog.d("AsyncMethods, web service call failed: " + e);
			// On failure there is no WorkstepControllerResult; the returned object carries only
			// the mapped WebServiceResult and the exception.
			return new GenericWorkstepControllerReturnTypeClass(resultOf(e), e);
		}
	}

	public static GenericWorkstepControllerReturnTypeClass getWorkstepInformation_v2(final String workstepId, final WebService webService,
			final String transactionInformation)
	{
		// On success the answer is tagged WorkstepInformation_v1.
		return call(new Call()
		{
			public String run() throws Exception
			{
				return webService.GetWorkstepInformation_v2(workstepId, transactionInformation);
			}
		}, WebServiceResult.WorkstepInformation_v1);
	}

	public static GenericWorkstepControllerReturnTypeClass getClientLicenseInformation_v1(final WebService webService, final String transactionInformation)
	{
		// On success the answer is tagged LicenseConfigurationProcessed; a failure is returned,
		// not thrown.
		return call(new Call()
		{
			public String run() throws Exception
			{
				return webService.GetClientLicenseInformation_v1(transactionInformation);
			}
		}, WebServiceResult.LicenseConfigurationProcessed);
	}

	/** The ids of the page images (documentPages/page) in the format and resolution the config asks for. */
	public static GenericWorkstepControllerReturnTypeClass getWorkstepDocumentImages_v2(final String workstepId, final WebService webService,
			final Element pdf2ImageConfig, final String transactionInformation)
	{
		// The config element is passed to the server as given; on success the answer is tagged
		// WorkstepDocumentImages_v1.
		return call(new Call()
		{
			public String run() throws Exception
			{
				return webService.GetWorkstepDocumentImages_v2(workstepId, pdf2ImageConfig, transactionInformation);
			}
		}, WebServiceResult.WorkstepDocumentImages_v1);
	}

	/**
	 * The modifications the server knows for the workstep (to detect changes made elsewhere), or
	 * null when they cannot be had.
	 */
	public static ArrayList<WorkstepModification> retrieveServerModifications(final WebService webService, final String workstepId,
			final String transactionInformation)
	{
		// The success value given here is never read; only the parsed answer is used below.
		GenericWorkstepControllerReturnTypeClass result = call(new Call()
		{
			public String run() throws Exception
			{
				return webService.RetrieveWorkstepModifications_v2(workstepId, transactionInformation);
			}
		}, WebServiceResult.WorkstepInformation_v1);
		WorkstepControllerResult answer = result.getWorkstepControllerResult();
		// A failed call leaves the answer null, so every failure (exception, non-ok result,
		// missing okInfo) collapses to a null return.
		if (answer == null || answer.mBaseResult != BaseResult.ok || answer.mOkInfo == null)
			return null;
		try
		{
			// Only an IllegalArgumentException from parsing is turned into null. The Modifications
			// child is passed on as found, even when it is absent.
			return WorkstepModification.FromXmlParentElement(answer.mOkInfo.getChild("Modifications"));
		}
		catch (IllegalArgumentException e)
		{
			SIGNificantLog.d("AsyncMethods, retrieveServerModifications: " + e);
			return null;
		}
	}

	/**
	 * Sends the typewriter annotations not yet sent (one typewriterAnnotation element each, in PDF
	 * units from the page's lower left corner). Null when there are none.
	 */
	public static WorkstepControllerResult addTypewriterAnnotations_v2(ArrayList<TextAnnotation> textAnnotations, String workstepId,
			WebService webService, String transactionInformation)
			throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException,
			NtlmAuthenticationException, NoInternetException
	{
		// The element is built first, so a null list, an empty list or one holding only blank
		// texts sends nothing and returns null without calling the server.
		Element config = typewriterAnnotationsToJdomElement(textAnnotations);
		if (config.getChildren().isEmpty())
			return null;
		// Unlike the wrapped calls, exceptions here propagate; signWorkstepDocument_v2 and
		// finishWorkstep_v2 catch and map them.
		return WorkstepControllerResult.FromXmlString(webService.AddTypewriterAnnotations_v2(workstepId, config, transactionInformation));
	}

	static Element typewriterAnnotationsToJdomElement(ArrayList<TextAnnotation> textAnnotations)
	{
		// A null list yields this empty root, which addTypewriterAnnotations_v2 treats as nothing
		// to send.
		Element root = new Element("typewriterAnnotations");
		if (textAnnotations == null)
			return root;
		// Timestamps are written in UTC with milliseconds and a literal Z. Locale.US keeps the
		// output independent of the device locale.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (TextAnnotation annotation : textAnnotations)
		{
			// Null entries and texts that are empty after trimming are skipped; the text itself is
			// sent untrimmed.
			if (annotation == null || annotation.mText == null || annotation.mText.trim().length() == 0)
				continue;
			// The factor converts the annotation's document units to PDF points and is applied to
			// every position, size and font size below.
			float factor = annotation.getPointsFactor();
			Element element = new Element("typewriterAnnotation");
			element.addContent(new Element("text").setText(annotation.mText));
			element.addContent(new Element("positionPage").setText(String.valueOf(annotation.mPage)));
			element.addContent(new Element("DocRefNumber").setText(String.valueOf(annotation.mDocRefNumber)));
			element.addContent(new Element("positionX").setText(String.valueOf(annotation.mDocRect.left * factor)));
			// PDF measures Y upward from the bottom edge, so the rectangle bottom is flipped. With
			// a document height of 800, a rectangle bottom of 700 and a factor of 0.5, positionY
			// is (800 - 700) * 0.5 = 50.
			element.addContent(new Element("positionY").setText(String.valueOf((annotation.mDocHeight - annotation.mDocRect.bottom) * factor)));
			element.addContent(new Element("width").setText(String.valueOf(annotation.mDocRect.width() * factor)));
			element.addContent(new Element("height").setText(String.valueOf(annotation.mDocRect.height() * factor)));
			element.addContent(new Element("fontSize").setText(String.valueOf(annotation.mDocTextSize * factor)));
			// fontFamily and localTimeInUtc are optional and are left out when null.
			if (annotation.mFontfamilyName != null)
				element.addContent(new Element("fontFamily").setText(annotation.mFontfamilyName));
			if (annotation.mLocalTimeInUtc != null)
				element.addContent(new Element("localTimeInUtc").setText(utc.format(annotation.mLocalTimeInUtc)));
			root.addContent(element);
		}
		return root;
	}

	/**
	 * Signs with the first request's signature (after sending its typewriter annotations). A
	 * refused transaction code or remote signature gives TransactionCode_Error or
	 * TransactionCodeRemoteSignatur_Error.
	 */
	public static GenericWorkstepControllerReturnTypeClass signWorkstepDocument_v2(ArrayList<WorkstepWebserviceRequestData> requests,
			String workstepId, WebService webService, String transactionInformation)
	{
		// Only the first request is used. This lookup is outside the try, so a null or empty list
		// throws to the caller instead of becoming a result.
		WorkstepWebserviceRequestData request = requests.get(0);
		try
		{
			WorkstepControllerResult annotations = addTypewriterAnnotations_v2(request.mTextAnnotations, workstepId, webService, transactionInformation);
			// A null result means there were no annotations to send. A non-ok answer stops the
			// process before signing and is returned with WebService_Wrong_Result_Error.
			if (annotations != null && annotations.mBaseResult != BaseResult.ok)
				return new GenericWorkstepControllerReturnTypeClass(annotations, WebServiceResult.WebService_Wrong_Result_Error);
			WorkstepControllerResult result = WorkstepControllerResult.FromXmlString(
					webService.SignWorkstepDocument_v2(workstepId, request.mSignatureConfig.ToXml(), transactionInformation));
			WebServiceResult webServiceResult = WebServiceResult.SignedWorkstepDocument_v1;
			// A failed signature is refined by what the config carried, and a transaction code
			// signature is checked before the additional information value. Any other failure
			// keeps SignedWorkstepDocument_v1, so callers must check the BaseResult.
			if (result.mBaseResult == BaseResult.failed && request.mSignatureConfig.mTransactionCodeSignatureValues != null)
				webServiceResult = WebServiceResult.TransactionCode_Error;
			else if (result.mBaseResult == BaseResult.failed && request.mSignatureConfig.mAdditionalInformationConfigValues != null
					&& request.mSignatureConfig.mAdditionalInformationConfigValues.mNamirialOtp != null)
				webServiceResult = WebServiceResult.TransactionCodeRemoteSignatur_Error;
			return new GenericWorkstepControllerReturnTypeClass(result, webServiceResult);
		}
		catch (Exception e)
		{
			SIGNificantLog.d("AsyncMethods, signWorkstepDocument_v2 failed: " + e);
			return new GenericWorkstepControllerReturnTypeClass(resultOf(e), e);
		}
	}

	/** Finishes the workstep (after sending the first request's typewriter annotations). */
	public static GenericWorkstepControllerReturnTypeClass finishWorkstep_v2(ArrayList<WorkstepWebserviceRequestData> requests, String workstepId,
			WebService webService, String transactionInformation)
	{
		try
		{
			// An empty request list skips the annotations and finishes directly.
			if (!requests.isEmpty())
			{
				WorkstepControllerResult annotations = addTypewriterAnnotations_v2(requests.get(0).mTextAnnotations, workstepId, webService, transactionInformation);
				if (annotations != null && annotations.mBaseResult != BaseResult.ok)
					return new GenericWorkstepControllerReturnTypeClass(annotations, WebServiceResult.WebService_Wrong_Result_Error);
			}
			return new GenericWorkstepControllerReturnTypeClass(
					WorkstepControllerResult.FromXmlString(webService.FinishWorkstep_v2(workstepId, transactionInformation)),
					WebServiceResult.FinishedWorkstep_v1);
		}
		catch (Exception e)
		{
			SIGNificantLog.d("AsyncMethods, finishWorkstep_v2 failed: " + e);
			return new GenericWorkstepControllerReturnTypeClass(resultOf(e), e);
		}
	}

	/**
	 * The hash of the workstep's document (DocumentHash: HashAlgorithm, Hash in base64, and
	 * Offset/Count of the hashed bytes when given) that a signature is bound to; null when it
	 * cannot be had.
	 */
	public static HashBinding retrieveDocumentHashForDocumentBinding_v2(String workstepId, WebService webService, String transactionInformation,
			int docRefNumber)
	{
		try
		{
			WorkstepControllerResult result = WorkstepControllerResult.FromXmlString(
					webService.RetrieveDocumentHashForDocumentBinding_v2(workstepId, transactionInformation, docRefNumber));
			// A non-ok answer, a missing okInfo or a missing DocumentHash all give null rather
			// than an error result.
			if (result.mBaseResult != BaseResult.ok || result.mOkInfo == null)
				return null;
			Element hash = result.mOkInfo.getChild("DocumentHash");
			if (hash == null)
				return null;
			// Offset and Count are optional and default to 0 when absent. A non-numeric value
			// throws NumberFormatException, which the catch turns into null.
			String offset = hash.getChildTextTrim("Offset");
			String count = hash.getChildTextTrim("Count");
			return HashBinding.fromHash(Base64.decode(hash.getChildTextTrim("Hash"), Base64.DEFAULT),
					DigestAlgorithms.fromString(hash.getChildTextTrim("HashAlgorithm")),
					offset == null ? 0 : Integer.parseInt(offset), count == null ? 0 : Integer.parseInt(count));
		}
		catch (Exception e)
		{
			SIGNificantLog.d("AsyncMethods, retrieveDocumentHashForDocumentBinding_v2 failed: " + e);
			return null;
		}
	}

	/** Sends one chunk (base64) of a document being uploaded for a new workstep. */
	public static GenericWebServiceAsyncTaskReturnType uploadDocumentChunkForAdhocWorkstepCreation(WebService webService, String fileId, long offset,
			byte[] chunk, String transactionInformation)
	{
		GenericWebServiceAsyncTaskReturnType result = new GenericWebServiceAsyncTaskReturnType();
		try
		{
			WorkstepControllerResult answer = WorkstepControllerResult.FromXmlString(
					webService.UploadDocumentChunk_v3(fileId, offset, Base64.encodeToString(chunk, Base64.NO_WRAP), transactionInformation));
			if (answer.mBaseResult == BaseResult.ok)
			{
				result.setResult(WebServiceResult.WebService_Success_Result);
			}
			else
			{
				// The exception is set only when the answer has error info, and it is built as
				// "id: message"; otherwise only the result code reports the failure.
				result.setResult(WebServiceResult.WebService_Wrong_Result_Error);
				if (answer.mErrorInfo != null)
					result.setException(new WebServiceWrongResultException(answer.mErrorInfo.mErrorID + ": " + answer.mErrorInfo.mErrorMessage));
			}
		}
		catch (Exception e)
		{
			SIGNificantLog.d("AsyncMethods, uploadDocumentChunkForAdhocWorkstepCreation failed: " + e);
			result.setResult(resultOf(e));
			result.setException(e);
		}
		return result;
	}

	/**
	 * Has the same shape as Call and is used by create for the workstep creation requests.
	 */
	private interface Create
	{
		String run() throws Exception;
	}

	/** Creates a workstep; its id is the WorkstepId of the answer's okInfo. */
	private static CreateWorkstepResult create(Create create, WebServiceResult success)
	{
		try
		{
			WorkstepControllerResult answer = WorkstepControllerResult.FromXmlString(create.run());
			CreateWorkstepResult result = new CreateWorkstepResult(answer);
			// The success result is set even when the answer is not ok. Only the workstep id
			// depends on an ok answer with okInfo, so a failed creation leaves it unset.
			result.setWebServiceResult(success);
			if (answer.mBaseResult == BaseResult.ok && answer.mOkInfo != null)
				result.setWorkstepId(answer.mOkInfo.getChildTextTrim("WorkstepId"));
			return result;
		}
		catch (Exception e)
		{
			SIGNificantLog.d("AsyncMethods, creating the workstep failed: " + e);
			CreateWorkstepResult result = new CreateWorkstepResult(resultOf(e));
			result.setException(e);
			return result;
		}
	}

	/**
	 * Keeps the list order: ids[i] is the id of documents.get(i), so an empty list gives an empty
	 * array.
	 */
	private static String[] documentIds(ArrayList<PDFDocument> documents)
	{
		String[] ids = new String[documents.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = documents.get(i).getDocId();
		return ids;
	}

	/** A workstep from a template's configuration for an uploaded document. */
	public static CreateWorkstepResult createWorkstepAdobe(final WebService webService, final PDFDocument document, final Element config,
			final String transactionInformation)
	{
		return create(new Create()
		{
			public String run() throws Exception
			{
				return webService.CreateWorkstepAdobe_v1(document.getDocId(), config, transactionInformation);
			}
		}, WebServiceResult.WorkstepAdobeCreated);
	}

	/** An ad-hoc workstep for an uploaded document. */
	public static CreateWorkstepResult createAdhocWorkstep(final WebService webService, final PDFDocument document, final Element config,
			final String transactionInformation)
	{
		return create(new Create()
		{
			public String run() throws Exception
			{
				return webService.CreateAdhocWorkstep_v2(document.getDocId(), config, transactionInformation);
			}
		}, WebServiceResult.AdhocWorkstepCreated);
	}

	public static CreateWorkstepResult createEnvelopeWorkstepAdobe(final WebService webService, final ArrayList<PDFDocument> documents,
			final Element config, final String transactionInformation)
	{
		return create(new Create()
		{
			public String run() throws Exception
			{
				// The envelope variant sends every document id in list order.
				return webService.CreateWorkstepAdobe_v2(documentIds(documents), config, transactionInformation);
			}
		}, WebServiceResult.WorkstepAdobeCreated);
	}

	public static CreateWorkstepResult createEnvelopeAdhocWorkstep(final WebService webService, final ArrayList<PDFDocument> documents,
			final Element config, final String transactionInformation)
	{
		return create(new Create()
		{
			public String run() throws Exception
			{
				return webService.CreateAdhocWorkstep_v3(documentIds(documents), config, transactionInformation);
			}
		}, WebServiceResult.AdhocWorkstepCreated);
	}

	/**
	 * Downloads one page image (the file with the bitmap reference's id) to the reference's file,
	 * or, when it has none yet, into the app's files, named so that the cleanup of page images
	 * keeps it while the workstep is kept (..._<page>_WorkstepId_<workstep id>.<format>), and
	 * marks the reference cached there.
	 */
	public static GenericWebServiceAsyncTaskReturnType RetrieveSinglePagePNG(ImageDownloadParameters parameters)
	{
		GenericWebServiceAsyncTaskReturnType result = new GenericWebServiceAsyncTaskReturnType();
		BitmapReference reference = parameters.getBitmapReference();
		try
		{
			WorkstepControllerResult answer = WorkstepControllerResult.FromXmlString(
					parameters.getWebService().GetFileWithId_v2(reference.getDocId(), parameters.getTransactioninfoXMLString()));
			// The answer must be ok and hold a file container; otherwise the result is
			// WebService_Wrong_Result_Error and no file is written.
			if (answer.mBaseResult != BaseResult.ok || answer.mOkInfo == null || answer.mOkInfo.getChild(FileContainer.XmlRootNode) == null)
			{
				result.setResult(WebServiceResult.WebService_Wrong_Result_Error);
				if (answer.mErrorInfo != null)
					result.setException(new WebServiceWrongResultException(answer.mErrorInfo.mErrorID + ": " + answer.mErrorInfo.mErrorMessage));
				return result;
			}
			FileContainer image = FileContainer.FromXmlElement(answer.mOkInfo.getChild(FileContainer.XmlRootNode));
			// A file path already in the reference is overwritten. Otherwise a name is built:
			// docRefNumber 1, page 3, workstep abc and format png give page1_3_WorkstepId_abc.png
			// in the app's files directory.
			File file = reference.getPath2File() != null ? new File(reference.getPath2File())
					: new File(AppContext.mContext.getFilesDir(), "page" + parameters.getDocRefNumber() + "_" + parameters.getPagenumber()
							+ "_WorkstepId_" + parameters.getWorkstepId() + "." + parameters.getUsedGfxFormat());
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(image.getSourceFileContent());
			}
			finally
			{
				// The stream is closed in finally so it is released even when the write fails.
				// That exception then reaches the catch below.
				out.close();
			}
			// The reference is updated only after a complete write. The thumbnail path is reset
			// and the reference is marked as cached to disk.
			reference.setPath2File(file.getAbsolutePath());
			reference.setPath2Thumbnail(null);
			reference.setCached2Disk(true);
			result.setResult(WebServiceResult.SinglePagePNG_v1);
		}
		catch (Exception e)
		{
			SIGNificantLog.d("AsyncMethods, RetrieveSinglePagePNG failed: " + e);
			result.setResult(resultOf(e));
			result.setException(e);
		}
		return result;
	}
}
