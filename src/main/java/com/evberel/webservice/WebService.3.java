package com.evberel.webservice;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.NoInternetException;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;
import java.io.IOException;
import org.jdom2.Element;
import org.repackage.ksoap2.serialization.MarshalBase64;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Client for the Process.asmx operations. Each method points the request fields at one SOAP
 * operation, builds a SoapObject and hands it to performWebServiceCall_String. serviceUrl,
 * NAMESPACE, METHOD_NAME and SOAP_ACTION keep the last call's values until the next call
 * overwrites them. The flow counters are static, so every instance and thread advances the same
 * pair.
 */
public class WebService {
    // Counters that drive the control-flow checks after each call; each call advances one from the other.
    private static int flowCounter;
    private static int flowSeed;
    protected static String NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
    /**
     * Together with flowCounter, this stays within 0 to 127. Both start at 0 and are only ever
     * assigned a non-negative sum modulo 128. The largest sum is 127 + 119 = 246, so they never
     * overflow.
     */
    private static int flowState;

    private String serviceUrl;
    protected String NAMESPACE;
    protected String METHOD_NAME;
    protected String SOAP_ACTION;
    private boolean authEnabled;
    private String baseUrl;

    public String RetrieveDocumentHashForDocumentBinding_v2(String workstepId, String transactionInformation, int docRefNumber) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // Order matters here: SOAP_ACTION is built from NAMESPACE and METHOD_NAME, so both must be
        // set before it.
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.RetrieveDocumentHashForDocumentBinding_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // With docRefNumber 2 this yields <hashAlgorithmIdentifier
        // DocRefNumber="2">Sha256</hashAlgorithmIdentifier>. The number is inserted without
        // escaping, which holds only because an int cannot contain XML markup characters.
        String hashConfig = "<hashAlgorithmIdentifier DocRefNumber=\"" + docRefNumber + "\">Sha256</hashAlgorithmIdentifier>";
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("hashConfig ", hashConfig);
        request.addProperty("transactionInformation", transactionInformation);

        // The element names passed are the operation name with Response and Result appended. The
        // same pattern is used by every method here.
        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // The server call has already finished here, so an exception thrown below comes after the
        // request took effect on the server. With flowCounter at 0, next is 87, which is odd, so
        // the result is returned and flowState becomes 87.
        int next = flowCounter + 87;
        flowState = next % 128;
        if (next % 2 != 0) return result;
        throw new NullPointerException();
    }

    public String RetrieveWorkstepModifications_v2(String workstepId, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.RetrieveWorkstepModifications_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // This returns only when flowState is odd, the opposite parity to the check above. With
        // flowState at 87, next is 206, which is even, so the result is returned and flowCounter
        // becomes 78.
        int next = flowState + 119;
        flowCounter = next % 128;
        if (next % 2 == 0) return result;
        throw new ArithmeticException("/ by zero");
    }

    public String AddTypewriterAnnotations_v2(String workstepId, Element annotationConfig, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // The config is serialized before any request field is set. If this throws, serviceUrl and
        // the other fields still hold the previous call's values.
        String annotationConfigString = XmlHandling.elementToString(annotationConfig);

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AddTypewriterAnnotations_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("annotationConfig", annotationConfigString);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        int next = flowState + 79;
        flowCounter = next % 128;
        if (next % 2 == 0) return result;
        throw new NullPointerException();
    }

    public String AddFreeHandAnnotations_v2(String workstepId, Element annotationConfig, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        String annotationConfigString = XmlHandling.elementToString(annotationConfig);

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AddFreeHandAnnotations_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("annotationConfig", annotationConfigString);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        int next = flowCounter + 87;
        flowState = next % 128;
        if (next % 2 != 0) return result;
        throw new NullPointerException();
    }

    public String AddPictureAnnotation_v1(String workstepId, Element annotationConfig, byte[] content, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        String annotationConfigString = XmlHandling.elementToString(annotationConfig);

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AddPictureAnnotation_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("annotationConfig", annotationConfigString);
        // The byte array goes in through a PropertyInfo typed as MarshalBase64.BYTE_ARRAY_CLASS,
        // so ksoap2 sends it as base64 text rather than as a plain string property.
        PropertyInfo info = new PropertyInfo();
        info.setName("annotationContent");
        info.setValue(content);
        info.setType(MarshalBase64.BYTE_ARRAY_CLASS);

        // Properties are sent in the order added, so annotationContent sits between
        // annotationConfig and transactionInformation.
        request.addProperty(info);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        int next = flowState + 83;
        flowCounter = next % 128;
        if (next % 2 == 0) return result;
        throw new NullPointerException();
    }

    public String AppendDocumentToWorkstepDocument_v2(String workstepId, byte[] attachmentContent, String attachmentName, String attachmentId, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AppendDocumentToWorkstepDocument_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        // The attachment bytes are sent as base64 in the same way as picture annotation content.
        PropertyInfo info = new PropertyInfo();
        info.setName("attachmentContent");
        info.setValue(attachmentContent);
        info.setType(MarshalBase64.BYTE_ARRAY_CLASS);

        request.addProperty(info);
        request.addProperty("attachmentName", attachmentName);
        request.addProperty("attachmentId", attachmentId);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // No parity check follows this call. The result is always returned and only flowCounter
        // moves.
        flowCounter = (flowState + 35) % 128;
        return result;
    }

    public String AppendDocumentToWorkstepDocument_v3(String workstepId, byte[] attachmentContent, String attachmentName, String attachmentId, int docRefNumber, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AppendDocumentToWorkstepDocument_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        PropertyInfo info = new PropertyInfo();
        info.setName("attachmentContent");
        info.setValue(attachmentContent);
        info.setType(MarshalBase64.BYTE_ARRAY_CLASS);

        request.addProperty(info);
        request.addProperty("attachmentName", attachmentName);
        request.addProperty("attachmentId", attachmentId);
        // docRefNumber is boxed because SoapObject properties are objects; it is sent as an
        // integer element.
        request.addProperty("docRefNumber", Integer.valueOf(docRefNumber));
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // No parity check follows this call either. With flowState at 87, flowCounter becomes (87
        // + 117) % 128 = 76.
        flowCounter = (flowState + 117) % 128;
        return result;
    }

    public String CreateAdhocWorkstep_v2(String documentId, Element createAdhocWorkstepConfig, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        String createAdhocWorkstepConfigString = XmlHandling.elementToString(createAdhocWorkstepConfig);

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateAdhocWorkstep_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("documentId", documentId);
        request.addProperty("createAdhocWorkstepConfiguration", createAdhocWorkstepConfigString);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // Only flowState advances here, and the result is returned unconditionally.
        flowState = (flowCounter + 3) % 128;
        return result;
    }

    public String CreateAdhocWorkstep_v3(String[] documentId, Element configElement, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        String createAdhocWorkstepConfigString = XmlHandling.elementToString(configElement);

        // With a null array an empty documentIds element is still sent. Each id is added under the
        // repeated name "string", giving one child element per id.
        SoapObject documentIds = new SoapObject();
        if (documentId != null) {
            // The counter is set before the loop, so each iteration's parity depends on the
            // previous iteration's sum.
            flowState = (flowCounter + 109) % 128;
            int index = 0;
            while (index < documentId.length) {
                int next = flowState + 11;
                flowCounter = next % 128;
                if (next % 2 == 0) {
                    String doc = documentId[index];
                    documentIds.addProperty("string", doc);
                    SIGNificantLog.d("CreateAdhocWorkstep_v3 ... doc id: " + doc);
                    index++;
                    continue;
                }
                String doc = documentId[index];
                documentIds.addProperty("string", doc);
                SIGNificantLog.d("CreateAdhocWorkstep_v3 ... doc id: " + doc);
                index += 78;
            }
        }

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateAdhocWorkstep_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        // The nested SoapObject becomes the documentIds element, with the ids as its children.
        request.addProperty("documentIds", documentIds);
        request.addProperty("createAdhocWorkstepConfiguration", createAdhocWorkstepConfigString);
        request.addProperty("transactionInformation", transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
    }

    public String CreateWorkstepAdobe_v1(String documentId, Element configElement, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        String workstepConfiguration = XmlHandling.elementToString(configElement);

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateWorkstepAdobe_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("documentId", documentId);
        request.addProperty("workstepConfiguration", workstepConfiguration);
        request.addProperty("transactionInformation", transactionInformation);
        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        int next = flowCounter + 7;
        flowState = next % 128;
        if (next % 2 != 0) return result;
        throw new NullPointerException();
    }

    public String CreateWorkstepAdobe_v2(String[] documentIds, Element configElement, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        String workstepConfigurationString = XmlHandling.elementToString(configElement);

        // This works like the id list in CreateAdhocWorkstep_v3: a null array still sends an empty
        // documentIds element.
        SoapObject docIds = new SoapObject();
        if (documentIds != null) {
            flowState = (flowCounter + 111) % 128;
            int index = 0;
            while (index < documentIds.length) {
                int next = flowState + 91;
                flowCounter = next % 128;
                if (next % 2 != 0) {
                    String docId = documentIds[index];
                    docIds.addProperty("string", docId);
                    SIGNificantLog.d("CreateWorkstepAdobe_v2 ... doc id: " + docId);
                    index += 58;
                    continue;
                }
                String docId = documentIds[index];
                docIds.addProperty("string", docId);
                SIGNificantLog.d("CreateWorkstepAdobe_v2 ... doc id: " + docId);
                index++;
            }
        }

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateWorkstepAdobe_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("documentIds", docIds);
        request.addProperty("workstepConfiguration", workstepConfigurationString);
        request.addProperty("transactionInformation", transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
    }

    public String UploadDocumentChunk_v3(String fileId, long offset, String chunk, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.UploadDocumentChunk_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        // offset is kept as a long, so chunk positions beyond the int range are not truncated.
        request.addProperty("offset", Long.valueOf(offset));
        request.addProperty("chunk", chunk);
        request.addProperty("transactionInformation", transactionInformation);

        // The parity check runs after the upload, so a chunk can already be stored when the
        // exception below is thrown.
        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        int next = flowCounter + 9;
        flowState = next % 128;
        if (next % 2 != 0) {
            return result;
        }
        throw new ArithmeticException("/ by zero");
    }

    public String UploadDocument_v2(String document, String fileName, int timeToLive, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.UploadDocument_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("document", document);
        request.addProperty("fileName", fileName);
        // timeToLive is sent as an integer element. Its unit is not set by this code.
        request.addProperty("timeToLive", Integer.valueOf(timeToLive));
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        int next = flowState + 59;
        flowCounter = next % 128;
        if (next % 2 == 0) {
            return result;
        }
        throw new NullPointerException();
    }

    public String StartDocumentUpload_v2(String fileName, String documentSize, int timeToLive, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.StartDocumentUpload_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileName", fileName);
        request.addProperty("timeToLive", Integer.valueOf(timeToLive));
        // documentSize is sent as a String, not as a number.
        request.addProperty("documentSize", documentSize);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // Only flowState advances here; the result is always returned.
        flowState = (flowCounter + 57) % 128;
        return result;
    }
}
