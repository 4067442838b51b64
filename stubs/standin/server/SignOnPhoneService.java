// Stand-in for the SignOnPhone service ("<server>/JobProcessingService.asmx"): hands out the sign
// tasks stored under their tokens, takes the captured signature back, cancels tasks. The task
// description always reports IsLicensed false.
package standin.server;

import java.util.Base64;

final class SignOnPhoneService
{
	static final int TOKEN_LENGTH = 6;

	private final Store store;

	SignOnPhoneService(Store store)
	{
		this.store = store;
	}

	/** The result body (inside opResult) or null when the operation is no SignOnPhone one. */
	String handle(Soap soap)
	{
		switch (soap.operation.toLowerCase(java.util.Locale.ROOT))
		{
		case "getversion_v1":
			// major.minor.revision.build; 6.5 and later is the level that uses GetSignTask_V2 and
			// SetSignTaskResult_V2, which this stand-in serves
			return success(Xml.el("Result", "6.5.0.0"));
		case "gettokenlength_v1":
			return success(Xml.el("Result", TOKEN_LENGTH));
		case "getsigntask_v1":
		case "getsigntask_v2":
			return getSignTask(soap);
		case "setsigntaskresult_v1":
		case "setsigntaskresult_v2":
			return setSignTaskResult(soap);
		case "canceltask_v1":
			return cancelTask(soap);
		default:
			return null;
		}
	}

	private static String success(String content)
	{
		return Xml.el("Success", "true") + content;
	}

	private static String failure(String code, String message)
	{
		return Xml.el("Success", "false") + "<Error>" + Xml.el("Code", code) + Xml.el("Message", message) + "</Error>";
	}

	private Store.SignTask task(Soap soap)
	{
		String token = soap.param("token");
		return token == null ? null : store.signTask(token.trim());
	}

	private String getSignTask(Soap soap)
	{
		Store.SignTask task = task(soap);
		if (task == null)
		{
			return failure("TokenUnknown", "No sign task exists for this token.");
		}
		boolean active = task.state.equals("Active");
		StringBuilder sb = new StringBuilder("<Result>");
		sb.append(Xml.el("TaskState", task.state));
		sb.append(Xml.el("HasDescription", active ? "true" : "false"));
		sb.append(Xml.el("CreationTicks", task.creationTicks));
		if (active)
		{
			sb.append("<Description>");
			sb.append("<Texts><Text>").append(Xml.el("Caption", "Title")).append(Xml.el("Text", "Please sign")).append("</Text></Texts>");
			sb.append(Xml.el("IsLicensed", "false"));
			sb.append(Xml.el("BiometricEncryptionCertificate", ""));
			sb.append(Xml.el("SigningBackgroundImage", task.backgroundImage == null ? "" : Base64.getEncoder().encodeToString(task.backgroundImage)));
			sb.append("<SigningAreaInPixelsFromUpperLeft>").append(Xml.el("X", task.signingArea[0])).append(Xml.el("Y", task.signingArea[1]))
					.append(Xml.el("Width", task.signingArea[2])).append(Xml.el("Height", task.signingArea[3]))
					.append("</SigningAreaInPixelsFromUpperLeft>");
			sb.append(Xml.el("BindingXml", task.bindingXml));
			sb.append(Xml.el("SignaturePositioning", "0"));
			sb.append("</Description>");
		}
		sb.append("</Result>");
		return success(sb.toString());
	}

	private String setSignTaskResult(Soap soap)
	{
		Store.SignTask task = task(soap);
		if (task == null)
		{
			return failure("TokenUnknown", "No sign task exists for this token.");
		}
		if (!task.state.equals("Active"))
		{
			return failure("TaskNotActive", "The sign task is " + task.state + ".");
		}
		String ticks = soap.param("creationTicks");
		if (ticks == null || !ticks.trim().equals(String.valueOf(task.creationTicks)))
		{
			return failure("TaskChanged", "The sign task was created anew; load it again.");
		}
		org.w3c.dom.Element result = soap.paramElement("signTaskResult");
		String data = result == null ? null : Xml.text(result, "EncryptedSignatureDataContainerXml");
		if (data == null || data.isEmpty())
		{
			return failure("NoSignature", "The result holds no signature data.");
		}
		task.state = "InactiveAccepted";
		return success(Xml.el("Result", "true"));
	}

	private String cancelTask(Soap soap)
	{
		Store.SignTask task = task(soap);
		if (task == null)
		{
			return failure("TokenUnknown", "No sign task exists for this token.");
		}
		task.state = "InactiveRejected";
		return success(Xml.el("Result", "true"));
	}
}
