// Stand-in for the document-signing SOAP server (WorkstepController, "<server>/WorkstepController.Process.asmx"):
// answers every operation the client calls from what was sent and what the Store holds, in the
// workstepControllerResult shape (baseResult ok + okInfo, or failed + errorInfo) the client parses.
package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

final class WorkstepController
{
	static final String ERR_UNKNOWN_WORKSTEP = "ERR0001";
	static final String ERR_UNKNOWN_FILE = "ERR0002";
	static final String ERR_BAD_INPUT = "ERR0003";
	static final String ERR_WORKSTEP_CLOSED = "ERR0004";
	static final String ERR_NOTHING_TO_UNDO = "ERR0005";
	static final String ERR_BAD_PASSWORD = "ERR0006";
	static final String ERR_BAD_TRANSACTION_CODE = "ERR0007";
	static final String ERR_UNKNOWN_SIGNING_USER = "ERR0008";
	static final String ERR_NOT_LICENSED = "ERR0016";

	private final Store store;

	/** The workstepControllerResult of a refused call: the client's BaseResult names it "failed". */
	private static String failed(String errorId, String message)
	{
		return "<workstepControllerResult>" + Xml.el("baseResult", "failed") + "<errorInfo>" + Xml.el("error", errorId)
				+ Xml.el("errorMsg", message) + "</errorInfo></workstepControllerResult>";
	}

	WorkstepController(Store store)
	{
		this.store = store;
	}

	/** The result string of the operation, or null when the operation is no WorkstepController one. */
	String handle(Soap soap)
	{
		String op = soap.operation;
		try
		{
			switch (op)
			{
			case "GetWorkstepInformation_v2":
				return Xml.ok(workstep(soap).toXml());
			case "GetClientLicenseInformation_v1":
				// a licence is never granted
				return Xml.ok("<LicenseInformation>" + Xml.el("IsLicensed", "0") + Xml.el("IsDemoLicense", "0") + "</LicenseInformation>");
			case "GetLicenseDetailsForUser_v1":
			case "UpdateLicenseActiveState_v1":
				return failed(ERR_NOT_LICENSED, "No licence is available.");
			case "GetOriginalWorkstepConfiguration_v1":
				return Xml.ok(store.configuration(workstep(soap).id));
			case "GetWorkstepDocumentImages_v2":
				return documentImages(soap);
			case "GetFileWithId_v2":
				return fileWithId(soap);
			case "GetFileWithIdChunk_v2":
			case "GetFileWithIdChunk_v3":
			case "GetFileWithIdChunk_v3_4Send":
				return fileChunk(soap);
			case "GetFileInformation_v2":
				return Xml.ok(fileInformation(file(soap.param("fileId"))));
			case "GetDocumentContentInformation_v3":
				return Xml.ok(fileInformation(documentFile(workstep(soap), false)));
			case "GetDocumentContent_v3":
			case "GetDocumentContent_v3_4Send":
				return Xml.ok(fileContainer(documentFile(workstep(soap), false)));
			case "GetFlattenedDocumentInformation_v3":
				return Xml.ok(fileInformation(documentFile(workstep(soap), true)));
			case "GetFlattenedDocumentContent_v3":
				return Xml.ok(fileContainer(documentFile(workstep(soap), true)));
			case "SignWorkstepDocument_v2":
				return sign(soap);
			case "AddTypewriterAnnotations_v2":
				return typewriter(soap);
			case "AddFreeHandAnnotations_v2":
				return freeHand(soap);
			case "AddPictureAnnotation_v1":
				return picture(soap);
			case "AddAttachmentToWorkstepDocument_v2":
			case "AddAttachmentToWorkstepDocument_v3":
			case "AddAttachmentToWorkstepDocument_v4":
				return attach(soap);
			case "AppendDocumentToWorkstepDocument_v2":
			case "AppendDocumentToWorkstepDocument_v3":
				return appendDocument(soap);
			case "RotateWorkstepDocumentPages_v1":
				return rotate(soap);
			case "FillFormsGroup_v2":
				return fillForms(soap);
			case "ConfirmReading_v2":
				return confirmReading(soap);
			case "AcceptWorkstepAgreement_v1":
			case "DeclineWorkstepAgreement_v1":
				return agreement(soap, op.startsWith("Accept"));
			case "FinishWorkstep_v2":
				return finish(soap);
			case "RejectWorkstep_v2":
				return reject(soap);
			case "UndoLastAction_v2":
				return undo(soap);
			case "RetrieveWorkstepModifications_v2":
				return Xml.ok("<Modifications>" + workstep(soap).modificationsXml() + "</Modifications>");
			case "RetrieveDocumentHashForDocumentBinding_v2":
				return documentHash(soap);
			case "IsPasswordRequired_v2":
				return Xml.ok(Xml.el("IsPasswordRequired", Pdf.needsPassword(file(soap.param("fileId")).content()) ? "1" : "0"));
			case "SetPassword_v2":
				return setPassword(soap);
			case "StartDocumentUpload_v2":
				return startUpload(soap);
			case "UploadDocumentChunk_v3":
				return uploadChunk(soap);
			case "UploadDocument_v2":
				return upload(soap);
			case "CreateAdhocWorkstep_v2":
			case "CreateWorkstepAdobe_v1":
				return create(soap, single(soap.param("documentId")), configuration(soap));
			case "CreateAdhocWorkstep_v3":
			case "CreateWorkstepAdobe_v2":
				return create(soap, soap.paramStrings("documentIds"), configuration(soap));
			case "GetServerInformation_v1":
				return serverInformation();
			case "RequestInformationForSendTransactionCode_v1":
				return requestTransactionCodeInformation(soap);
			case "SendTransactionCode_v2":
				return sendTransactionCode(soap);
			case "CancelTransactionCode_v1":
				return cancelTransactionCode(soap);
			default:
				return null;
			}
		}
		catch (Refusal refusal)
		{
			return failed(refusal.errorId, refusal.getMessage());
		}
		catch (IOException e)
		{
			return failed(ERR_BAD_INPUT, "The document could not be processed: " + e.getMessage());
		}
	}

	/** An error result the caller gets instead of okInfo. */
	static final class Refusal extends Exception
	{
		private static final long serialVersionUID = 1L;
		final String errorId;

		Refusal(String errorId, String message)
		{
			super(message);
			this.errorId = errorId;
		}
	}

	private Workstep workstep(Soap soap) throws Refusal
	{
		String id = soap.param("workstepId");
		Workstep workstep = id == null ? null : store.workstep(id.trim());
		if (workstep == null)
		{
			throw new Refusal(ERR_UNKNOWN_WORKSTEP, "The workstep '" + id + "' does not exist.");
		}
		return workstep;
	}

	private Workstep openWorkstep(Soap soap) throws Refusal
	{
		Workstep workstep = workstep(soap);
		if (workstep.isClosed())
		{
			throw new Refusal(ERR_WORKSTEP_CLOSED, "The workstep is already " + (workstep.finished ? "finished." : "rejected."));
		}
		return workstep;
	}

	private Store.StoredFile file(String fileId) throws Refusal
	{
		Store.StoredFile file = fileId == null ? null : store.file(fileId.trim());
		if (file == null)
		{
			throw new Refusal(ERR_UNKNOWN_FILE, "The file '" + fileId + "' does not exist.");
		}
		return file;
	}

	private static Workstep.Transaction transaction(Soap soap)
	{
		return Workstep.Transaction.from(soap.param("transactionInformation"));
	}

	private static int intValue(String text, int fallback)
	{
		try
		{
			return text == null ? fallback : (int) Math.round(Double.parseDouble(text.trim()));
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	private static float floatValue(String text, float fallback)
	{
		try
		{
			return text == null ? fallback : Float.parseFloat(text.trim().replace(',', '.'));
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	private static byte[] base64(String text) throws Refusal
	{
		try
		{
			return Base64.getMimeDecoder().decode(text == null ? "" : text.trim());
		}
		catch (IllegalArgumentException e)
		{
			throw new Refusal(ERR_BAD_INPUT, "The content is no base64 data.");
		}
	}

	private static List<String> single(String value)
	{
		List<String> list = new ArrayList<String>();
		if (value != null)
		{
			list.add(value);
		}
		return list;
	}

	private static Element configuration(Soap soap)
	{
		String text = soap.param("createAdhocWorkstepConfiguration");
		if (text == null)
		{
			text = soap.param("workstepConfiguration");
		}
		return Xml.parse(text);
	}

	// ---------------------------------------------------------------- files and images

	private String documentImages(Soap soap) throws Refusal, IOException
	{
		Workstep workstep = workstep(soap);
		Element config = Xml.parse(soap.param("pdf2ImageConfig"));
		int dpi = intValue(Xml.text(config, "dpi"), 72);
		if (dpi <= 0 || dpi > 600)
		{
			throw new Refusal(ERR_BAD_INPUT, "The dpi value " + dpi + " is not supported.");
		}
		String format = Xml.text(config, "imageFormat");
		String extension = Pdf.isJpeg(format) ? "jpg" : "png";
		List<Integer> pages = new ArrayList<Integer>();
		Element pagesElement = Xml.find(config, "Pages");
		if (pagesElement != null)
		{
			for (Element page : Xml.findAll(pagesElement, "Page"))
			{
				int number = intValue(Xml.value(page, "Number"), -1);
				if (number < 1 || number > workstep.pageCount())
				{
					throw new Refusal(ERR_BAD_INPUT, "The page " + number + " does not exist.");
				}
				pages.add(number);
			}
		}
		if (pages.isEmpty())
		{
			for (int number = 1; number <= workstep.pageCount(); number++)
			{
				pages.add(number);
			}
		}
		StringBuilder sb = new StringBuilder("<documentPages>");
		for (int number : pages)
		{
			String fileId = workstep.id + "_r" + workstep.revision + "_p" + number + "_" + dpi + "." + extension;
			if (store.file(fileId) == null)
			{
				store.putFile(fileId, "page_" + number + "." + extension, Pdf.render(workstep.pdf(), number - 1, dpi, extension));
			}
			sb.append("<page number=\"").append(number).append("\" DocRefNumber=\"1\">").append(Xml.escape(fileId)).append("</page>");
		}
		return Xml.ok(sb.append("</documentPages>").toString());
	}

	private String fileWithId(Soap soap) throws Refusal
	{
		return Xml.ok(fileContainer(file(soap.param("fileId"))));
	}

	private String fileChunk(Soap soap) throws Refusal
	{
		Store.StoredFile file = file(soap.param("fileId"));
		byte[] content = file.content();
		long start = intValue(soap.param("startIdx"), -1);
		long length = intValue(soap.param("length"), -1);
		if (start < 0 || length < 0 || start > content.length)
		{
			throw new Refusal(ERR_BAD_INPUT, "The chunk " + start + "+" + length + " lies outside the file of " + content.length + " bytes.");
		}
		int end = (int) Math.min(content.length, start + length);
		byte[] chunk = java.util.Arrays.copyOfRange(content, (int) start, end);
		return Xml.ok("<FileChunkContainer>" + Xml.el("DocumentId", file.id) + Xml.el("SourceFileName", file.name)
				+ Xml.el("ChunkStartIndex", start) + Xml.el("ChunkLength", chunk.length) + Xml.el("FileSize", content.length)
				+ Xml.el("SourceFileContent", Base64.getEncoder().encodeToString(chunk)) + "</FileChunkContainer>");
	}

	private static String fileInformation(Store.StoredFile file)
	{
		return "<FileInformation>" + Xml.el("DocumentId", file.id) + Xml.el("SourceFileName", file.name) + Xml.el("FileSize", file.content().length)
				+ "</FileInformation>";
	}

	private static String fileContainer(Store.StoredFile file)
	{
		return "<FileContainer>" + Xml.el("DocumentId", file.id) + Xml.el("SourceFileName", file.name)
				+ Xml.el("SourceFileContent", Base64.getEncoder().encodeToString(file.content())) + "</FileContainer>";
	}

	/** The workstep's current PDF as a downloadable file. */
	private Store.StoredFile documentFile(Workstep workstep, boolean flattened) throws IOException
	{
		String fileId = workstep.id + "_r" + workstep.revision + (flattened ? "_flattened.pdf" : ".pdf");
		Store.StoredFile file = store.file(fileId);
		if (file == null)
		{
			file = store.putFile(fileId, workstep.documentName, flattened ? Pdf.flatten(workstep.pdf()) : workstep.pdf());
		}
		return file;
	}

	// ---------------------------------------------------------------- actions

	/** Records a change; pdfBefore is the document before it (null when the PDF stayed). */
	private static Workstep.Change record(Workstep workstep, Soap soap, String type, String referenceId, byte[] pdfBefore, int appendingStartPage)
	{
		Workstep.Change change = new Workstep.Change(type, transaction(soap), referenceId == null ? "" : referenceId, appendingStartPage);
		change.pdfBefore = pdfBefore;
		workstep.changes.add(change);
		return change;
	}

	private static String info(Workstep workstep)
	{
		return Xml.ok(workstep.toXml());
	}

	private String sign(Soap soap) throws Refusal, IOException
	{
		Workstep workstep = openWorkstep(soap);
		Element config = Xml.parse(soap.param("signatureConfig"));
		if (config == null)
		{
			throw new Refusal(ERR_BAD_INPUT, "The signature configuration is missing or no XML.");
		}
		// the field is named by a child whose text is the id of a signature task
		Workstep.Task task = null;
		for (Element child : Soap.children(config))
		{
			Workstep.Task candidate = workstep.task(child.getTextContent().trim());
			if (candidate != null && candidate.type.equals("SignField"))
			{
				task = candidate;
			}
		}
		Element position = Xml.find(config, "sigFieldPosition");
		int page;
		float x;
		float y;
		float width;
		float height;
		if (task != null)
		{
			if (task.completed)
			{
				throw new Refusal(ERR_BAD_INPUT, "The field '" + task.id + "' is already signed.");
			}
			page = task.page;
			x = task.x;
			y = task.y;
			width = task.width;
			height = task.height;
		}
		else if (position != null)
		{
			// an ad-hoc signature at a position the client chose
			page = intValue(Xml.text(position, "positionPage"), -1);
			if (page < 1 || page > workstep.pageCount())
			{
				throw new Refusal(ERR_BAD_INPUT, "The page " + page + " does not exist.");
			}
			x = floatValue(Xml.text(position, "positionX"), 0);
			y = floatValue(Xml.text(position, "positionY"), 0);
			width = floatValue(Xml.text(position, "width"), 150);
			height = floatValue(Xml.text(position, "height"), 50);
			if ("Upper_Left".equalsIgnoreCase(Xml.text(position, "positionReferenceCorner")))
			{
				y = workstep.pageSizes.get(page - 1).height - y - height;
			}
			task = new Workstep.Task("adhoc_sig_" + (workstep.tasks.size() + 1), "SignField", page, x, y, width, height, false, "Signature");
			workstep.tasks.add(task);
		}
		else
		{
			throw new Refusal(ERR_BAD_INPUT, "The signature names no field and no position.");
		}
		useTransactionCode(workstep, config, task);
		byte[] before = workstep.pdf();
		byte[] image = imageOrNull(Xml.text(config, "signatureImage"));
		String signer = Xml.text(config, "displayNameValue");
		if (image != null)
		{
			workstep.setPdf(Pdf.drawImage(before, page - 1, x, y, width, height, image));
		}
		else
		{
			workstep.setPdf(Pdf.drawText(before, page - 1, x, y, width, height, "Signed" + (signer == null || signer.isEmpty() ? "" : " by " + signer)));
		}
		task.completed = true;
		record(workstep, soap, "Signature", task.id, before, 0).completedTaskId = task.id;
		return info(workstep);
	}

	/** The bytes of a base64 picture ImageIO can read, or null. */
	private static byte[] imageOrNull(String base64)
	{
		if (base64 == null || base64.isEmpty())
		{
			return null;
		}
		try
		{
			byte[] bytes = Base64.getMimeDecoder().decode(base64);
			return ImageIO.read(new java.io.ByteArrayInputStream(bytes)) != null ? bytes : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private String typewriter(Soap soap) throws Refusal, IOException
	{
		Workstep workstep = openWorkstep(soap);
		Element config = Xml.parse(soap.param("annotationConfig"));
		if (config == null)
		{
			throw new Refusal(ERR_BAD_INPUT, "The annotation configuration is missing or no XML.");
		}
		byte[] before = workstep.pdf();
		byte[] pdf = before;
		// every element holding a text, a position and a page is one annotation
		for (Element element : allElements(config))
		{
			pdf = drawTexts(workstep, element, pdf);
		}
		if (pdf == before)
		{
			throw new Refusal(ERR_BAD_INPUT, "The annotation configuration holds no text with a position.");
		}
		workstep.setPdf(pdf);
		record(workstep, soap, "TypewriterAnnotation", "", before, 0);
		return info(workstep);
	}

	private static List<Element> allElements(Element root)
	{
		List<Element> list = new ArrayList<Element>();
		list.add(root);
		for (int i = 0; i < list.size(); i++)
		{
			list.addAll(Soap.children(list.get(i)));
		}
		return list;
	}

	private static byte[] drawTexts(Workstep workstep, Element element, byte[] pdf) throws IOException
	{
		String text = Xml.value(element, "text");
		if (text == null)
		{
			text = Xml.value(element, "value");
		}
		String pageText = Xml.value(element, "positionPage");
		if (pageText == null)
		{
			pageText = Xml.value(element, "pageNumber");
		}
		Element position = Soap.child(element, "positionX") != null || element.hasAttribute("positionX") ? element : null;
		if (text == null || pageText == null || position == null)
		{
			return pdf;
		}
		int page = intValue(pageText, -1);
		if (page < 1 || page > workstep.pageCount())
		{
			return pdf;
		}
		float x = floatValue(Xml.value(position, "positionX"), 0);
		float y = floatValue(Xml.value(position, "positionY"), 0);
		return Pdf.drawText(pdf, page - 1, x, y, 0, 0, text);
	}

	private String freeHand(Soap soap) throws Refusal, IOException
	{
		Workstep workstep = openWorkstep(soap);
		Element config = Xml.parse(soap.param("annotationConfig"));
		List<Element> annotations = Xml.findAll(config, "freeHandAnnotation");
		if (annotations.isEmpty())
		{
			throw new Refusal(ERR_BAD_INPUT, "The configuration holds no freeHandAnnotation.");
		}
		byte[] before = workstep.pdf();
		byte[] pdf = before;
		for (Element annotation : annotations)
		{
			int page = intValue(Xml.text(annotation, "pageNumber"), -1);
			if (page < 1 || page > workstep.pageCount())
			{
				throw new Refusal(ERR_BAD_INPUT, "The page " + page + " does not exist.");
			}
			List<float[]> strokes = new ArrayList<float[]>();
			for (Element stroke : Soap.children(annotation))
			{
				List<Float> points = new ArrayList<Float>();
				collectPoints(stroke, points);
				if (points.size() >= 4)
				{
					float[] array = new float[points.size()];
					for (int i = 0; i < array.length; i++)
					{
						array[i] = points.get(i);
					}
					strokes.add(array);
				}
			}
			pdf = Pdf.drawStrokes(pdf, page - 1, strokes, floatValue(Xml.text(annotation, "penWidth"), 1));
		}
		workstep.setPdf(pdf);
		record(workstep, soap, "FreeHandAnnotation", "", before, 0);
		return info(workstep);
	}

	/** The first value of this name below root (root included), given as attribute or as child element. */
	private static String anyValue(Element root, String name)
	{
		for (Element element : allElements(root))
		{
			String value = Xml.value(element, name);
			if (value != null)
			{
				return value;
			}
		}
		return null;
	}

	/** Points are elements with an x and a y value (attributes or children, any case). */
	private static void collectPoints(Element element, List<Float> points)
	{
		String x = Xml.value(element, "x") != null ? Xml.value(element, "x") : Xml.value(element, "X");
		String y = Xml.value(element, "y") != null ? Xml.value(element, "y") : Xml.value(element, "Y");
		if (x != null && y != null)
		{
			points.add(floatValue(x, 0));
			points.add(floatValue(y, 0));
			return;
		}
		for (Element child : Soap.children(element))
		{
			collectPoints(child, points);
		}
	}

	private String picture(Soap soap) throws Refusal, IOException
	{
		Workstep workstep = openWorkstep(soap);
		Element config = Xml.parse(soap.param("annotationConfig"));
		byte[] image = base64(soap.param("annotationContent"));
		if (imageOrNull(Base64.getEncoder().encodeToString(image)) == null)
		{
			throw new Refusal(ERR_BAD_INPUT, "The picture is no readable image.");
		}
		if (config == null)
		{
			throw new Refusal(ERR_BAD_INPUT, "The annotation configuration is missing or no XML.");
		}
		// values come as elements or as attributes (pageNumber on the root, positionX.. on Position)
		String positionPage = anyValue(config, "positionPage");
		int page = intValue(positionPage != null ? positionPage : anyValue(config, "pageNumber"), -1);
		if (page < 1 || page > workstep.pageCount())
		{
			throw new Refusal(ERR_BAD_INPUT, "The page " + page + " does not exist.");
		}
		float x = floatValue(anyValue(config, "positionX"), 0);
		float y = floatValue(anyValue(config, "positionY"), 0);
		float width = floatValue(anyValue(config, "width"), 100);
		float height = floatValue(anyValue(config, "height"), 100);
		byte[] before = workstep.pdf();
		workstep.setPdf(Pdf.drawImage(before, page - 1, x, y, width, height, image));
		String taskId = config == null ? null : Xml.value(config, "id");
		Workstep.Task task = taskId == null ? null : workstep.task(taskId);
		Workstep.Change change = record(workstep, soap, "PictureAnnotation", taskId, before, 0);
		if (task != null)
		{
			task.completed = true;
			change.completedTaskId = task.id;
		}
		return info(workstep);
	}

	private String attach(Soap soap) throws Refusal, IOException
	{
		Workstep workstep = openWorkstep(soap);
		byte[] content = base64(soap.param("attachmentContent"));
		String name = soap.param("attachmentName");
		String attachmentId = soap.param("attachmentId");
		Element config = Xml.parse(soap.param("addAttachmentConfiguration"));
		if (config != null)
		{
			name = name != null ? name : firstOf(config, "attachmentName", "AttachmentName", "name", "Name", "fileName", "FileName");
			attachmentId = attachmentId != null ? attachmentId : firstOf(config, "attachmentId", "AttachmentId", "id", "Id");
		}
		if (content.length == 0 || name == null || name.trim().isEmpty())
		{
			throw new Refusal(ERR_BAD_INPUT, "An attachment needs a name and content.");
		}
		if (attachmentId == null || attachmentId.trim().isEmpty())
		{
			attachmentId = "attachment_" + (workstep.attachments.size() + 1);
		}
		byte[] before = workstep.pdf();
		workstep.setPdf(Pdf.attach(before, name, content));
		Workstep.Attachment attachment = new Workstep.Attachment(attachmentId, name, content);
		workstep.attachments.add(attachment);
		Workstep.Change change = record(workstep, soap, "Attachment", attachmentId, before, 0);
		change.attachment = attachment;
		completeTask(workstep, change, attachmentId);
		return info(workstep);
	}

	private static String firstOf(Element config, String... names)
	{
		for (String name : names)
		{
			String value = Xml.text(config, name);
			if (value != null && !value.isEmpty())
			{
				return value;
			}
		}
		return null;
	}

	private static void completeTask(Workstep workstep, Workstep.Change change, String taskId)
	{
		Workstep.Task task = taskId == null ? null : workstep.task(taskId);
		if (task != null && !task.completed)
		{
			task.completed = true;
			change.completedTaskId = task.id;
		}
	}

	private String appendDocument(Soap soap) throws Refusal, IOException
	{
		Workstep workstep = openWorkstep(soap);
		byte[] content = base64(soap.param("attachmentContent"));
		byte[] before = workstep.pdf();
		int startPage = workstep.pageCount() + 1;
		byte[] joined;
		try
		{
			joined = Pdf.append(before, content);
		}
		catch (IOException e)
		{
			throw new Refusal(ERR_BAD_INPUT, "The appended document is no PDF.");
		}
		workstep.setPdf(joined);
		Workstep.Change change = record(workstep, soap, "AppendDocument", soap.param("attachmentId"), before, startPage);
		completeTask(workstep, change, soap.param("attachmentId"));
		return info(workstep);
	}

	private String rotate(Soap soap) throws Refusal, IOException
	{
		Workstep workstep = openWorkstep(soap);
		Element config = null;
		for (Element child : Soap.children(soap.request))
		{
			if (!Xml.name(child).equals("workstepId") && !Xml.name(child).equals("transactionInformation"))
			{
				config = Xml.parse(child.getTextContent());
				if (config == null)
				{
					config = child;
				}
			}
		}
		Map<Integer, Integer> rotations = new LinkedHashMap<Integer, Integer>();
		if (config != null)
		{
			collectRotations(config, rotations);
		}
		if (rotations.isEmpty())
		{
			throw new Refusal(ERR_BAD_INPUT, "The rotation configuration names no page.");
		}
		for (int page : rotations.keySet())
		{
			if (page < 0 || page >= workstep.pageCount())
			{
				throw new Refusal(ERR_BAD_INPUT, "The page " + (page + 1) + " does not exist.");
			}
		}
		byte[] before = workstep.pdf();
		workstep.setPdf(Pdf.rotate(before, rotations));
		record(workstep, soap, "RotatePages", "", before, 0);
		return info(workstep);
	}

	/** Pages are elements with a page number and a rotation in degrees (attribute or child). */
	private static void collectRotations(Element element, Map<Integer, Integer> rotations)
	{
		String page = null;
		for (String name : new String[] { "Page", "page", "PageNumber", "pageNumber", "Number", "number" })
		{
			Element child = Soap.child(element, name);
			if (element.hasAttribute(name) || child != null && Soap.children(child).isEmpty())
			{
				page = Xml.value(element, name);
				break;
			}
		}
		String degrees = null;
		for (String name : new String[] { "Rotation", "rotation", "Degrees", "degrees", "Angle", "angle" })
		{
			if (Xml.value(element, name) != null)
			{
				degrees = Xml.value(element, name);
				break;
			}
		}
		if (page != null && degrees != null)
		{
			rotations.put(intValue(page, 0) - 1, intValue(degrees, 0));
			return;
		}
		for (Element child : Soap.children(element))
		{
			collectRotations(child, rotations);
		}
	}

	private String fillForms(Soap soap) throws Refusal, IOException
	{
		Workstep workstep = openWorkstep(soap);
		Element config = Xml.parse(soap.param("formsConfig"));
		if (config == null)
		{
			throw new Refusal(ERR_BAD_INPUT, "The forms configuration is missing or no XML.");
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Element field : Xml.findAll(config, "textBox"))
		{
			values.put(field.getAttribute("id"), Xml.text(field, "value") == null ? "" : Xml.text(field, "value"));
		}
		for (Element field : Xml.findAll(config, "checkBox"))
		{
			values.put(field.getAttribute("id"), Xml.text(field, "isChecked") == null ? "0" : Xml.text(field, "isChecked"));
		}
		values.remove("");
		byte[] before = workstep.pdf();
		if (!values.isEmpty())
		{
			workstep.setPdf(Pdf.fillForm(before, values));
		}
		Element group = Xml.find(config, "pdfFormsGroup");
		String groupId = group != null && group.hasAttribute("id") ? group.getAttribute("id") : config.getAttribute("id");
		Workstep.Change change = record(workstep, soap, "FillFormsGroup", groupId, values.isEmpty() ? null : before, 0);
		completeTask(workstep, change, groupId);
		return info(workstep);
	}

	private String confirmReading(Soap soap) throws Refusal
	{
		Workstep workstep = openWorkstep(soap);
		String taskId = soap.param("confirmReadingId");
		Workstep.Task task = taskId == null ? null : workstep.task(taskId.trim());
		if (task == null || !task.type.equals("ConfirmReading"))
		{
			throw new Refusal(ERR_BAD_INPUT, "The reading task '" + taskId + "' does not exist.");
		}
		Workstep.Change change = record(workstep, soap, "ConfirmReading", task.id, null, 0);
		completeTask(workstep, change, task.id);
		return info(workstep);
	}

	private String agreement(Soap soap, boolean accept) throws Refusal
	{
		Workstep workstep = openWorkstep(soap);
		if (accept)
		{
			workstep.agreementAccepted = true;
			workstep.agreementDeclined = false;
			for (Workstep.Task task : workstep.tasks)
			{
				if (task.type.equals("ReadAgreement"))
				{
					task.completed = true;
				}
			}
			record(workstep, soap, "AcceptAgreement", "", null, 0);
		}
		else
		{
			workstep.agreementAccepted = false;
			workstep.agreementDeclined = true;
			workstep.declineReason = soap.param("reason") == null ? "" : soap.param("reason");
			record(workstep, soap, "DeclineAgreement", "", null, 0);
		}
		return info(workstep);
	}

	private String finish(Soap soap) throws Refusal
	{
		Workstep workstep = openWorkstep(soap);
		if (!workstep.requiredTasksDone())
		{
			throw new Refusal(ERR_BAD_INPUT, "The workstep still has required tasks open.");
		}
		workstep.finished = true;
		record(workstep, soap, "Finish", "", null, 0);
		return info(workstep);
	}

	private String reject(Soap soap) throws Refusal
	{
		Workstep workstep = openWorkstep(soap);
		workstep.rejected = true;
		workstep.rejectMessage = soap.param("rejectMessage") == null ? "" : soap.param("rejectMessage");
		record(workstep, soap, "Reject", "", null, 0);
		return info(workstep);
	}

	private String undo(Soap soap) throws Refusal, IOException
	{
		Workstep workstep = openWorkstep(soap);
		Workstep.Change change = workstep.lastUndoable();
		if (change == null)
		{
			throw new Refusal(ERR_NOTHING_TO_UNDO, "There is no action to undo.");
		}
		workstep.changes.remove(change);
		if (change.pdfBefore != null)
		{
			workstep.setPdf(change.pdfBefore);
		}
		if (change.completedTaskId != null)
		{
			Workstep.Task task = workstep.task(change.completedTaskId);
			if (task != null)
			{
				task.completed = false;
				if (task.id.startsWith("adhoc_sig_"))
				{
					workstep.tasks.remove(task);
				}
			}
		}
		if (change.attachment != null)
		{
			workstep.attachments.remove(change.attachment);
		}
		return info(workstep);
	}

	private String documentHash(Soap soap) throws Refusal
	{
		Workstep workstep = workstep(soap);
		try
		{
			byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(workstep.pdf());
			return Xml.ok("<DocumentHash>" + Xml.el("HashAlgorithm", "SHA256") + Xml.el("Hash", Base64.getEncoder().encodeToString(digest))
					+ Xml.el("DocRefNumber", 1) + "</DocumentHash>");
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The values of a configuration's AdditionalInformation (Information elements by their key). */
	private static Map<String, String> additionalInformation(Element config)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Element information : Xml.findAll(Xml.find(config, "AdditionalInformation"), "Information"))
		{
			values.put(information.getAttribute("key"), information.getTextContent().trim());
		}
		return values;
	}

	private static String information(String key, String value)
	{
		return value == null ? "" : "<Information key=\"" + Xml.escape(key) + "\">" + Xml.escape(value) + "</Information>";
	}

	private Store.SigningUser signingUser(String userId) throws Refusal
	{
		Store.SigningUser user = store.signingUser(userId);
		if (user == null || user.devices.isEmpty())
		{
			throw new Refusal(ERR_UNKNOWN_SIGNING_USER, "The user '" + userId + "' has no signing device.");
		}
		return user;
	}

	/** The signing devices of a remote-signature user and the channel the one-time password goes by. */
	private String requestTransactionCodeInformation(Soap soap) throws Refusal
	{
		openWorkstep(soap);
		Element config = Xml.parse(soap.param("requestInformationForSendTransactionCodeConfiguration"));
		Store.SigningUser user = signingUser(additionalInformation(config).get("userId"));
		return Xml.ok("<RequestInformationForSendTransactionCode><AdditionalInformation>"
				+ information("DeviceId", String.join(";", user.devices.keySet())) + information("SMS", "sms:" + user.id)
				+ "</AdditionalInformation></RequestInformationForSendTransactionCode>");
	}

	/**
	 * Makes a code for the field and "sends" it: it is kept in the store, where the recipient's phone
	 * (a test) reads it. With a user id (remote signature) the code goes to one of the user's devices,
	 * whose certificate is answered.
	 */
	private String sendTransactionCode(Soap soap) throws Refusal
	{
		Workstep workstep = openWorkstep(soap);
		Element config = Xml.parse(soap.param("prepareSendTransactionCodeConfiguration"));
		String taskId = Xml.text(config, "TaskId");
		if (taskId == null || taskId.isEmpty())
		{
			throw new Refusal(ERR_BAD_INPUT, "The transaction code names no field.");
		}
		Workstep.Task task = workstep.task(taskId);
		if (task != null && task.completed)
		{
			throw new Refusal(ERR_BAD_INPUT, "The field '" + taskId + "' is already signed.");
		}
		Map<String, String> values = additionalInformation(config);
		String userId = values.get("userId");
		byte[] certificate = null;
		String recipient = values.containsKey("phoneNumber") ? values.get("phoneNumber") : "signer";
		if (userId != null)
		{
			recipient = values.get("deviceId");
			certificate = signingUser(userId).devices.get(recipient);
			if (certificate == null)
			{
				throw new Refusal(ERR_UNKNOWN_SIGNING_USER, "The device '" + recipient + "' is no signing device of '" + userId + "'.");
			}
		}
		Store.TransactionCode code = store.sendTransactionCode(workstep.id, taskId, recipient);
		java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
		utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return Xml.ok("<SendTransactionCodeInformation ExpirationDateTimeUtc=\"" + utc.format(code.expires) + "\"><AdditionalInformation>"
				+ information("TaskId", taskId) + information("TransactionId", code.transactionId)
				+ information("PhoneNumber", userId == null ? recipient : null) + information("HashAlgorithm", userId == null ? null : "SHA256")
				+ information("Base64EncodedCertificate", certificate == null ? null : Base64.getEncoder().encodeToString(certificate))
				+ "</AdditionalInformation></SendTransactionCodeInformation>");
	}

	private String cancelTransactionCode(Soap soap) throws Refusal
	{
		Workstep workstep = workstep(soap);
		String transactionId = Xml.text(Xml.parse(soap.param("configuration")), "TransactionId");
		Store.TransactionCode code = store.transactionCode(transactionId);
		if (code == null || !code.workstepId.equals(workstep.id))
		{
			throw new Refusal(ERR_BAD_TRANSACTION_CODE, "There is no pending transaction '" + transactionId + "'.");
		}
		store.removeTransactionCode(transactionId);
		return Xml.ok("");
	}

	/**
	 * A signature with a transactionId goes on only with the code sent for it (transactionToken, or
	 * the one-time password of a remote signature); the code is used up then. A wrong code leaves it
	 * for another try.
	 */
	private void useTransactionCode(Workstep workstep, Element signature, Workstep.Task task) throws Refusal
	{
		String transactionId = Xml.text(signature, "transactionId");
		if (transactionId == null)
		{
			return;
		}
		Store.TransactionCode code = store.transactionCode(transactionId);
		if (code == null || !code.workstepId.equals(workstep.id) || code.expired())
		{
			throw new Refusal(ERR_BAD_TRANSACTION_CODE, "The transaction '" + transactionId + "' is unknown, cancelled or expired.");
		}
		if (workstep.task(code.taskId) != null && !code.taskId.equals(task.id))
		{
			throw new Refusal(ERR_BAD_TRANSACTION_CODE, "The transaction code was sent for the field '" + code.taskId + "'.");
		}
		String entered = Xml.text(signature, "transactionToken");
		if (entered == null)
		{
			entered = additionalInformation(signature).get("namirialOtp");
		}
		if (!code.code.equals(entered))
		{
			throw new Refusal(ERR_BAD_TRANSACTION_CODE, "The transaction code is wrong.");
		}
		store.removeTransactionCode(transactionId);
	}

	private static String serverInformation()
	{
		java.util.Date now = new java.util.Date();
		java.text.SimpleDateFormat local = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
		// The answer names one fixed product with the version 1.0, where the real server lists the
		// products actually installed on it.
		return Xml.ok("<ServerInformation><InstalledProducts><ProductInformation>" + Xml.el("Name", "Workstep controller stand-in")
				+ Xml.el("ShortName", "WorkstepController") + Xml.el("Version", "1.0") + "</ProductInformation></InstalledProducts>"
				+ "<ServerTime>" + Xml.el("ServerTimeInUtc", Workstep.utc(now)) + Xml.el("ServerTimeLocal", local.format(now))
				+ Xml.el("TimeZoneStandardName", java.util.TimeZone.getDefault().getID()) + "</ServerTime></ServerInformation>");
	}

	// ---------------------------------------------------------------- upload and creation

	private String setPassword(Soap soap) throws Refusal
	{
		Store.StoredFile file = file(soap.param("fileId"));
		try
		{
			file.replace(Pdf.decrypt(file.content(), soap.param("password")));
		}
		catch (IOException e)
		{
			throw new Refusal(ERR_BAD_PASSWORD, "The password does not open the document.");
		}
		return Xml.ok("");
	}

	private String startUpload(Soap soap) throws Refusal
	{
		String name = soap.param("fileName");
		long size = intValue(soap.param("documentSize"), -1);
		if (name == null || name.trim().isEmpty() || size <= 0)
		{
			throw new Refusal(ERR_BAD_INPUT, "An upload needs a file name and a size.");
		}
		Store.StoredFile file = store.startUpload(name.trim(), (int) size);
		return Xml.ok(Xml.el("DocumentId", file.id));
	}

	private String uploadChunk(Soap soap) throws Refusal
	{
		Store.StoredFile file = file(soap.param("fileId"));
		long offset = intValue(soap.param("offset"), -1);
		byte[] chunk = base64(soap.param("chunk"));
		if (!file.write((int) offset, chunk))
		{
			throw new Refusal(ERR_BAD_INPUT, "The chunk at " + offset + " does not fit the announced size.");
		}
		return Xml.ok(Xml.el("DocumentId", file.id) + Xml.el("BytesReceived", file.received()));
	}

	private String upload(Soap soap) throws Refusal
	{
		String name = soap.param("fileName");
		byte[] content = base64(soap.param("document"));
		if (name == null || name.trim().isEmpty() || content.length == 0)
		{
			throw new Refusal(ERR_BAD_INPUT, "An upload needs a file name and content.");
		}
		Store.StoredFile file = store.startUpload(name.trim(), content.length);
		file.write(0, content);
		return Xml.ok(Xml.el("DocumentId", file.id));
	}

	private String create(Soap soap, List<String> documentIds, Element config) throws Refusal, IOException
	{
		if (documentIds.isEmpty())
		{
			throw new Refusal(ERR_BAD_INPUT, "No document was named.");
		}
		List<byte[]> pdfs = new ArrayList<byte[]>();
		String firstName = null;
		for (String documentId : documentIds)
		{
			Store.StoredFile file = file(documentId);
			if (!file.complete())
			{
				throw new Refusal(ERR_BAD_INPUT, "The upload '" + documentId + "' is not complete.");
			}
			if (Pdf.needsPassword(file.content()))
			{
				throw new Refusal(ERR_BAD_PASSWORD, "The document '" + file.name + "' needs a password.");
			}
			pdfs.add(file.content());
			firstName = firstName == null ? file.name : firstName;
		}
		byte[] pdf;
		try
		{
			pdf = Pdf.join(pdfs);
		}
		catch (IOException e)
		{
			throw new Refusal(ERR_BAD_INPUT, "The uploaded document is no PDF.");
		}
		String label = config == null ? null : Xml.text(config, "WorkstepLabel");
		int ttl = config == null ? 0 : intValue(Xml.text(config, "WorkstepTimeToLiveInMinutes"), 0);
		Workstep workstep = store.createWorkstep(label == null || label.isEmpty() ? firstName : label, firstName, pdf, ttl, config);
		return Xml.ok(Xml.el("WorkstepId", workstep.id));
	}
}
