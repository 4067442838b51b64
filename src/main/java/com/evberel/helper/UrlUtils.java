/*
 * Builds a base web-service URL from an Android Uri whose query parameters can override its
 * scheme, host, port and path. splitUri reads the Uri into a Bundle with the keys server, path,
 * port, portnumber, protocol and FolderName. createUrlPreFromQueryParameters joins those values
 * into one URL and appends a controller segment. getServerFromURL cuts the host out of a URL
 * string. Host prefixes and protocol defaults come from decryptString, which maps values through
 * charTable while holding DecoderState.lock, and every public method reads and rewrites the static
 * step counters.
 */
package com.evberel.helper;

import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.decoder.state.DecoderState;
import com.evberel.webservice.WebService;

import java.nio.charset.Charset;

public class UrlUtils
{
	// state of the counter checks; an even step value on those checks throws
	private static int flowCounter = 1;
	/**
	 * Written by splitUri and getServerFromURL and read as the base of the next step by the other
	 * methods, so step values depend on the order of earlier calls; every update takes % 128 of a
	 * non-negative sum, which keeps it in 0..127.
	 */
	private static int flowCounterNext = 0;
	/**
	 * Lookup table that decryptString indexes; each entry minus tableOffset becomes one output
	 * character.
	 */
	private static char[] charTable = {};
	private static int tableOffset = 140;
	/**
	 * Together with useSubstitutionTable, picks which of the three input arrays decryptString
	 * maps; while this is true, only the key bytes are used.
	 */
	private static boolean useMappedTable = true;
	private static boolean useSubstitutionTable = true;

	/**
	 * Returns protocol + "://" + server + port + the path as adjusted by
	 * CheckString.addSlash2Path, followed by "/WorkstepController.", with every part taken from
	 * the Bundle built by splitUri.
	 */
	public static String createUrlPreFromQueryParameters(Uri uriParam)
	{
		String returnString = "";
		
		Bundle uriBundle = splitUri(uriParam);

		String protocol = uriBundle.getString("protocol");
		String server = uriBundle.getString("server");
		String port = uriBundle.getString("port");
		String path = uriBundle.getString("path");
		
		// The port value already holds its leading ":" or is empty, so no separator is inserted
		// between server and port.
		returnString = protocol + "://" + server + port + CheckString.addSlash2Path(path);

		String currentWebServiceUrl = returnString + "/" + "WorkstepController.";

		int flowStep = flowCounterNext + 71;
		flowCounter = flowStep % 128;
		if (flowStep % 2 == 0)
		{
			// ends in an ArithmeticException
			int divisionByZero = 28 / 0;
		}

		return currentWebServiceUrl;
	}

	/**
	 * Returns a Bundle in which port is ":n" only for a positive port number and "" otherwise,
	 * portnumber is the raw number (it can be -1), path is "" unless a non-blank "path" parameter
	 * exists, and FolderName may be null.
	 */
	public static Bundle splitUri(Uri uriParam)
	{
		int flowStep = flowCounter + 85;
		flowCounterNext = flowStep % 128;
		if (flowStep % 2 != 0)
		{
			uriParam.getScheme();
			uriParam.getQueryParameter("protocol");
			throw null;
		}
		
		int portnumber = -1;
		String port = "";
		String path = "";
		
		String uriScheme = uriParam.getScheme();
		String uriPath = uriParam.getQueryParameter("protocol");
		
		String protocol = uriScheme;
		// The "protocol" query parameter wins whenever it is present; when the scheme equals
		// AppMembers.sUrlKeySignificantScheme it is used even if absent, leaving protocol null for
		// the fallback further down.
		if ((uriScheme != null && uriScheme.equalsIgnoreCase(AppMembers.sUrlKeySignificantScheme) == true) || uriPath != null)
		{
			protocol = uriPath;
		}
		
		String server = uriParam.getQueryParameter("server");
		
		// Without a "server" parameter, the Uri host is used, and decoded prefixes decide whether
		// a leading part of the host is removed and the protocol replaced; replaceFirst treats the
		// decoded text as a regular expression.
		if (server == null)
		{
			flowStep = flowCounter + 91;
			flowCounterNext = flowStep % 128;
			
			server = uriParam.getHost();
			
			// tableIndex is the offset that decryptString adds to each key byte when indexing
			// charTable.
			int tableIndex = ImageFormat.getBitsPerPixel(0) + 128;
			Object[] decoded = new Object[1];
			decryptString("", null, null, tableIndex, decoded);
			if (server != null && !server.startsWith(((String) decoded[0]).intern()))
			{
				tableIndex = View.combineMeasuredStates(0, 0) + 127;
				decoded = new Object[1];
				decryptString("", null, null, tableIndex, decoded);
				if (server.startsWith(((String) decoded[0]).intern()))
				{
					tableIndex = (KeyEvent.getMaxKeyCode() >> 16) + 127;
					decoded = new Object[1];
					decryptString("", null, null, tableIndex, decoded);
					protocol = ((String) decoded[0]).intern();
					
					tableIndex = 126 - TextUtils.indexOf("", '0', 0, 0);
					decoded = new Object[1];
					decryptString("", null, null, tableIndex, decoded);
					server = server.replaceFirst(((String) decoded[0]).intern(), "");
				}
			}
			else if (server != null)
			{
				tableIndex = KeyEvent.keyCodeFromString("") + 127;
				decoded = new Object[1];
				decryptString("", null, null, tableIndex, decoded);
				protocol = ((String) decoded[0]).intern();
				
				tableIndex = 127 - (android.os.Process.myTid() >> 22);
				decoded = new Object[1];
				decryptString("", null, null, tableIndex, decoded);
				server = server.replaceFirst(((String) decoded[0]).intern(), "");
			}
		}
				
		// A protocol that is still null is replaced with a decoded default, so the Bundle always
		// carries a non-null protocol.
		if (protocol == null)
		{
			flowStep = flowCounterNext + 83;
			flowCounter = flowStep % 128;
			
			Object[] decoded = new Object[1];
			if (flowStep % 2 == 0)
			{
				decryptString("", null, null, 47 % View.MeasureSpec.getSize(1), decoded);
			}
			else
			{
				decryptString("", null, null, View.MeasureSpec.getSize(0) + 127, decoded);
			}
			protocol = ((String) decoded[0]).intern();
			
			flowStep = flowCounter + 89;
			flowCounterNext = flowStep % 128;
		}
		
		//
		// Dann st√∂bern wir mal am port herum.
		//
		try
		{
			// Integer.valueOf throws NumberFormatException when the parameter is missing or not
			// numeric; the catch then uses Uri.getPort, which is -1 when the Uri has no port.
			// Example: port=abc on a Uri with port 8080 logs a warning and yields 8080.
			String portTemp = uriParam.getQueryParameter("port");
			portnumber = Integer.valueOf(portTemp);
		}
		catch (Exception e)
		{
			SIGNificantLog.w("Significant", "createUrlPreFromQueryParameters: Konnte URL_KEY_PORT nicht auslesen.", e);
			portnumber = uriParam.getPort();
		}
		
		// Zero or a negative number leaves port empty, so the built URL has no ":" segment, while
		// portnumber keeps the raw value.
		if (portnumber > 0)
        {
			port = ":" + String.valueOf(portnumber);
        }

		String path1 = uriParam.getQueryParameter("path");
		if (path1 != null)
		{
			flowStep = flowCounterNext + 49;
			flowCounter = flowStep % 128;
			if (flowStep % 2 == 0)
			{
				TextUtils.isEmpty(path1.trim());
				throw null;
			}
			
			// A blank path parameter is ignored, and a non-blank one is stored untrimmed.
			if (TextUtils.isEmpty(path1.trim()) == false)
			{
				path = path1;
			}
		}

		String folderName = uriParam.getQueryParameter("FolderName");
		
		Bundle uriBundle = new Bundle();

		uriBundle.putString("server", server);
		uriBundle.putString("path", path);
		uriBundle.putString("port", port);
		uriBundle.putInt("portnumber", portnumber);
		uriBundle.putString("protocol", protocol);
		uriBundle.putString("FolderName", folderName);

		return uriBundle;
	}
	
	/**
	 * Trims the input and takes the host as starting after PROTOCOL_SEPARATOR and ending at the
	 * first ":" after it, else at the first "/", else at the end of the string. When the separator
	 * is missing, protocolBegin is -1, so the host is taken from index PROTOCOL_SEPARATOR.length()
	 * - 1 onward.
	 */
	public static String getServerFromURL(String currentServer)
	{
		StringBuilder serverURI = new StringBuilder(currentServer.trim());
		int protocolBegin = serverURI.indexOf(WebService.PROTOCOL_SEPARATOR); // check protocol
		int serverEnd = serverURI.indexOf(":", protocolBegin + WebService.PROTOCOL_SEPARATOR.length()); // check ports
		if (serverEnd < 0)
		{
			int flowStep = flowCounter + 75;
			flowCounterNext = flowStep % 128;
			serverEnd = serverURI.indexOf("/", protocolBegin + WebService.PROTOCOL_SEPARATOR.length()); // check path
			if (serverEnd < 0)
			{
				serverEnd = serverURI.length(); // neither port nor path
			}
		}
		String cutServerName = serverURI.substring(protocolBegin + WebService.PROTOCOL_SEPARATOR.length(), serverEnd);

		int flowStep = flowCounterNext + 73;
		flowCounter = flowStep % 128;
		if (flowStep % 2 == 0)
		{
			// ends in an ArithmeticException
			int divisionByZero = 53 / 0;
		}

		return cutServerName;
	}
	
	// decodes an encoded string by mapping its reversed values through charTable
	private static void decryptString(String key, String expectedKey, int[] expectedHash, int length, Object[] output) {
        String decryptedString;
        char[] expectedKeyChars = (expectedKey != null) ? expectedKey.toCharArray() : null;
        // ISO-8859-1 encodes each character as one byte, so the key length equals the number of
        // output characters; the bytes are signed (-128..127) before length is added.
        byte[] keyBytes = (key != null) ? key.getBytes(Charset.forName("ISO-8859-1")) : null;
    	 
        // DecoderState.length and DecoderState.index are shared static fields, so the lock keeps
        // concurrent calls from overwriting each other's loop state.
        synchronized (DecoderState.lock)
        {
		    char[] charTableLocal = charTable;
		    int fc = tableOffset;
		    if (useMappedTable) {
		    	// Characters are read in reverse. Example: key bytes {b0, b1} give cArr[0] =
		    	// charTable[b1 + length] - tableOffset and cArr[1] = charTable[b0 + length] -
		    	// tableOffset.
		    	char[] cArr = new char[DecoderState.length = keyBytes.length];
		    	DecoderState.index = 0;
		    	while (DecoderState.index < DecoderState.length) {
		    		cArr[DecoderState.index] = (char) (charTableLocal[(keyBytes[(DecoderState.length - 1) - DecoderState.index] + length)] - fc);
		    		DecoderState.index++;
		    	}
		    	decryptedString = new String(cArr);
		    } else if (useSubstitutionTable) {
		    	char[] cArr = new char[DecoderState.length = expectedKeyChars.length];
		    	DecoderState.index = 0;
		    	while (DecoderState.index < DecoderState.length) {
		    		cArr[DecoderState.index] = (char) (charTableLocal[(expectedKeyChars[(DecoderState.length - 1) - DecoderState.index] - length)] - fc);
		    		DecoderState.index++;
		    	}
		    	decryptedString = new String(cArr);
		    } else {
		    	// Same reverse mapping as the branch above, applied to expectedHash values.
		    	char[] cArr = new char[DecoderState.length = expectedHash.length];
		    	DecoderState.index = 0;
		    	while (DecoderState.index < DecoderState.length) {
		    		cArr[DecoderState.index] = (char) (charTableLocal[(expectedHash[(DecoderState.length - 1) - DecoderState.index] - length)] - fc);
		    		DecoderState.index++;
		    	}
		    	decryptedString = new String(cArr);
		    }
		}

        // The caller must pass an array with at least one slot; the result is written after the
        // lock is released.
        output[0] = decryptedString;
     }
}
