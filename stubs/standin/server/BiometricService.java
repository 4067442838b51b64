// Stand-in for the biometric part of the document-signing server ("WebServiceUserAndProfile.asmx",
// "WebServiceBiometricPart.asmx"): keeps enrolled users and their profiles. Comparing signatures
// needs a biometric engine this server has not, so enrolling and verifying answer with an error
// result the client shows.
package standin.server;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

final class BiometricService
{
	private final Store store;

	BiometricService(Store store)
	{
		this.store = store;
	}

	/** The result body (inside opResult) or null when the operation is no biometric one. */
	String handle(Soap soap)
	{
		String op = soap.operation;
		switch (op)
		{
		case "User_Add_v1":
			return userAdd(soap);
		case "User_GetInfo_v1":
			return userInfo(soap);
		case "Profile_Add_v1":
			return profileAdd(soap);
		case "Profile_GetInfo_v2":
		case "Profile_GetInfo_v3":
		case "EnrollDynamicProfile_v1":
		case "EnrollDynamicProfile_v2":
		case "EnrollDynamicProfile_v3":
		case "VerifyUserBySignatureDynamicToDynamic_v1":
		case "VerifyUserProfileBySignatureDynamicToDynamic_v1":
		case "GetServerConfigInfo":
			return error("BiometricEngineMissing", "This server has no biometric engine for " + op + ".");
		default:
			return null;
		}
	}

	private static String head(String baseResult)
	{
		return Xml.el("requestID", UUID.randomUUID()) + Xml.el("baseResult", baseResult);
	}

	private static String error(String id, String message)
	{
		return head("failed") + "<errorInfo>" + Xml.el("error", id) + Xml.el("errorMsg", message) + "</errorInfo>";
	}

	private String userAdd(Soap soap)
	{
		String id = soap.param("bioUserId");
		if (id == null || id.trim().isEmpty())
		{
			return error("BioUserIdMissing", "A user needs an id.");
		}
		if (store.bioUser(id.trim()) != null)
		{
			return error("BioUserAlreadyExists", "The user '" + id + "' exists already.");
		}
		store.addBioUser(id.trim(), soap.param("displayName") == null ? "" : soap.param("displayName"));
		return head("ok") + "<okInfo/>";
	}

	private String userInfo(Soap soap)
	{
		String id = soap.param("bioUserId");
		Store.BioUser user = id == null ? null : store.bioUser(id.trim());
		if (user == null)
		{
			return error("BioUserUnknown", "The user '" + id + "' does not exist.");
		}
		return head("ok") + "<okInfo><userInfo>" + Xml.el("bioUserId", user.id) + Xml.el("displayName", user.displayName)
				+ Xml.el("statDynamicFailedCount", 0) + Xml.el("statDynamicFailedSeqCount", 0) + Xml.el("statDynamicSuccessCount", 0)
				+ Xml.el("statStaticFailedCount", 0) + Xml.el("statStaticFailedSeqCount", 0) + Xml.el("statStaticSuccessCount", 0)
				+ Xml.el("userStatus", "Active") + Xml.el("validationLevel", "Default") + "</userInfo></okInfo>";
	}

	private String profileAdd(Soap soap)
	{
		String id = soap.param("bioUserId");
		String name = soap.param("profileName");
		Store.BioUser user = id == null ? null : store.bioUser(id.trim());
		if (user == null)
		{
			return error("BioUserUnknown", "The user '" + id + "' does not exist.");
		}
		if (name == null || name.trim().isEmpty())
		{
			return error("ProfileNameMissing", "A profile needs a name.");
		}
		if (user.profiles.containsKey(name.trim()))
		{
			return error("DeviceProfileAlreadyEnrolled", "The profile '" + name + "' exists already.");
		}
		user.profiles.put(name.trim(), new ArrayList<String>());
		String type = "Static".equalsIgnoreCase(soap.param("profileType")) ? "Static" : "Dynamic";
		return head("ok") + "<okInfo><profileInfo>" + Xml.el("activeSignatures", 0) + Xml.el("bioUserId", user.id)
				+ Xml.el("enrollStatus", "ProfileEmpty") + Xml.el("modDT", Workstep.utc(new java.util.Date()))
				+ Xml.el("profileId", user.id + "/" + name.trim().toLowerCase(Locale.ROOT)) + Xml.el("profileName", name.trim())
				+ Xml.el("statFailedCount", 0) + Xml.el("statFailedSeqCount", 0) + Xml.el("statSuccessCount", 0) + Xml.el("status", "Active")
				+ Xml.el("type", type) + Xml.el("validationStatus", "Unvalidated") + "</profileInfo></okInfo>";
	}
}
