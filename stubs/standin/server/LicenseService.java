// Stand-in for the License service ("<server>/License/LicenseService.asmx"): it always refuses.
// GetLicense_v1 answers with a SOAP fault carrying the refusal number, the per-user licence calls
// with an error result; no licence is ever granted, listed or activated.
package standin.server;

final class LicenseService
{
	static final String REFUSAL_NUMBER = WorkstepController.ERR_NOT_LICENSED;

	/** True for the operations of this service. */
	static boolean serves(String operation)
	{
		return operation.equals("GetLicense_v1");
	}

	/** The fault envelope refusing the licence. */
	static String refuse(Soap soap)
	{
		return Soap.fault(soap.envelopeNamespace, true, REFUSAL_NUMBER, "No licence is available for this client.");
	}
}
