/*
 * Builds the list of SOAP header elements for web-service calls and places a WS-Security block
 * holding a UsernameToken at index 0. The static initializer fills the encoding, password-type and
 * namespace constants through decodeString, and the builder methods fetch further names and values
 * the same way. Callers either pass a WebServiceSession, or pass a server URL with credentials
 * that may be replaced by stored preferences; both routes end in the four-argument
 * generateSecurityHeader, which removes an earlier block before it inserts a new one. getHeader
 * then returns the list as an array. The static counters sequenceCounter and stateCounter are
 * shared by all instances, are rewritten on many calls, and their parity picks branches.
 */
package com.evberel.webservice;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.obfuscation.decoder.DecoderState;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.signature_sdk.R;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import org.kobjects.base64.Base64;
import org.repackage.kxml2.kdom.Element;
import org.repackage.kxml2.kdom.Node;

/**
 * Der Header eines SOAP-Envelopes mit dem Security-Block (UsernameToken)
 */
public class SoapEnvelopeHeader {

    /**
     * Set to "1" on the Security element, so the receiver has to process the block.
     */
    public static final String ATTRIBUTE_MUST_UNDERSTAND = "mustUnderstand";
    /**
     * Used as the local name of the token's id attribute, together with a namespace produced by
     * decodeString.
     */
    public static final String ATTRIBUTE_ID = "";
    public static final String ATTRIBUTE_ENCODING_TYPE = "EncodingType";
    public static final String ATTRIBUTE_TYPE = "Type";
    
    public static final String SECURITY = "Security";  // entspricht dem Element "Security"(komplexer Typ der Header-Info)
    
    public static final String USERTOKEN = "UsernameToken";
    public static final String USERNAME = "Username";
    public static final String PASSWORD = "Password";
    public static final String NONCE = "Nonce";
    public static final String CREATED = "Created";
    
    /**
     * These five constants are assigned exactly once in the static block below, each from
     * decodeString output that is then interned.
     */
    public static final String ENCODING_TYPE;
    public static final String PASSWORD_TYPE_DIGEST;
    public static final String PASSWORD_TYPE_PLAIN;
    
    public static final String NAMESPACE_SECURITY_XSD;
    public static final String NAMESPACE_USERTOKEN_XSD;
    
    /**
     * Decoder configuration: initDecoder sets the table, the key subtracted from each table entry,
     * and the two flags that pick which source decodeString reads.
     */
    private static char[] decodeTable;
    private static int stringDecodeKey;
    private static boolean bytesDecodeMode;
    private static boolean charsDecodeMode;
    /**
     * Timestamp pattern with second precision and literal T and Z; it only matches UTC because the
     * formatter's time zone is set to UTC before use.
     */
    private final static String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    // Zustandszaehler, die einzelne Verzweigungen steuern
    private static int sequenceCounter = 1 ;
    /**
     * Initialized in the static block to (1 + 35) % 128 = 36. Together with sequenceCounter it is
     * advanced by offsets modulo 128, and odd or even results choose the branches.
     */
    private static int stateCounter ;
    
    static {
        // Has to run before any decodeString call, because decodeString reads the table, the key
        // and the mode flags this sets.
        initDecoder();
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        // The nested comparison turns the timeout's sign into -1, 0 or 1. For example, a positive
        // timeout gives an offset of 128 - 1 = 127.
        int offset = 128 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
        Object[] encodingTypeOut = new Object[1];
        decodeString(null, "", null, offset, encodingTypeOut);
        ENCODING_TYPE = ((String) encodingTypeOut[0]).intern();
        long threadTime = SystemClock.currentThreadTimeMillis();
        // Any thread time of 0 or more compares as 1 against -1, which gives an offset of 127.
        offset = (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) + 126;
        Object[] digestTypeOut = new Object[1];
        decodeString(null, "", null, offset, digestTypeOut);
        PASSWORD_TYPE_DIGEST = ((String) digestTypeOut[0]).intern();
        float length = PointF.length(0.0F, 0.0F);
        // PointF.length(0, 0) is the square root of 0, so the sign term is 0 and the offset is
        // 127.
        offset = (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 127;
        Object[] plainTypeOut = new Object[1];
        decodeString(null, "", null, offset, plainTypeOut);
        PASSWORD_TYPE_PLAIN = ((String) plainTypeOut[0]).intern();
        // Any thread id below 4,194,304 shifts right by 22 to 0 and gives 127.
        offset = 127 - (android.os.Process.myTid() >> 22);
        Object[] userTokenNamespaceOut = new Object[1];
        decodeString(null, "", null, offset, userTokenNamespaceOut);
        NAMESPACE_USERTOKEN_XSD = ((String) userTokenNamespaceOut[0]).intern();
        long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
        // The sign of the packed position selects an offset of 127, 128 or 129.
        offset = (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 128;
        Object[] securityNamespaceOut = new Object[1];
        decodeString(null, "", null, offset, securityNamespaceOut);
        NAMESPACE_SECURITY_XSD = ((String) securityNamespaceOut[0]).intern();
        // Runs after all the constants have been decoded and sets stateCounter to 36, since
        // sequenceCounter still holds its initial value of 1.
        int i = sequenceCounter + 35 ;
        stateCounter = (i % 128) ;
    }

    private final byte headerFlags;
    /**
     * Holds the header in order. When a security block is present it always sits at index 0,
     * because it is inserted there and removed from there.
     */
    private ArrayList<Element> headerElements;
    
    private boolean securityHeaderAdded;	// ob der Security-Block schon hinzugefügt wurde
    
    /**
     * Starts with an empty list and no security block, so getHeader returns an empty array until a
     * builder method has run.
     */
    public SoapEnvelopeHeader() {
        headerFlags = 0;
        headerElements = new ArrayList<Element>();
        securityHeaderAdded = false;
    }

    /**
     * Fügt einen UsernameToken zum Header hinzu (aus den aktuellen Webservice-Session-Daten)
     * -> falls nötig
     */
    public boolean generateSecurityHeaderFromWebServiceSession(WebServiceSession wsSession) {
        // A null session, a disabled session or an expired session skips the token and goes to the
        // counter path below.
        if (wsSession != null && wsSession.isWebServiceSessionEnabled() && wsSession.isSessionStillValid()) {
            // A resource flag decides whether the password is sent as a digest with Nonce and
            // Created, or as plain text.
            boolean mBoolean = AppContext.mResources.getBoolean(R.bool.pref_default_use_base64_encoding);
            // es muss ein UsernameToken zu den SOAP-Header hinzugefuegt werden
            boolean res = generateSecurityHeader(wsSession.getUser(),
                    wsSession.getPassword(), "", mBoolean);
            int i = sequenceCounter + 35 ;
            stateCounter = (i % 128) ;
            return res ;
        }
        // With stateCounter at its initial value of 36 this gives 93, which is odd, so the method
        // returns false and sequenceCounter becomes 93.
        int i = stateCounter + 57 ;
        sequenceCounter = (i % 128) ;
        if (i % 2 != 0) {
            return false;
        }
        throw null;
    }
    
    /**
     * Fügt einen UsernameToken zum Header hinzu
     * -> falls nötig
     * 
     * @param serverUrl	Server-URL, mit der aus den Einstellungen verglichen wird
     * @param username	Username
     * @param password	Password
     * @param id	Identifier für den UsernameToken selbst
     * @param useGivenCredentialsOnly false, wenn bei gleicher Server-URL und leeren Zugangsdaten die gespeicherten Zugangsdaten verwendet werden sollen
     * @param isBase64Encoded	true, wenn ein Passwort-Digest mit Nonce und Created erzeugt werden soll
     */
    public boolean generateSecurityHeader(String serverUrl, String username, String password, String id,
            boolean useGivenCredentialsOnly, boolean isBase64Encoded) {
        // A missing list means nothing can be added, so the method reports failure.
        if (this.headerElements == null) {
            return false ;
        }
        
        // ist hier der Klassen-Flag des eigenen Headers schon gesetzt?
        int i = stateCounter + 61 ;
        // The parity of stateCounter + 61 chooses between two checks of the same flag.
        sequenceCounter = (i % 128) ;
        if (i % 2 != 0) {
            // A block that is already present stops this overload, so it does not replace one,
            // whereas the four-argument overload does.
            if (this.securityHeaderAdded) {
                return false;
            }
        } else {
            boolean isSecurityHeaderAdded = this.securityHeaderAdded;
            int quotient = 7 / 0;
            if (isSecurityHeaderAdded) {
                return false;
            }
        }
        
        // Stored credentials are considered only when the caller permits it.
        if (!useGivenCredentialsOnly) {
            // gespeicherte Verbindungsdaten
            String prefServerURL = AppContext.mResources.getString(R.string.pref_key_server_url);
            String defaultServerURL = AppContext.mResources.getString(R.string.pref_default_server4_url);
            // The stored server URL falls back to the default URL resource when nothing has been
            // saved.
            String serverURLFromSP = AppContext.mPreferences.getString(prefServerURL, defaultServerURL);
            String prefUsername = AppContext.mResources.getString(
                    R.string.pref_key_server_username);
            String usernameFromSP = AppContext.mPreferences.getString(
                    prefUsername, null);
            String prevPwd = AppContext.mResources.getString(
                    R.string.pref_key_server_password);
            // The stored username and password are null when no value has been saved.
            String prevPwdFromSP = AppContext.mPreferences.getString(prevPwd, null);
            
            // The stored pair replaces the inputs only when the server matches and both the
            // username and the password are empty. An empty username with a given password keeps
            // the given pair.
            if (CheckString.compareServerFromUrls(serverURLFromSP, serverUrl) && TextUtils.isEmpty(username)) {
                i = sequenceCounter + 61 ;
                stateCounter = (i % 128) ;
                if (TextUtils.isEmpty(password)) {
                    // gespeicherte Logindaten nehmen
                    username = usernameFromSP;
                    password = prevPwdFromSP;
                }
            }
        }
        
        // Delegates to the overload that builds the block and replaces an existing one. The server
        // URL and the flag play no further part.
        return generateSecurityHeader(username, password, id, isBase64Encoded);
    }

    /**
     * Fügt einen UsernameToken zum Header hinzu und ersetzt einen schon vorhandenen
     * 
     * @param id	Identifier für den UsernameToken selbst
     * @param isBase64Encoded	true, wenn ein Passwort-Digest mit Nonce und Created erzeugt werden soll
     */
    @SuppressLint("TrulyRandom")
    public boolean generateSecurityHeader(String username, String password, String id,
            boolean isBase64Encoded) {
        // Color.argb(0,0,0,0) packs to 0, so the offset is 127 and decodeString yields the
        // namespace used for every element in the block.
        int i = Color.argb(0,0,0,0)+127;
        Object[] namespaceOut = new Object[1];
        decodeString(null, "", null, i, namespaceOut);
        String sNamespaceSecurity = ((String) namespaceOut[0]).intern();
        // A null list means there is nothing to build into, so the method returns false before
        // anything is created.
        ArrayList<Element> elements = this.headerElements;
        if (elements == null) {
            return false;
        }
        
        // einen vorhandenen Security-Block entfernen
        if (this.securityHeaderAdded) {
            // Both parity branches remove index 0, where the previous call inserted its Security
            // element.
            int i2 = stateCounter + 15 ;
            sequenceCounter = (i2 % 128) ;
            if (i2 % 2 == 0) {
                elements.remove(0);
                this.securityHeaderAdded = true;
            } else {
                elements.remove(0);
                this.securityHeaderAdded = false;
            }
            i2 = stateCounter + 35 ;
            sequenceCounter = (i2 % 128) ;
        }
        
        // The new Security element carries mustUnderstand with no namespace. All child elements
        // share the decoded security namespace.
        Element securityElement = new Element().createElement(sNamespaceSecurity, SECURITY);
        securityElement.setAttribute(null, ATTRIBUTE_MUST_UNDERSTAND, "1") ;
        
        // Username-Token-Element hinzufuegen
        Element usernameTokenElement = new Element().createElement(sNamespaceSecurity, USERTOKEN);
        
        // A key repeat delay below 65,536 ms shifts to 0 and gives an offset of 127, which
        // supplies the namespace of the id attribute.
        int i2 = (ViewConfiguration.getKeyRepeatDelay() >> 16) + 127;
        Object[] idNamespaceOut = new Object[1];
        decodeString(null, "", null, i2, idNamespaceOut);
        usernameTokenElement.setAttribute(((String) idNamespaceOut[0]).intern(), ATTRIBUTE_ID, id);
        securityElement.addChild(Node.ELEMENT, usernameTokenElement);
        
        // A Username element is added only for a non-empty name. An empty name leaves the token
        // without one.
        if (!TextUtils.isEmpty(username)) {
            // Username hinzufuegen
            Node node = new Element().createElement(sNamespaceSecurity, USERNAME);
            node.addChild(Node.IGNORABLE_WHITESPACE, username);
            usernameTokenElement.addChild(Node.ELEMENT, node);
        }
        // Passwort hinzufuegen
        if (!TextUtils.isEmpty(password)) {
            // Nonce and Created are prepared for every non-empty password but are attached further
            // down only in digest mode.
            Element nonceElement = new Element().createElement(sNamespaceSecurity, NONCE);
                
            // The packed position 0 has group 0, so the offset is 127.
            i2 = ExpandableListView.getPackedPositionGroup(0L) + 127;
            Object[] encodingTypeOut = new Object[1];
            decodeString(null, "", null, i2, encodingTypeOut);
            nonceElement.setAttribute(null, ATTRIBUTE_ENCODING_TYPE, ((String) encodingTypeOut[0]).intern());
            
            Node createdElement = new Element().createElement(
                    sNamespaceSecurity, CREATED);
            
            String passwordText;
            // Password Digest aufbauen, falls erforderlich
            if (isBase64Encoded) {
                Date date = new Date();
                // create date time format in UTC
                DateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Fixes the creation time once, so the digest input and the Created text carry the
                // same string.
                String utcDateTime = sdf.format(date);
                
                // Nonce-generation (random bytes array with length 20)
                byte[] nonce = new byte[20];
                try {
                    // normalizeMetaState(0) is 0, so the offset is 127, and the decoded text names
                    // the SecureRandom algorithm that fills the 20-byte nonce.
                    int i3 = KeyEvent.normalizeMetaState(0) + 127;
                    Object[] randomAlgorithmOut = new Object[1];
                    decodeString(null, "", null, i3, randomAlgorithmOut);
                    String sRandomGenerator = ((String) randomAlgorithmOut[0]).intern();
                    SecureRandom.getInstance(sRandomGenerator).nextBytes(nonce);
                } catch (Exception ex1) { }
                
                ByteArrayOutputStream byteArrayOutputStream = null;
                String digest;
                try {
                    // The digest input is the raw nonce bytes, then the timestamp bytes, then the
                    // password bytes, with the strings encoded in the platform default charset.
                    // The receiver has to rebuild it in this same order.
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    byteArrayOutputStream.write(nonce);
                    byteArrayOutputStream.write(utcDateTime.getBytes());
                    byteArrayOutputStream.write(password.getBytes());
                    // Password Digest
                    digest = SHAsum(byteArrayOutputStream.toByteArray());
                } catch (Exception e) {
                    // Any failure here, including an unknown digest algorithm, returns false with
                    // no block in place, even if an earlier block was already removed above.
                    return false;
                } finally {
                    // Runs on both paths, so the stream is closed whether or not the digest
                    // succeeded.
                    GeneralUtils.closeQuietly(byteArrayOutputStream);
                }
                int i3 = stateCounter + 13 ;
                sequenceCounter = (i3 % 128) ;
                // The password text is the Base64 of the bytes of the string that SHAsum returns,
                // not the Base64 of the raw digest bytes.
                passwordText = Base64.encode(digest.getBytes());
                nonceElement.addChild(Node.TEXT, Base64.encode(nonce));
                createdElement.addChild(Node.TEXT, utcDateTime);
            } else {
                // Plain mode sends the password unchanged and leaves Nonce and Created out.
                passwordText = password;
            }
            
            Element passwordElement = new Element().createElement(sNamespaceSecurity, PASSWORD);
            float f = PointF.length(0.0F, 0.0F);
            // As in the static block, the length of (0, 0) is 0, so the offset is 127, which
            // yields the attribute name.
            int i3 = 127 - (f > 0.0F ? 1 : f == 0.0F ? 0 : -1);
            Object[] attributeNameOut = new Object[1];
            decodeString(null, "", null, i3, attributeNameOut);
            String passwordAttributeName = ((String) attributeNameOut[0]).intern();
            Object[] attributeValueOut = new Object[1];
            // The attribute value marks the password type and depends on the mode. Both offsets
            // come out at 127: edge slop values below 65,536 shift to 0, and
            // resolveSizeAndState(0, 0, 0) returns 0.
            if (!isBase64Encoded) {
                int i4 = (ViewConfiguration.getEdgeSlop() >> 16) + 127;
                decodeString(null, "", null, i4, attributeValueOut);
            } else {
                int i4 = 127 - View.resolveSizeAndState(0, 0, 0);
                decodeString(null, "", null, i4, attributeValueOut);
            }
            
            // Attribut setzen
            passwordElement.setAttribute(null, passwordAttributeName, ((String) attributeValueOut[0]).intern());
            
            // Password-Text hinzufuegen
            passwordElement.addChild(Node.TEXT, passwordText);
            // Children are appended in the order Username, Password, Nonce, Created.
            usernameTokenElement.addChild(Node.ELEMENT, passwordElement);
            
            if (isBase64Encoded) {
                usernameTokenElement.addChild(Node.ELEMENT, nonceElement);
                usernameTokenElement.addChild(Node.ELEMENT, createdElement);
            }
        }
        
        // Setting the flag and inserting at index 0 are what let the next call find this element
        // and remove it.
        this.securityHeaderAdded = true;
        this.headerElements.add(0, securityElement);
        return true;
    }
    
    /**
     * Digest berechnen und als Text formatieren
     * 
     * @throws NoSuchAlgorithmException
     */
    public static String SHAsum(byte[] convertme) throws NoSuchAlgorithmException {
        // Advances the shared counter before hashing, so concurrent callers also change branch
        // choices elsewhere.
        int convertme2 = stateCounter + 43 ;
        sequenceCounter = (convertme2 % 128) ;
        // lastIndexOf on an empty string finds nothing and returns -1, so the offset is 127 for
        // the digest algorithm name.
        convertme2 = TextUtils.lastIndexOf("", '0') + 128;
        Object[] algorithmOut = new Object[1];
        decodeString(null, "", null, convertme2, algorithmOut);
        String digestAlgorithm = ((String) algorithmOut[0]).intern();
        // Hashes all the input at once, then turns the digest bytes into text with formatBytes.
        String result = formatBytes((MessageDigest.getInstance(digestAlgorithm)).digest(convertme));
        convertme2 = stateCounter + 109 ;
        sequenceCounter = (convertme2 % 128) ;
        // An odd counter returns the text. The counter value depends on every earlier call that
        // changed stateCounter.
        if (convertme2 % 2 != 0) {
            return result;
        }
        throw null;
    }
    
    /**
     * Applies one decoded-format call per byte to a single Formatter, so the result is the
     * concatenated output for all bytes in array order.
     */
    private static String formatBytes(byte[] array) {
        Formatter formatter = new Formatter();
        int i;
        for (byte b: array) {
            i = stateCounter + 109 ;
            sequenceCounter = (i % 128) ;
            // The format string is applied to each byte in turn, and its output is appended to
            // what the Formatter holds.
            formatter.format("", b);
        }
        String toReturn = formatter.toString();
        i = sequenceCounter + 25 ;
        stateCounter = (i % 128) ;
        return toReturn;
    }
    
    /**
     * Parity of stateCounter + 37 decides whether the copy is attempted.
     */
    public Element[] getHeader() {
        int i = stateCounter + 37 ;
        int next = i % 128 ;
        sequenceCounter = next ;
        if (i % 2 != 0) {
            if (this.headerElements != null) {
                // The copy is a new array, so changes the caller makes to it do not alter the
                // list. The Element objects themselves are shared.
                int arrayLength = this.headerElements.size();
                Element[] headerToReturn = new Element[arrayLength];
                int j = 0;
                while (j < arrayLength) {
                    int i2 = stateCounter + 67 ;
                    sequenceCounter = (i2 % 128) ;
                    if (i2 % 2 == 0) {
                        headerToReturn[j] = this.headerElements.get(j);
                        j += 46;
                        continue;
                    }
                    headerToReturn[j] = this.headerElements.get(j);
                    j++;
                }
                // On the copy path the array follows list order, so the Security element comes
                // first.
                return headerToReturn;
            }
            next += 63 ;
            stateCounter = (next % 128) ;
            if (next % 2 == 0) {
                // A null list leads here, and the parity of the updated counter decides the
                // outcome.
                return null ;
            }
            throw null;
        }
        throw null;
    }
    
    /**
     * @return ob der Security-Block schon hinzugefügt wurde
     */
    public boolean hasSecurityHeader() {
        int i = sequenceCounter + 103 ;
        int next = i % 128 ;
        stateCounter = next ;
        // The flag is read before the counter updates. It is true after a successful four-argument
        // call.
        boolean b = this.securityHeaderAdded;
        if (i % 2 != 0) {
            int quotient = 91 / 0;
        }
        next += 65 ;
        sequenceCounter = (next % 128) ;
        if (next % 2 == 0) {
            int quotient = 13 / 0;
        }
        return b;
    }
    
    /*
     * Decoder
     */
   
    static void initDecoder(){
        // With bytesDecodeMode true, decodeString always takes its byte branch, so the char and
        // int branches run only if this flag is false.
        bytesDecodeMode = true;
        decodeTable = new char[]{};
        // Subtracted from every table entry that decodeString reads.
        stringDecodeKey = 108;
        charsDecodeMode = true;
    }
	
    /**
     * Returns its result through outputBuffer[0] rather than a return value. Exactly one of the
     * three sources is read, chosen by the mode flags.
     */
    private static void decodeString(int[] intSource,String byteSource, String charSource, int decodeTableOffset, Object[] outputBuffer){
        char[] charsSource = charSource != null ? charSource.toCharArray() : null;
        byte[] bytesSource;
        try{
            // ISO-8859-1 maps each char up to U+00FF to one byte. The checked exception is passed
            // on unchanged.
            bytesSource = byteSource != null ? byteSource.getBytes("ISO-8859-1") : null;
        }catch(UnsupportedEncodingException ex){
            throw rethrow(ex);
        }
		
        // The lock guards the shared DecoderState index and length fields, so concurrent decodes
        // cannot interleave their loops.
        synchronized (DecoderState.lock) {
            char[] decTable = decodeTable;
            int decodeTableKey = stringDecodeKey;
		
            if(bytesDecodeMode){
                DecoderState.length = bytesSource.length;
                char[] tmpBuffer = new char[DecoderState.length];
                DecoderState.index = 0;
                while(DecoderState.index < DecoderState.length){
                    // Reads the source from its last byte to its first, so the output is reversed.
                    // Java bytes are signed, so an offset of 128 moves the range -128..127 onto
                    // table indexes 0..255.
                    tmpBuffer[DecoderState.index] = (char)((decTable[bytesSource[DecoderState.length - 1 - DecoderState.index] + decodeTableOffset]) - decodeTableKey);
                    DecoderState.index++;
                }
                outputBuffer[0] = new String(tmpBuffer);
                return;
            }
            if(charsDecodeMode){
                DecoderState.length = charsSource.length;
                char[] tmpBuffer = new char[DecoderState.length];
                DecoderState.index = 0;
                while(DecoderState.index < DecoderState.length){
                    // Unlike the byte branch, this one subtracts the offset from each char before
                    // indexing the table.
                    tmpBuffer[DecoderState.index] = (char)((decTable[charsSource[DecoderState.length - 1 - DecoderState.index] - decodeTableOffset]) - decodeTableKey);
                    DecoderState.index++;
                }
                outputBuffer[0] = new String(tmpBuffer);
                return;
            }
			
            // Reached only when both mode flags are false. It decodes the int array the same way
            // as the char branch.
            DecoderState.length = intSource.length;
            char[] tmpBuffer = new char[DecoderState.length];
            DecoderState.index = 0;
            while(DecoderState.index < DecoderState.length){
                tmpBuffer[DecoderState.index] = (char)((decTable[intSource[DecoderState.length - 1 - DecoderState.index] - decodeTableOffset]) - decodeTableKey);
                DecoderState.index++;
            }
            outputBuffer[0] = new String(tmpBuffer);
        }
    }

    // wirft die Ausnahme unverändert weiter, ohne sie zu deklarieren
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates as-is.
        // The RuntimeException return type only lets callers write throw rethrow(ex).
        throw (T) thrown;
    }
}
