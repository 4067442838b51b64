// Stand-in for the document-signing SOAP server (WorkstepController): one workstep as the server
// keeps it in memory (its PDF, pages, tasks and every change done to it) and the WorkStepInformation
// and Modifications XML written from that state.
package standin.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/*
 * The WorkStepInformation element written by toXml() (the element names follow the client's
 * field, enum and parser names: Sig, SignatureTemplate, ViewerPreferences, WorkstepModification,
 * the WorkstepStatusTypes / GeneralPolicyTypes / CurrentPossibleActionTypes / TaskType constants):
 *
 * <WorkStepInformation>
 *   <WorkstepId/> <WorkstepLabel/> <DocumentName/> <NumberOfPages/> <CreationDate/> <ExpireDate/>
 *   <PageSizes><PageSize DocRefNumber="1" number="1" width="595.0" height="842.0" rotation="0"/>...</PageSizes>
 *   <WorkstepStatus> appliedSignatures, appliedTextAnnotations, appliedFreeHandAnnotations,
 *     appliedPictureAnnotations, appliedAttachments, appendedDocuments, filledFormGroups,
 *     totalNumberOfSignatures, unsignedFields, workstepFinished (1/0), workstepRejected (1/0),
 *     workstepRejectMessage, workstepAgreementAccepted (WorkstepAgreementEnum: Accepted/Declined/Unread),
 *     <WorkstepModifications><Modification Type=".." .../></WorkstepModifications> </WorkstepStatus>
 *   <Policy>
 *     <GeneralPolicies><AllowFinishWorkstep>1</AllowFinishWorkstep>...</GeneralPolicies>
 *     <CurrentPossibleActions><FinishDocument>1</FinishDocument>...</CurrentPossibleActions>
 *     <AdhocPolicies><AllowModificationsAfterSignature>1</AllowModificationsAfterSignature></AdhocPolicies>
 *     <WorkstepTasks SequenceMode="SequenceOnlyRequiredTasks">
 *       <Task id="sig_1" type="SignField" DocRefNumber="1" page="1" required="1" completed="0" enabled="1" displayName=".."/>
 *     </WorkstepTasks>
 *   </Policy>
 *   <signatureTemplate><version/><positionUnits>PdfUnits</positionUnits>
 *     <positionReferenceCorner>Lower_Left</positionReferenceCorner><sig id="sig_1">...</sig></signatureTemplate>
 *   <ReadingTasks positionReferenceCorner="Lower_Left"><ReadingTask id="read_1"><DocRefNumber>1</DocRefNumber><page>1</page>
 *     <positionX/><positionY/><width/><height/></ReadingTask></ReadingTasks>   (tasks of type ConfirmReading)
 *   <pdfForms><pdfFormsGroup id="forms_1"><textBox id=".."><value/><isReadonly/></textBox>...</pdfFormsGroup></pdfForms>
 *   <Attachments><Attachment id=".." name=".." size=".." DocRefNumber="1"/></Attachments>
 *   <ViewerPreferences>...</ViewerPreferences>
 * </WorkStepInformation>
 */
final class Workstep
{
	/** A task of the workstep (TaskType names). */
	static final class Task
	{
		final String id;
		final String type;
		final int page;
		final float x;
		final float y;
		final float width;
		final float height;
		final boolean required;
		final String displayName;
		boolean completed;

		Task(String id, String type, int page, float x, float y, float width, float height, boolean required, String displayName)
		{
			this.id = id;
			this.type = type;
			this.page = page;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.required = required;
			this.displayName = displayName;
		}
	}

	/** One recorded change (a WorkstepModification on the client side). */
	static final class Change
	{
		final String type;
		final String clientId;
		final String userId;
		final String transactionId;
		final String referenceId;
		final int appendingStartPage;
		final Date time = new Date();
		/** the document before the change, to undo it; null when the change left the PDF alone */
		byte[] pdfBefore;
		/** the task the change completed, or null */
		String completedTaskId;
		/** the attachment the change added, or null */
		Attachment attachment;

		Change(String type, Transaction transaction, String referenceId, int appendingStartPage)
		{
			this.type = type;
			this.clientId = transaction.clientId;
			this.userId = transaction.userId;
			this.transactionId = transaction.transactionId;
			this.referenceId = referenceId;
			this.appendingStartPage = appendingStartPage;
		}
	}

	static final class Attachment
	{
		final String id;
		final String name;
		final byte[] content;

		Attachment(String id, String name, byte[] content)
		{
			this.id = id;
			this.name = name;
			this.content = content;
		}
	}

	/** The caller identity read from the transactionInformation parameter. */
	static final class Transaction
	{
		final String clientId;
		final String userId;
		final String transactionId;

		Transaction(String clientId, String userId, String transactionId)
		{
			this.clientId = clientId == null ? "" : clientId;
			this.userId = userId == null ? "" : userId;
			this.transactionId = transactionId == null ? "" : transactionId;
		}

		static Transaction from(String transactionInformationXml)
		{
			org.w3c.dom.Element root = Xml.parse(transactionInformationXml);
			return new Transaction(Xml.text(root, "ClientId"), Xml.text(root, "UserId"), Xml.text(root, "TransactionId"));
		}
	}

	final String id;
	String label;
	final String documentName;
	final Date created = new Date();
	final Date expires;
	private byte[] pdf;
	/** counts every change of the PDF, so page image ids change with the page */
	int revision;
	List<Pdf.PageSize> pageSizes;
	final List<Task> tasks = new ArrayList<Task>();
	final List<Change> changes = new ArrayList<Change>();
	final List<Attachment> attachments = new ArrayList<Attachment>();
	boolean finished;
	boolean rejected;
	String rejectMessage = "";
	boolean agreementAccepted;
	boolean agreementDeclined;
	String declineReason = "";

	Workstep(String id, String label, String documentName, byte[] pdf, int timeToLiveMinutes) throws IOException
	{
		this.id = id;
		this.label = label;
		this.documentName = documentName;
		this.expires = new Date(System.currentTimeMillis() + (timeToLiveMinutes > 0 ? timeToLiveMinutes : 60L * 24 * 30) * 60000L);
		setPdf(pdf);
	}

	byte[] pdf()
	{
		return pdf;
	}

	void setPdf(byte[] pdf) throws IOException
	{
		List<Pdf.PageSize> sizes = Pdf.pageSizes(pdf);
		this.pdf = pdf;
		this.pageSizes = sizes;
		revision++;
	}

	int pageCount()
	{
		return pageSizes.size();
	}

	/** A signature task in the lower part of every page. */
	void addSignatureTaskPerPage()
	{
		for (int page = 1; page <= pageCount(); page++)
		{
			Pdf.PageSize size = pageSizes.get(page - 1);
			float width = Math.min(200f, size.width / 3f);
			float height = Math.min(70f, size.height / 8f);
			tasks.add(new Task("sig_" + page, "SignField", page, size.width - width - 40f, 40f, width, height, true, "Signature on page " + page));
		}
	}

	Task task(String taskId)
	{
		for (Task task : tasks)
		{
			if (task.id.equals(taskId))
			{
				return task;
			}
		}
		return null;
	}

	int count(String... types)
	{
		int n = 0;
		for (Change change : changes)
		{
			for (String type : types)
			{
				if (change.type.equals(type))
				{
					n++;
				}
			}
		}
		return n;
	}

	boolean isClosed()
	{
		return finished || rejected;
	}

	String toXml()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<WorkStepInformation>");
		sb.append(Xml.el("WorkstepId", id));
		sb.append(Xml.el("WorkstepLabel", label));
		sb.append(Xml.el("DocumentName", documentName));
		sb.append(Xml.el("NumberOfPages", pageCount()));
		sb.append(Xml.el("CreationDate", utc(created)));
		sb.append(Xml.el("ExpireDate", utc(expires)));

		sb.append("<PageSizes>");
		for (int i = 0; i < pageSizes.size(); i++)
		{
			Pdf.PageSize size = pageSizes.get(i);
			sb.append("<PageSize DocRefNumber=\"1\" number=\"").append(i + 1).append("\" width=\"").append(size.width)
					.append("\" height=\"").append(size.height).append("\" rotation=\"").append(size.rotation).append("\"/>");
		}
		sb.append("</PageSizes>");

		int signatures = 0;
		int unsigned = 0;
		for (Task task : tasks)
		{
			if (task.type.equals("SignField"))
			{
				signatures++;
				if (!task.completed)
				{
					unsigned++;
				}
			}
		}
		sb.append("<WorkstepStatus>");
		sb.append(Xml.el("appliedSignatures", count("Signature")));
		sb.append(Xml.el("appliedTextAnnotations", count("TypewriterAnnotation")));
		sb.append(Xml.el("appliedFreeHandAnnotations", count("FreeHandAnnotation")));
		sb.append(Xml.el("appliedPictureAnnotations", count("PictureAnnotation")));
		sb.append(Xml.el("appliedAttachments", count("Attachment")));
		sb.append(Xml.el("appendedDocuments", count("AppendDocument")));
		sb.append(Xml.el("filledFormGroups", count("FillFormsGroup")));
		sb.append(Xml.el("totalNumberOfSignatures", signatures));
		sb.append(Xml.el("unsignedFields", unsigned));
		sb.append(Xml.el("workstepFinished", finished ? "1" : "0"));
		sb.append(Xml.el("workstepRejected", rejected ? "1" : "0"));
		sb.append(Xml.el("workstepRejectMessage", rejectMessage));
		sb.append(Xml.el("workstepAgreementAccepted", agreementAccepted ? "Accepted" : agreementDeclined ? "Declined" : "Unread"));
		sb.append("<WorkstepModifications>").append(modificationsXml()).append("</WorkstepModifications>");
		sb.append("</WorkstepStatus>");

		boolean open = !isClosed();
		sb.append("<Policy><GeneralPolicies>");
		// Every general policy is written with the same fixed value for each workstep, whatever
		// configuration the workstep was created with, where the real server takes a workstep's
		// policies from its configuration.
		for (String policy : new String[] { "AllowAdhocFreeHandAnnotations", "AllowAdhocPdfAttachments", "AllowAdhocPdfPageAppending",
				"AllowAdhocSignatures", "AllowAdhocTypewriterAnnotations", "AllowEmailDocument", "AllowFinishWorkstep", "AllowPrintDocument",
				"AllowRejectWorkstep", "AllowSaveDocument", "AllowUndoLastAction", "AllowAdhocPictureAnnotations", "AllowRotatingPages" })
		{
			sb.append(Xml.el(policy, "1"));
		}
		sb.append(Xml.el("AllowSaveAuditTrail", "0"));
		sb.append("</GeneralPolicies><CurrentPossibleActions>");
		for (String action : new String[] { "AddAndSignField", "AddAttachment", "AddFreeHandAnnotation", "AddTextAnnotations", "AppendDocument",
				"AddPictureAnnotation", "RotatePages", "RejectWorkstep" })
		{
			sb.append(Xml.el(action, open ? "1" : "0"));
		}
		sb.append(Xml.el("AddAndStampField", "0"));
		sb.append(Xml.el("FinishDocument", open && requiredTasksDone() ? "1" : "0"));
		sb.append(Xml.el("UndoLastAction", open && lastUndoable() != null ? "1" : "0"));
		sb.append("</CurrentPossibleActions><AdhocPolicies>");
		sb.append(Xml.el("AllowModificationsAfterSignature", "1"));
		sb.append("</AdhocPolicies><WorkstepTasks SequenceMode=\"SequenceOnlyRequiredTasks\">");
		for (Task task : tasks)
		{
			sb.append("<Task id=\"").append(Xml.escape(task.id)).append("\" type=\"").append(task.type)
					.append("\" DocRefNumber=\"1\" page=\"").append(task.page).append("\" required=\"").append(task.required ? "1" : "0")
					.append("\" completed=\"").append(task.completed ? "1" : "0").append("\" enabled=\"").append(open ? "1" : "0")
					.append("\" displayName=\"").append(Xml.escape(task.displayName)).append("\"/>");
		}
		sb.append("</WorkstepTasks></Policy>");

		sb.append("<signatureTemplate>");
		sb.append(Xml.el("version", "1"));
		sb.append(Xml.el("positionUnits", "PdfUnits"));
		sb.append(Xml.el("positionReferenceCorner", "Lower_Left"));
		for (Task task : tasks)
		{
			if (!task.type.equals("SignField"))
			{
				continue;
			}
			sb.append("<sig id=\"").append(Xml.escape(task.id)).append("\">");
			sb.append(Xml.el("positionPage", task.page));
			sb.append(Xml.el("positionX", task.x));
			sb.append(Xml.el("positionY", task.y));
			sb.append(Xml.el("width", task.width));
			sb.append(Xml.el("height", task.height));
			sb.append("<param name=\"enabled\">").append(open ? "1" : "0").append("</param>");
			sb.append("<param name=\"completed\">").append(task.completed ? "1" : "0").append("</param>");
			sb.append(Xml.el("DocRefNumber", 1));
			sb.append("</sig>");
		}
		sb.append("</signatureTemplate>");

		sb.append("<ReadingTasks positionReferenceCorner=\"Lower_Left\">");
		for (Task task : tasks)
		{
			if (task.type.equals("ConfirmReading"))
			{
				sb.append("<ReadingTask id=\"").append(Xml.escape(task.id)).append("\">").append(Xml.el("DocRefNumber", 1))
						.append(Xml.el("page", task.page)).append(Xml.el("positionX", task.x)).append(Xml.el("positionY", task.y))
						.append(Xml.el("width", task.width)).append(Xml.el("height", task.height)).append("</ReadingTask>");
			}
		}
		sb.append("</ReadingTasks>");

		sb.append("<pdfForms>");
		try
		{
			List<Pdf.FormField> fields = Pdf.formFields(pdf);
			if (!fields.isEmpty())
			{
				sb.append("<pdfFormsGroup id=\"forms_1\">");
				for (Pdf.FormField field : fields)
				{
					sb.append("<").append(field.kind).append(" id=\"").append(Xml.escape(field.name)).append("\">");
					sb.append(Xml.el(field.kind.equals("checkBox") ? "isChecked" : "value", field.value));
					sb.append(Xml.el("isReadonly", open ? "0" : "1"));
					sb.append(Xml.el("positionPage", field.page));
					sb.append("</").append(field.kind).append(">");
				}
				sb.append("</pdfFormsGroup>");
			}
		}
		catch (IOException e)
		{
			// the stored PDF was read when it was stored, so this does not happen
		}
		sb.append("</pdfForms>");

		sb.append("<Attachments>");
		for (Attachment attachment : attachments)
		{
			sb.append("<Attachment id=\"").append(Xml.escape(attachment.id)).append("\" name=\"").append(Xml.escape(attachment.name))
					.append("\" size=\"").append(attachment.content.length).append("\" DocRefNumber=\"1\"/>");
		}
		sb.append("</Attachments>");

		sb.append("<ViewerPreferences>");
		sb.append(Xml.el("ShowVersionNumber", "1"));
		sb.append(Xml.el("EnableThumbnailDisplay", "1"));
		sb.append(Xml.el("EnableWarningPopupOnLeave", "0"));
		sb.append(Xml.el("FinishWorkstepOnOpen", "0"));
		sb.append("</ViewerPreferences>");
		sb.append("</WorkStepInformation>");
		return sb.toString();
	}

	/** The Modification elements, oldest first. */
	String modificationsXml()
	{
		StringBuilder sb = new StringBuilder();
		for (Change change : changes)
		{
			sb.append("<Modification Type=\"").append(change.type).append("\" ClientId=\"").append(Xml.escape(change.clientId))
					.append("\" UserId=\"").append(Xml.escape(change.userId)).append("\" TransactionId=\"")
					.append(Xml.escape(change.transactionId)).append("\" ReferenceId=\"").append(Xml.escape(change.referenceId)).append("\"");
			if (change.appendingStartPage > 0)
			{
				sb.append(" AppendingStartPage=\"").append(change.appendingStartPage).append("\"");
			}
			sb.append(" Time=\"").append(utc(change.time)).append("\"/>");
		}
		return sb.toString();
	}

	boolean requiredTasksDone()
	{
		for (Task task : tasks)
		{
			if (task.required && !task.completed)
			{
				return false;
			}
		}
		return true;
	}

	/** The newest change that undo can take back, or null. */
	Change lastUndoable()
	{
		for (int i = changes.size() - 1; i >= 0; i--)
		{
			Change change = changes.get(i);
			if (!change.type.equals("AcceptAgreement") && !change.type.equals("DeclineAgreement"))
			{
				return change;
			}
		}
		return null;
	}

	static String utc(Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
