/*
 * Keeps the device's templates in the static Bundle sTemplatesList, keyed by template name. It
 * turns template definitions into either a download or a new workstep. Definitions come as a list,
 * from the SIGNificantControl XML, or from SDK calls, and each is routed by its useTemplate flag.
 * Downloads run as ConfigChangeAwareTemplateDownloadAsyncTask on the shared ThreadPool, and
 * removeTemplate finds and cancels them through the Template held in their parameters.
 * sSuppressTemplateToast is set only after SDK XML definitions have been processed, and is cleared
 * by processTemplatesFromIntent, onTemplateErrorConfirmed and onDestroy.
 */
package com.evberel.handler;

import android.os.Bundle;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.FormFieldDefinition;
import com.evberel.template.Template;
import com.evberel.template.TemplateDefinition;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;

import org.jdom2.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The templates: worksteps of a server kept on the device (workstep information, document and page
 * images) to create new worksteps from. sTemplatesList holds the templates by name.
 * A template definition (from an intent, the bulk loading XML, the SDK or the "save as template"
 * dialog) either downloads a template - GetWorkstepInformation_v2 is started here, the following
 * steps are run by ConfigChangeAwareAsyncTaskHandler.handleTemplateDownloadAsyncTaskResult, which
 * calls retrievePagePNG for the page images - or, with useTemplate, creates a workstep from one.
 */
public class TemplateHandler
{
	/**
	 * The root element must be named exactly SIGNificantControl, otherwise
	 * parseTemplateDefinitions returns no definitions. All children are looked up in the root's
	 * namespace.
	 */
	private static final String BULKLOAD_ROOT = "SIGNificantControl";
	private static final String BULKLOAD_ELEMENT = "Bulkloading";
	private static final String TEMPLATES_ELEMENT = "Templates";
	private static final String TEMPLATE_ELEMENT = "Template";
	private static final String FORM_FIELD_ELEMENT = "FormField";

	/**
	 * The values are Template parcelables. The field is public and may be null, which is why each
	 * method here checks it first.
	 */
	public static Bundle sTemplatesList = new Bundle();

	// templates downloaded for the SDK report through its callback instead of a toast
	private static boolean sSuppressTemplateToast = false;

	/**
	 * Reads the templates saved on the device. Templates whose download did not complete are
	 * removed.
	 */
	public static void createTemplatesListFromFileSystem()
	{
		if (sTemplatesList == null)
		{
			sTemplatesList = new Bundle();
		}
		File templatesDir = AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateDir();
		// listFiles returns null for a missing or unreadable directory. Nothing is then loaded,
		// and entries already in the list stay.
		File[] templateDirs = templatesDir != null ? templatesDir.listFiles() : null;
		if (templateDirs == null)
		{
			return;
		}
		for (File templateDir : templateDirs)
		{
			if (!templateDir.isDirectory())
			{
				continue;
			}
			File templateFile = new File(templateDir, Template.TEMPLATE_SERIALIZATION_FILENAME);
			// The directory's name is passed as the second argument when the encrypted file is
			// loaded.
			Object loaded = templateFile.exists() ? FileHandler.loadObjectFromEncryptedFile(templateFile, templateDir.getName()) : null;
			// A directory is deleted when its file is missing, the loaded object is not a
			// Template, or the template has no name or is not completely loaded. A directory left
			// behind by an unfinished download therefore does not survive this scan.
			if (loaded instanceof Template && ((Template) loaded).isCompletelyLoaded() && ((Template) loaded).getName() != null)
			{
				// If two directories hold templates of the same name, the one listed later
				// replaces the earlier entry.
				sTemplatesList.putParcelable(((Template) loaded).getName(), (Template) loaded);
			}
			else
			{
				SIGNificantLog.d("createTemplatesListFromFileSystem, incomplete template removed: " + templateDir.getName());
				AbsoluteFile.deleteRecursive(templateDir);
			}
		}
	}

	/**
	 * Template definitions given to the app (intent extra "com.evberel.template", dialogs).
	 */
	public static void processTemplatesFromIntent(ArrayList<TemplateDefinition> templateDefinitions)
	{
		if (templateDefinitions == null)
		{
			return;
		}
		// The flag is cleared on every call. processTemplateDefinitionXml sets it again only after
		// this loop has started its downloads.
		sSuppressTemplateToast = false;
		// The loop goes over Objects, so elements that are not TemplateDefinitions are skipped
		// rather than failing a cast.
		for (Object definition : templateDefinitions)
		{
			if (!(definition instanceof TemplateDefinition))
			{
				continue;
			}
			TemplateDefinition templateDefinition = (TemplateDefinition) definition;
			// With useTemplate set, a workstep is created at once from a stored template;
			// otherwise the template is downloaded.
			if (templateDefinition.getUseTemplate())
			{
				createWorkstepFromTemplate(templateDefinition);
			}
			else
			{
				downloadTemplate(templateDefinition);
			}
		}
	}

	/**
	 * Templates of the bulk loading XML: SIGNificantControl/Bulkloading (server, protocol, port,
	 * path) with Template elements (id = workstep id, name), directly or under Templates.
	 * Returns whether there was any.
	 */
	public static boolean getTemplatesFromBulkLoadXML(Element rootElement)
	{
		ArrayList<TemplateDefinition> definitions = parseTemplateDefinitions(rootElement);
		// The result is true as soon as any named Template element was found, even if its download
		// fails later.
		if (definitions.isEmpty())
		{
			return false;
		}
		processTemplatesFromIntent(definitions);
		return true;
	}

	/**
	 * SDK: template definitions as XML, in the layout of the bulk loading XML.
	 */
	public static void processTemplateDefinitionXml(String templateDefinitionXml)
	{
		ArrayList<TemplateDefinition> definitions = new ArrayList<TemplateDefinition>();
		try
		{
			// A parse failure is only logged. The list stays empty, and the invalid-template
			// dialog below is shown with an empty name.
			definitions = parseTemplateDefinitions(XmlHandling.LoadXmlFromFile(new java.io.StringReader(templateDefinitionXml)));
		}
		catch (Exception e)
		{
			SIGNificantLog.e("Significant", "processTemplateDefinitionXml: " + e.getLocalizedMessage(), e);
		}
		if (definitions.isEmpty())
		{
			Bundle extras = new Bundle();
			extras.putString(GenericSimpleDialog.TEMPLATE_INVALID_TEMPLATE_NAME, "");
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, extras);
			return;
		}
		processTemplatesFromIntent(definitions);
		sSuppressTemplateToast = true;
	}

	private static ArrayList<TemplateDefinition> parseTemplateDefinitions(Element rootElement)
	{
		ArrayList<TemplateDefinition> definitions = new ArrayList<TemplateDefinition>();
		// A wrong or missing root yields an empty list without any error.
		if (rootElement == null || !BULKLOAD_ROOT.equals(rootElement.getName()))
		{
			return definitions;
		}
		for (Element bulkloading : rootElement.getChildren(BULKLOAD_ELEMENT, rootElement.getNamespace()))
		{
			String server = bulkloading.getAttributeValue("server");
			// A Bulkloading element without a server is skipped together with all of its
			// templates.
			if (server == null || server.trim().length() == 0)
			{
				continue;
			}
			String protocol = bulkloading.getAttributeValue("protocol");
			if (protocol == null || protocol.trim().length() == 0)
			{
				protocol = "https";
			}
			// Port 0 means the URL carries no port (see downloadTemplate). A value such as "12a"
			// is logged and falls back to 0.
			int port = 0;
			try
			{
				String portValue = bulkloading.getAttributeValue("port");
				port = portValue != null && portValue.length() > 0 ? Integer.parseInt(portValue) : 0;
			}
			catch (NumberFormatException e)
			{
				SIGNificantLog.w("getTemplatesFromBulkLoadXML, invalid port " + bulkloading.getAttributeValue("port"));
			}
			String path = bulkloading.getAttributeValue("path");

			// The live child list is copied so that the templates under Templates can be appended.
			// Direct Template children come first, those under Templates after them.
			List<Element> templates = new ArrayList<Element>(bulkloading.getChildren(TEMPLATE_ELEMENT, rootElement.getNamespace()));
			Element templatesElement = bulkloading.getChild(TEMPLATES_ELEMENT, rootElement.getNamespace());
			if (templatesElement != null)
			{
				templates.addAll(templatesElement.getChildren(TEMPLATE_ELEMENT, rootElement.getNamespace()));
			}
			for (Element templateElement : templates)
			{
				String workstepId = templateElement.getAttributeValue("id");
				String name = templateElement.getAttributeValue("name");
				// Templates without a name are skipped. A missing id is not checked here;
				// downloadTemplate rejects it.
				if (name == null || name.trim().length() == 0)
				{
					continue;
				}
				TemplateDefinition definition = new TemplateDefinition(protocol, server, port, path, workstepId, name);
				String workstepName = templateElement.getAttributeValue("workstepName");
				// The mere presence of workstepName, even when empty, makes a use-template
				// definition. An empty name later falls back to the template's own name in
				// createWorkstepFromTemplate.
				if (workstepName != null)
				{
					definition.useTemplate(workstepName);
					ArrayList<FormFieldDefinition> values = new ArrayList<FormFieldDefinition>();
					for (Element field : templateElement.getChildren(FORM_FIELD_ELEMENT, rootElement.getNamespace()))
					{
						// A missing readOnly attribute parses as false. The field value is the
						// element's trimmed text.
						values.add(new FormFieldDefinition(field.getAttributeValue("key"), field.getTextTrim(),
								Boolean.parseBoolean(field.getAttributeValue("readOnly"))));
					}
					if (!values.isEmpty())
					{
						definition.addFormFieldValues(values);
					}
				}
				definitions.add(definition);
			}
		}
		return definitions;
	}

	/**
	 * Starts the download of a template: its workstep information first.
	 */
	private static void downloadTemplate(TemplateDefinition definition)
	{
		String name = definition.getTemplateName();
		// A blank name or a missing workstep id shows TEMPLATE_NULL, and nothing is started.
		if (name == null || name.trim().length() == 0 || definition.getWorkstepId() == null || definition.getWorkstepId().length() == 0)
		{
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_NULL);
			return;
		}

		// a template of the same name is replaced
		if (sTemplatesList != null && sTemplatesList.containsKey(name))
		{
			// This cancels the old template's tasks and deletes its directory before the new
			// directory is made below.
			removeTemplate(name);
		}

		String urlPre = definition.getProtocol() + "://" + definition.getServer()
				+ (definition.getPort() > 0 ? ":" + definition.getPort() : "")
				+ CheckString.addSlash2Path(definition.getPath()) + "/WorkstepController.";

		Template template = new Template();
		template.setName(name);
		template.setOriginalWorkstepId(definition.getWorkstepId());
		template.setUrlPre(urlPre);
		// The DPI comes from the graphics resolution preference. A non-numeric stored value makes
		// Float.valueOf throw, and nothing here catches it.
		template.setDPI(Float.valueOf(AppContext.mPreferences.getString(
				AppContext.mResources.getString(R.string.pref_key_gfx_resolution),
				AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));
		// The template directory exists before any task for it is queued.
		new File(template.getTemplateDirectory()).mkdirs();

		// The authentication goes into the shared AppMembers.sRequestHeaderProperties, which the
		// WebService on the next line receives, so this call has to come first.
		WebService.setAuthInRequestHeaderProperties(urlPre, template.getServerUsername(), template.getServerPassword(), null, false);
		WebService webService = new WebService(urlPre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

		ConfigChangeAwareTemplateDownloadAsyncTask task = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		task.mTaskID = name + "_GetWorkstepInformation_v2";
		task.mTransactionInformationXMLString = new TransactionInformation(template).toXMLString();
		TemplateDownloadParameters parameters = new TemplateDownloadParameters();
		parameters.setTemplate(template);
		parameters.setWebService(webService);
		parameters.setWebServiceToCall(WebServiceCall.GetWorkstepInformation_v2);
		task.mTemplateDownloadParameters = parameters;

		ThreadPool.sharedInstance().enqueue(task);
	}

	/**
	 * Requests the page images of the template that are not on the device yet, as many at once
	 * as the thread pool runs.
	 */
	public static void retrievePagePNG(Template template)
	{
		if (template == null)
		{
			return;
		}
		// The bitmap references and pageNumbers are paired by index.
		Vector<BitmapReference> bitmapReferences = template.getBitmapRefVector();
		ArrayList<SIGNificantDataPair<Integer, Integer>> pageNumbers = template.getPageNumbers();

		WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(), template.getServerPassword(), null, false);
		WebService webService = new WebService(template.getUrlPre(), AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

		int startedTasks = 0;
		// At most getMaxRunningTasks new tasks start per call. Cached pages and pages whose task
		// already exists are skipped without counting. Example: with a limit of 3, pages 0 and 1
		// cached and page 2 already queued, pages 3, 4 and 5 are started.
		for (int index = 0; index < bitmapReferences.size() && startedTasks < ThreadPool.sharedInstance().getMaxRunningTasks(); index++)
		{
			BitmapReference bitmapReference = bitmapReferences.get(index);
			if (bitmapReference.isCached2Disk())
			{
				continue;
			}
			String taskId = template.getName() + "_RetrievePagePNG_" + index;
			// The page index in the task id keeps the same page from being queued twice.
			if (ThreadPool.sharedInstance().taskExists(taskId))
			{
				continue;
			}
			// Without a page-number pair, document reference 1 and the bitmap index as page number
			// are used.
			int docRefNumber = 1;
			int pageNumber = index;
			if (pageNumbers != null && index < pageNumbers.size())
			{
				docRefNumber = pageNumbers.get(index).getKey();
				pageNumber = pageNumbers.get(index).getValue();
			}

			ImageDownloadParameters imageDownloadParameters = new ImageDownloadParameters();
			imageDownloadParameters.setWorkstepId(template.getOriginalWorkstepId());
			imageDownloadParameters.setWebService(webService);
			imageDownloadParameters.setTransactioninfoXMLString(new TransactionInformation(template).toXMLString());
			// The image format is the resource default, not a user preference, unlike the DPI in
			// downloadTemplate.
			imageDownloadParameters.setUsedGfxFormat(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
			imageDownloadParameters.setPDFDocument(template.getPDFDocument());
			imageDownloadParameters.setBitmapReference(bitmapReference);
			imageDownloadParameters.setPagenumber(pageNumber);
			imageDownloadParameters.setDocRefNumber(docRefNumber);

			ConfigChangeAwareTemplateDownloadAsyncTask task = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
			task.mTaskID = taskId;
			task.mTransactionInformationXMLString = imageDownloadParameters.getTransactioninfoXMLString();
			TemplateDownloadParameters parameters = new TemplateDownloadParameters();
			parameters.setTemplate(template);
			parameters.setWebService(webService);
			parameters.setImageDownloadParameters(imageDownloadParameters);
			parameters.setWebServiceToCall(WebServiceCall.RetrievePagePNG);
			task.mTemplateDownloadParameters = parameters;

			ThreadPool.sharedInstance().enqueue(task);
			startedTasks++;
		}

		// the template is listed (and saved) while its pages come in
		if (sTemplatesList != null && template.getName() != null)
		{
			// The entry is stored even when no task started, and it replaces any template of the
			// same name.
			sTemplatesList.putParcelable(template.getName(), template);
		}
	}

	public static boolean isTemplateToastSuppressed()
	{
		return sSuppressTemplateToast;
	}

	/**
	 * A step of the download failed: the template is dropped and the error is shown (dialog 73),
	 * unless the SDK handles it.
	 */
	public static void handleTemplateDownloadError(Template template, WebServiceResult result, String errorMessage)
	{
		if (template == null)
		{
			return;
		}
		String name = template.getName();
		// The template leaves the list and the device before the SDK or the user is told.
		removeTemplate(name);

		// The SDK is told of a GetTemplate failure whatever step failed. If it reports that it
		// handled the error, no dialog is shown.
		if (SdkManager.sharedInstance().onWebServiceResultError(result, WebServiceCall.GetTemplate, null, template.getOriginalWorkstepId()))
		{
			return;
		}
		Bundle args = new Bundle();
		args.putString("template_", name);
		// The error message is preferred; without one, the result's string is used, and without
		// either, null.
		args.putString(Template.TEMPLATE_ADDITIONAL_ERROR_INFORMATION, errorMessage != null ? errorMessage : (result != null ? result.toString() : null));
		// Without a current activity the error is shown nowhere, but the template has already been
		// removed.
		if (AppContext.mCurrentActivity != null)
		{
			AppContext.mCurrentActivity.removeDialog(55);
			DialogHandler.getInstance().mProgressDialog = null;
			AppContext.mCurrentActivity.showDialog(73, args);
		}
	}

	/**
	 * OK of a template error dialog: the list shows the templates left.
	 */
	public static void onTemplateErrorConfirmed()
	{
		sSuppressTemplateToast = false;
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
	}

	/**
	 * Drops the template from the list and from the device.
	 */
	public static void deleteTemplate(String templateName)
	{
		if (templateName == null)
		{
			return;
		}
		// The template is looked up before its entry is removed so that its directory can still be
		// found. For a name not in the list nothing is deleted from storage, but the drawer is
		// still refreshed.
		Template template = sTemplatesList != null ? (Template) sTemplatesList.getParcelable(templateName) : null;
		if (sTemplatesList != null)
		{
			sTemplatesList.remove(templateName);
		}
		if (template != null && template.getTemplateDirectory() != null)
		{
			AbsoluteFile.deleteRecursive(new File(template.getTemplateDirectory()));
		}
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
	}

	/**
	 * Removes a template the user (or the SDK) chose: its running downloads are stopped.
	 */
	public static void removeTemplate(String templateName)
	{
		if (templateName == null)
		{
			return;
		}
		// The running and queued tasks are copied into a new list first, so removing tasks from
		// the pool during the loop does not change the collection being iterated.
		ArrayList<ConfigChangeAwareAsyncTask> tasks = new ArrayList<ConfigChangeAwareAsyncTask>(ThreadPool.sharedInstance().getTasksRunning().values());
		tasks.addAll(ThreadPool.sharedInstance().getTasksQueued());
		for (ConfigChangeAwareAsyncTask task : tasks)
		{
			if (task instanceof ConfigChangeAwareTemplateDownloadAsyncTask)
			{
				TemplateDownloadParameters parameters = ((ConfigChangeAwareTemplateDownloadAsyncTask) task).mTemplateDownloadParameters;
				if (parameters != null && parameters.getTemplate() != null && templateName.equals(parameters.getTemplate().getName()))
				{
					// The matching is done on the task's own Template, so a download whose
					// template is not listed yet is cancelled too, and its directory deleted.
					task.cancel(true);
					ThreadPool.sharedInstance().remove(task.mTaskID);
					if (parameters.getTemplate().getTemplateDirectory() != null)
					{
						AbsoluteFile.deleteRecursive(new File(parameters.getTemplate().getTemplateDirectory()));
					}
				}
			}
		}
		deleteTemplate(templateName);
	}

	public static void removeAllTemplates()
	{
		if (sTemplatesList == null)
		{
			return;
		}
		// The keys are copied because removeTemplate deletes entries from the Bundle during the
		// loop.
		for (String templateName : new ArrayList<String>(sTemplatesList.keySet()))
		{
			removeTemplate(templateName);
		}
	}

	/**
	 * SDK: a workstep from the template, named workstepName; createArgumentBundle holds form field
	 * values (field key -> value).
	 */
	public static void createTemplateBasedWorkstep(String templateName, String workstepName, Bundle createArgumentBundle)
	{
		TemplateDefinition definition = TemplateDefinition.useTemplate(templateName, workstepName);
		if (createArgumentBundle != null && !createArgumentBundle.isEmpty())
		{
			ArrayList<FormFieldDefinition> values = new ArrayList<FormFieldDefinition>();
			for (String key : createArgumentBundle.keySet())
			{
				// Each value is turned into a string with toString, and every such field is set
				// not read-only.
				Object value = createArgumentBundle.get(key);
				if (value != null)
				{
					values.add(new FormFieldDefinition(key, value.toString(), false));
				}
			}
			definition.addFormFieldValues(values);
		}
		createWorkstepFromTemplate(definition);
	}

	/**
	 * Creates a workstep from a downloaded template: a new workstep on a copy of the template's
	 * document (its signature fields are taken from the document).
	 */
	public static void createWorkstepFromTemplate(TemplateDefinition definition)
	{
		if (definition == null || definition.getTemplateName() == null)
		{
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_NULL);
			return;
		}
		Template template = sTemplatesList != null ? (Template) sTemplatesList.getParcelable(definition.getTemplateName()) : null;
		// A listed template that is not completely loaded is reported as not found.
		if (template == null || !template.isCompletelyLoaded() || template.getPDFDocuments() == null || template.getPDFDocuments().isEmpty())
		{
			Bundle extras = new Bundle();
			extras.putString(GenericSimpleDialog.TEMPLATE_NOT_FOUND_TEMPLATE_NAME, definition.getTemplateName());
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_NOT_FOUND, extras);
			return;
		}

		// Only the template's first document is copied into the new workstep.
		PDFDocument templateDocument = template.getPDFDocuments().get(0);
		String workstepName = definition.getWorkstepName();
		if (workstepName == null || workstepName.trim().length() == 0)
		{
			workstepName = template.getName();
		}
		File source = new File(templateDocument.getFilewithAbsolutePath());
		// Each call gets a new directory named from the current time in milliseconds, so the
		// template's own file is never changed.
		File targetDir = AbsoluteFile.getAbsoluteInternalAppDirPath2File("templates", Template.TEMPLATE_ID_PREFIX + System.currentTimeMillis());
		targetDir.mkdirs();
		// Every character other than letters, digits, dot, underscore, space or hyphen becomes
		// "_": "Offer 1/2" gives "Offer 1_2.pdf".
		File target = new File(targetDir, workstepName.replaceAll("[^A-Za-z0-9._ -]", "_") + ".pdf");
		try
		{
			FileHandler.copy(source, target, false);
		}
		catch (Exception e)
		{
			SIGNificantLog.e("Significant", "createWorkstepFromTemplate: " + e.getLocalizedMessage(), e);
			Bundle extras = new Bundle();
			extras.putString(GenericSimpleDialog.TEMPLATE_INVALID_TEMPLATE_NAME, template.getName());
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, extras);
			return;
		}

		Bundle params = new Bundle();
		if (definition.getFormFieldValues() != null && !definition.getFormFieldValues().isEmpty())
		{
			// The form field values are passed under "formFieldValues" only when there are some.
			params.putBundle("formFieldValues", definition.getFormFieldValues());
		}
		WorkstepDocumentHandler.standaloneCreateWorkstep(null, target.getAbsolutePath(), templateDocument.mDocumentPassword, params, true);
	}

	/**
	 * Templates by name, each with the id of the workstep it was made from (SDK).
	 */
	public static HashMap<String, String> getTemplateListAsHashMap()
	{
		HashMap<String, String> templates = new HashMap<String, String>();
		if (sTemplatesList != null)
		{
			for (String name : sTemplatesList.keySet())
			{
				Template template = sTemplatesList.getParcelable(name);
				// A name whose entry is not a Template maps to a null id.
				templates.put(name, template != null ? template.getOriginalWorkstepId() : null);
			}
		}
		return templates;
	}

	public static void onDestroy()
	{
		sSuppressTemplateToast = false;
	}
}
