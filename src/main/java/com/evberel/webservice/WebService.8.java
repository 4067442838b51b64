package com.evberel.webservice;
import android.text.TextUtils;

import com.runtime.strings.DecoderState;
import com.evberel.enums.WebServiceCall;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import org.jdom2.Element;
import org.repackage.ksoap2.HeaderProperty;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapPrimitive;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;
import org.repackage.ksoap2.transport.NtlmTransport;
import org.repackage.ksoap2.transport.Transport;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class WebService {
    // call-state counters; their parity guards the trap branches below
    private static int callStateSeed;
    private static int callStateLow;
    private static int callStateSpare;

    /**
     * Makes a Webservice-method-call with the params given, and returns the
     * resulting String.
     * <p/>
     * This method does the following:
     * <ul>
     * <li>call performWebServiceCall_SoapEnvelope to perform the method call</li>
     * <li>handle the result and return the result string</li>
     * </ul>
     *
     * @return the result string of the corresponding webservice-method-call
     * @throws XmlPullParserException
     */
    @SuppressWarnings("rawtypes")
    protected String performWebServiceCall_String(SoapObject objRequest, String methodName,
                                                  String namespaceResponse, String namespaceResult, Class returnTypeClass, boolean authEnabled)
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        int state = callStateLow + 39;
        callStateSeed = state % 128;
        SoapEnvelope result;
        checkResult: {
            if (state % 2 == 0) {
                result = performWebServiceCall_SoapEnvelope(objRequest,
                        methodName, namespaceResponse, namespaceResult,
                        returnTypeClass, authEnabled);
                boolean isWorkstepResponse = result.bodyIn instanceof GenericWorkstep_v1Response;
                // throws ArithmeticException
                int trap = 37 / 0;
                if (isWorkstepResponse) {
                    break checkResult;
                }
            } else {
                result = performWebServiceCall_SoapEnvelope(objRequest, methodName, namespaceResponse, namespaceResult, returnTypeClass, authEnabled);
                if (result.bodyIn instanceof GenericWorkstep_v1Response) {
                    break checkResult;
                }
            }

            // the result was not the expected response
            if (result instanceof SoapSerializationEnvelope) {
                throw new WebServiceSoapFaultException(
                        (SoapSerializationEnvelope) result);
            }
            throw new WebServiceSoapFaultException("error");
        }

        state = callStateSeed + 11;
        callStateLow = state % 128;
        String work;
        if (state % 2 == 0) {
            work = ((GenericWorkstep_v1Response) result.bodyIn)
                    .getGenericWorkstepResult();
        } else {
            work = ((GenericWorkstep_v1Response) result.bodyIn)
                    .getGenericWorkstepResult();
            int trap = 1 / 0;
        }
        return work;
    }

    @SuppressWarnings("rawtypes")
    protected SoapObject performWebServiceCall_SoapObject(SoapObject objRequest, String methodName,
                                                          String namespaceResponse, String namespaceResult, Class returnTypeClass, boolean authEnabled)
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        int state = callStateSeed + 13;
        callStateLow = state % 128;
        SoapEnvelope result;
        checkResult: {
            if (state % 2 != 0) {
                result = performWebServiceCall_SoapEnvelope(objRequest, methodName, namespaceResponse, namespaceResult, returnTypeClass, authEnabled);
                boolean isSoapObject = result.bodyIn instanceof SoapObject;
                int trap = 94 / 0;
                if (!isSoapObject) {
                    break checkResult;
                }
            } else {
                result = performWebServiceCall_SoapEnvelope(objRequest, methodName, namespaceResponse, namespaceResult, returnTypeClass, authEnabled);
                if (!(result.bodyIn instanceof SoapObject)) {
                    break checkResult;
                }
            }
            SoapObject bodyIn = (SoapObject) result.bodyIn;
            state = callStateSeed + 59;
            callStateLow = state % 128;
            if (state % 2 == 0) {
                return bodyIn;
            }
            throw null;
        }
        throw new WebServiceSoapFaultException((SoapSerializationEnvelope) result);
    }

    protected void showGenericKvmSerializable(SoapSerializationEnvelope result)
            throws WebServiceSoapFaultException {
        // Generische Vorgehensweise
        PropertyInfo pi = new PropertyInfo();
        KvmSerializable ks = (KvmSerializable) result.bodyIn;
        SIGNificantLog
                .d("webservice, showGenericKvmSerializable, unbekannter return/response typ, habe "
                        + ks.getPropertyCount() + " einträge bekommen!");
        int iCount = 0;
        int state = callStateSeed + 45;
        callStateLow = state % 128;
        while (iCount < ks.getPropertyCount()) {
            ks.getPropertyInfo(iCount, new Hashtable<Object, Object>(), pi);
            SIGNificantLog
                    .d("propertyinfo ks.property(" + iCount + "): name: "
                            + pi.getName() + ", type: " + pi.getType());
            SIGNificantLog.d("hole eintrag nummer: " + iCount);
            if (ks.getProperty(iCount) instanceof SoapObject) {
                state = callStateLow + 35;
                callStateSeed = state % 128;
                SoapObject tmpObj = (SoapObject) ks.getProperty(iCount);
                showGenericSoapObject(tmpObj);
            } else {
                if (ks.getProperty(iCount) instanceof SoapPrimitive) {
                    SIGNificantLog.d(
                            "CaptureSignature, showGenericKvmSerializable, SoapPrimitive: "
                                    + ks.getProperty(iCount).toString());
                } else {
                    if (ks.getProperty(iCount) instanceof SoapFault) {
                        throw new WebServiceSoapFaultException(result);
                    }
                }
            }
            iCount++;
        }
        SIGNificantLog.d(
                "CaptureSignature, showGenericKvmSerializable, call ergebnis 0 : "
                        + result.bodyIn.toString());
        SIGNificantLog.d(
                "CaptureSignature, showGenericKvmSerializable, bodyout : "
                        + result.bodyOut.toString());
    }

    private void showGenericSoapObject(SoapObject tmpObj1) {
        int state = callStateSeed + 43;
        callStateLow = state % 128;
        int i = 0;
        while (i < tmpObj1.getPropertyCount()) {
            if (!(tmpObj1.getProperty(i) instanceof SoapObject)) {
                if (tmpObj1.getProperty(i) instanceof SoapPrimitive) {
                    SIGNificantLog
                            .d("CaptureSignature, showGenericSoapObject, SoapPrimitive: "
                                    + tmpObj1.getProperty(i).toString());
                }
            } else {
                state = callStateLow + 13;
                callStateSeed = state % 128;
                showGenericSoapObject((SoapObject) tmpObj1
                        .getProperty(i));
            }
            i++;
            state = callStateLow + 33;
            callStateSeed = state % 128;
        }
    }

    /**
     * Checks whether the given error text contains "401".
     *
     * @param errorText
     * @return true if the text is not null and contains "401"
     */
    public static boolean check4AuthError(String errorText) {
        if (errorText == null || !errorText.contains("401")) {
            int state = callStateLow + 79;
            callStateSeed = state % 128;
            return false;
        }
        int state = callStateSeed + 83;
        callStateLow = state % 128;
        return true;
    }

    public static boolean setAuthInRequestHeaderProperties(String server,
                                                           String username, String password, WorkstepDocument workstepDocument,
                                                           boolean useExplicitlyProvidedCredentials) {
        int state = callStateSeed + 123;
        callStateLow = state % 128;

        // if someone else set the authorization header, stop here
        if (AppMembers.sRequestHeaderProperties.containsKey("Authorization")
                && !AppMembers.sAuthSetFromMe) {
            SIGNificantLog
                    .i("Significant",
                            "DocumentImage, setAuthInRequestHeaderProperties, breche ab, weil auth ist von aussen gesetzt!");
            return false;
        }

        // greife auf preferences zu, ausser die credentials wurden explizit uebergeben.
        if (!useExplicitlyProvidedCredentials) {
            String serverName = AppContext.mPreferences.getString(
                    AppContext.mResources.getString(R.string.pref_key_server_url),
                    AppContext.mResources
                            .getString(R.string.pref_default_server4_url));
            String prefUsername = AppContext.mPreferences.getString(AppContext.mResources
                    .getString(R.string.pref_key_server_username), null);
            String prefPassword = AppContext.mPreferences.getString(AppContext.mResources
                    .getString(R.string.pref_key_server_password), null);

            // wenn servername gleich und nichts uebergeben, dann nehme username/password aus den settings
            if (CheckString.compareServerFromUrls(serverName, server)) {
                state = callStateLow + 35;
                callStateSeed = state % 128;
                if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
                    Credentials cred = GeneralUtils.getCredentials(prefUsername,
                            prefPassword, true);
                    username = cred.getUsername();
                    password = cred.getPassword();
                }
            }
        }
        if (!TextUtils.isEmpty(username)) {
            state = callStateLow + 85;
            callStateSeed = state % 128;
            if (!TextUtils.isEmpty(password)) {
                state = callStateLow + 23;
                callStateSeed = state % 128;
                String tmpUsername = username.trim();
                String tmpPassword = password.trim();

                updateDocument: {
                    if (workstepDocument != null) {
                        state = callStateSeed + 53;
                        callStateLow = state % 128;
                        if (state % 2 != 0) {
                            boolean sameUser = tmpUsername.equals(workstepDocument.mServerUsername);
                            int trap = 83 / 0;
                            if (sameUser) {
                                break updateDocument;
                            }
                        } else if (tmpUsername.equals(workstepDocument.mServerUsername)) {
                            break updateDocument;
                        }

                        // accountname/passwort im workstep nachpflegen.
                        workstepDocument.mServerUsername = tmpUsername;
                        workstepDocument.mServerPassword = tmpPassword;

                        WorkstepDocument currentDocument = WorkstepDocumentHandler.mWorkstepDocument;
                        if (workstepDocument == currentDocument) {
                            // workstepdoc ist DER aktuelle
                            SIGNificantDataPair<Integer, Integer> docNumberAndPageNumber =
                                    currentDocument
                                            .getDocRefAndPageNumberForDocumentIndex(
                                                    AppMembers.sDocumentView.getCurrentItem());
                            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(
                                    WorkstepDocumentHandler.mWorkstepDocument,
                                    docNumberAndPageNumber.getValue().intValue(),
                                    docNumberAndPageNumber.getKey().intValue());
                        } else {
                            WorkstepDocumentHandler.saveWorkstepDocument2File(
                                    workstepDocument, false);
                        }
                    }
                }

                // setze den header - nur, wenn nicht schon ein fremder da ist.
                if (!AppMembers.sRequestHeaderProperties.containsKey("Authorization")
                        || AppMembers.sAuthSetFromMe) {
                    AppMembers.sRequestHeaderProperties.put("Authorization",
                            tmpUsername + ":" + tmpPassword);
                    AppMembers.sAuthSetFromMe = true;
                    return true;
                }
                return false;
            }
        }

        // keine credentials: eigenen header wieder entfernen
        if (AppMembers.sRequestHeaderProperties.containsKey("Authorization")) {
            state = callStateLow + 95;
            callStateSeed = state % 128;
            if (state % 2 == 0) {
                throw null;
            }
            if (AppMembers.sAuthSetFromMe) {
                AppMembers.sRequestHeaderProperties.remove("Authorization");
                AppMembers.sAuthSetFromMe = false;
                return true;
            }
        }
        return false;
    }

    /**
     * This Method creates the Soap-Call for GetServerInformation_v1 and
     * performs it.
     *
     * @throws NoInternetException
     */
    public SoapObject getServerInformation_v1()
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetServerInformation_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        String namespaceResponse = METHOD_NAME + "Response";
        String namespaceResult = METHOD_NAME + "Result";
        SoapObject objRequest = new SoapObject(NAMESPACE, METHOD_NAME);
        SoapObject kvm = performWebServiceCall_SoapObject(objRequest, METHOD_NAME,
                namespaceResponse, namespaceResult, null, authEnabled);
        int state = callStateSeed + 89;
        callStateLow = state % 128;
        if (state % 2 != 0) {
            int trap = 7 / 0;
            return kvm;
        }
        return kvm;
    }

    public Transport getTransport(String serviceUrl, int timeoutMillis, ArrayList<HeaderProperty> headers) throws NtlmAuthenticationException {
        String username;
        String password;
        if (!AppContext.isSignOnPhoneApp()) {
            int state = callStateLow + 77;
            callStateSeed = state % 128;
            if (!AppContext.isESAWApp()) {
                username = AppContext.mPreferences.getString(AppContext.mResources.getString(
                        R.string.pref_key_server_username), null);
                password = AppContext.mPreferences.getString(AppContext.mResources.getString(
                        R.string.pref_key_server_password), null);
            } else {
                username = AppContext.mPreferences.getString(AppContext.mResources.getString(
                        R.string.pref_key_signonphone_server_username), null);
                password = AppContext.mPreferences.getString(AppContext.mResources.getString(
                        R.string.pref_key_signonphone_server_password), null);
            }
        } else {
            username = AppContext.mPreferences.getString(AppContext.mResources.getString(
                    R.string.pref_key_signonphone_server_username), null);
            password = AppContext.mPreferences.getString(AppContext.mResources.getString(
                    R.string.pref_key_signonphone_server_password), null);
        }

        Transport transport;
        if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(
                R.string.pref_key_use_ntlm_authentication), AppContext.mResources.getBoolean(
                R.bool.pref_default_use_ntlm_authentication))) {

            NtlmTransport ntlmTransport = new NtlmTransport(serviceUrl, timeoutMillis);
            transport = ntlmTransport;
            SIGNificantLog.d("Using NTLM authentication");

            Credentials cred;
            if (!AppContext.isSignOnPhoneApp() && !AppContext.isESAWApp()) {
                cred = GeneralUtils.getCredentialsFromRequestHeaderProperties();
                int state = callStateLow + 29;
                callStateSeed = state % 128;
            } else {
                cred = new Credentials();
            }

            // remove the first Authorization header
            Iterator<HeaderProperty> headerIterator = headers.iterator();
            while (headerIterator.hasNext()) {
                HeaderProperty property = headerIterator.next();
                if (!property.getKey().equals("Authorization")) {
                    int state = callStateLow + 105;
                    callStateSeed = state % 128;
                    continue;
                }
                int state = callStateLow + 23;
                callStateSeed = state % 128;
                headers.remove(property);
                if (state % 2 == 0) {
                    int trap = 18 / 0;
                }
                break;
            }

            if (TextUtils.isEmpty(cred.getUsername()) ||
                    TextUtils.isEmpty(cred.getPassword())) {

                cred.setUsername(username);
                cred.setPassword(password);
            }

            if (!TextUtils.isEmpty(cred.getUsername()) &&
                    !TextUtils.isEmpty(cred.getPassword())) {

                SIGNificantLog.d("Set NTLM username to: " + cred.getUsername() +
                        " and password to: *****");
                ntlmTransport.setCredentials(cred.getUsername(),
                        cred.getPassword(), "", "");

            } else {
                throw new NtlmAuthenticationException(AppContext.mResources.getString(
                        R.string.error_ntlm_credentials_missing));
            }
        } else {
            transport = new HttpTransportSE(serviceUrl, timeoutMillis);
        }
        return transport;
    }

    /**
     * method to rotate the pages of an existing workstep document in one step.
     *
     * @param workstepId
     * @param rotationConfiguration
     * @param transactionInformation
     * @return the result string of the call
     * @throws NoInternetException
     */
    public String RotateWorkstepDocumentPages_v1(String workstepId,
                                                 Element rotationConfiguration, String transactionInformation)
            throws OutOfMemoryException, XmlPullParserException,
            WebServiceSoapFaultException, WebServiceWrongResultException,
            IOException, NtlmAuthenticationException,
            NoInternetException {

        // convert the parameter
        String rotationConfigurationString = XmlHandling
                .elementToString(rotationConfiguration);

        // build call/resultnames
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.RotateWorkstepDocumentPages_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // build and fill the Request Object
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("rotationConfiguration", rotationConfigurationString);
        request.addProperty("transactionInformation", transactionInformation);

        String namespaceResponse = METHOD_NAME + "Response";
        String namespaceResult = METHOD_NAME + "Result";

        // perform the Webservice-call
        String returnString = performWebServiceCall_String(request, METHOD_NAME,
                namespaceResponse, namespaceResult, GenericWorkstep_v1Response.class,
                authEnabled);

        int state = callStateLow + 107;
        callStateSeed = state % 128;
        if (state % 2 != 0) {
            return returnString;
        }
        throw null;
    }


    private static int cipherOffset;
    private static int cipherSeed;
    private static byte[] encryptedBytes;
    private static short[] encryptedShorts;
    private static int charSeed;
    protected static String NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
    private String serviceUrl;
    protected String METHOD_NAME;
    protected String NAMESPACE;
    protected String SOAP_ACTION;
    private boolean authEnabled;
    private String baseUrl;

    private static void decryptString(int firstChar, int index, byte xorKey, short addKey,
                                      int lengthHint, Object[] chunkOut) {
        String retVal;
        synchronized (DecoderState.lock) {
            StringBuilder chunkBuilder = new StringBuilder();
            int seed = cipherSeed;
            int length = lengthHint + seed;

            // the length is stored in the table
            boolean lengthFromTable = length == -1;
            if (lengthFromTable) {
                byte[] bytes = encryptedBytes;
                if (bytes != null) {
                    length = (byte) (bytes[cipherOffset + index] + seed);
                } else {
                    length = (short) (encryptedShorts[cipherOffset + index] + seed);
                }
            }

            // decrypt
            if (length > 0) {
                DecoderState.position = index + length - 2 + cipherOffset + (lengthFromTable ? 1 : 0);
                chunkBuilder.append(DecoderState.current = (char) (firstChar + charSeed));
                DecoderState.previous = DecoderState.current;
                DecoderState.count = 1;
                while (DecoderState.count < length) {
                    byte[] bytes = encryptedBytes;
                    if (bytes != null) {
                        byte value = bytes[DecoderState.position--];
                        DecoderState.current = (char) (DecoderState.previous + ((byte) (value + addKey) ^ xorKey));
                    } else {
                        short value = encryptedShorts[DecoderState.position--];
                        DecoderState.current = (char) (DecoderState.previous + ((short) (value + addKey) ^ xorKey));
                    }
                    chunkBuilder.append(DecoderState.current);
                    DecoderState.previous = DecoderState.current;
                    DecoderState.count++;
                }
            }
            retVal = chunkBuilder.toString();
        }
        chunkOut[0] = retVal;
    }

    static void initEncryptedData() {
        cipherOffset = 772980298;
        charSeed = 1402387810;
        encryptedBytes = new byte[]{-67, 13, -17, 4, 13, -14, 16, -6, -9, -2, 15, -8, -2, 6, 7, 51, -62, -2, 12, 53, -65, 2, -13, 1,
                1, 74, -73, 0, 0, 0, 72, 0, -11, -54, -4, 0, 12, -67, 13, -17, 4, 13, -14, 16, -6, -9, -2, 15, -8, -2,
                6, 7, 51, -62, -2, 12, 53, -65, 2, -13, 1, 1, 74, -73, 0, 0, 72, 0, -11, -54, -4, 0, 12, -1, 6, -11, 19,
                -2, -12, 35, -68, 0, 14, 2, -12, -3, 34, 34, -68, 13, -7, 0, -3, -3, -2, 6, -1, 44, -45, 11, -15, 1, 8,
                -7, 3, -8, 73, -68, 13, -17, 4, 13, -14, 69, -65, 2, -13, 1, 1, 74, -63, -2, 12, 52, 0, -11, -54, -4, 0,
                12, -67, 13, -17, 4, 13, 18, -18, -9, -1, 7, 24, -30, 31, -31, 7, -2, 22, 36, -62, -2, 12, 53, -65, 2,
                -13, 1, 1, 74, -73, 0, 0, 72, 0, -11, -54, -4, 0, 12, -67, 13, -17, 4, 13, 18, -18, -14, 5, 9, 2, -6,
                29, 29, -62, -2, 12, 53, -65, 2, -13, 1, 1, 74, -73, 0, 0, 72, 0, -11, -54, -4, 0, 12, 0, 0, 0, 0, 0, 0};
        cipherSeed = 56;
    }
}
