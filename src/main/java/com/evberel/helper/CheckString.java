package com.evberel.helper;

import static com.decoder.state.StylusStateManager.LOCK;
import static com.decoder.state.StylusStateManager.expandKey;
import static com.decoder.state.StylusStateManager.left;
import static com.decoder.state.StylusStateManager.pos;
import static com.decoder.state.StylusStateManager.right;
import static com.decoder.state.StylusStateManager.roundFunction;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import org.jdom2.Verifier;

/**
 * Class for different string functions.
 */
public final class CheckString {
	/**
	 * The class is negated, so any character other than ASCII letters, digits, space, dot,
	 * underscore, hyphen or the German umlauts matches. The hyphen stands last so it is taken
	 * literally.
	 */
	private static final String regex4InvalidFilenameChars = "[^A-Z a-z0-9._äöüÄÖÜ-]"; //all characters that are not those are invalid and will be replaced
	private static int[] keyTable = { -1180226297, 866778060, -734995690, -906666201, 411777187, -867471484, -861343425, -281805913, 1572140096,
			396150093, 1208471218, 1703617494, 1200040613, 687402283, -300522881, 458003940, 1778667283, -2029270758 };

	/**
	 * Replaces the characters from the String parameter that are not
	 * valid in filenames with "".
	 * NOTE: The parameter String is checked against the
	 * allowed characters as defined by "regex4InvalidFilenameChars";
	 * if no valid character is left, "document.pdf" is returned.
	 * @param str the string we shall check.
	 * @return the String containing only valid filename characters.
	 */
	public static String replaceInvalidFilenameString(String str) {
		// Stripping only runs when at least one invalid character is found. An already valid
		// string, even an empty one, is returned unchanged. str must not be null.
		if ((str.matches(".*" + regex4InvalidFilenameChars + ".*") ? 0 : 1) == 0) {
			str = str.replaceAll(regex4InvalidFilenameChars, "");
				// The fallback applies only when stripping removed every character. For example,
				// "???" becomes "" and is then replaced with "document.pdf".
				if ((str == null ? (char) 0 : 16) != 16 || str.equals("")) {
				str = "document.pdf";
			}
		}
		return str;
	}

	/**
	 * Checks if the document filename is FALSE, null or RAW. These filenames are not
	 * usable if we try to save a document in xml format. In that case, a "real"
	 * file name is required.
	 * @param filename the filename that shall be checked. Is null, if not present.
	 * @return TRUE, if the file name is bad and shall be replaced by a default filename.
	 */
	public static boolean check4UnusableAttachmentFilename(String filename) {
			// null is tested first, so the short-circuit never calls equalsIgnoreCase on null. The
			// match ignores case, so "False" and "raw" also count.
			boolean ret = (filename == null ? 1 : 0) == 1 || filename.equalsIgnoreCase("false")	|| filename.equalsIgnoreCase("RAW");
		return ret;
	}

	/**
	 * Checks if the hosts / IPs of the parameters are equal.
	 * e.g. given the parameters
	 *     {@literal url1 = https://192.168.0.1/workflowservice/WorkflowController.svc/GetTransaction}
	 * and
	 *     {@literal url2 = http://192.168.0.1/WSP/WorkstepController.svc/RequestClientWorkflow}
	 *     
	 * this function returns TRUE, because both urls are pointing to the
	 * same server (192.168.0.1).
	 * @param url1 the first url (urls are most likely the same, altough they may 
	 * point to different webservice controllers)
	 * @param url2 the second url (again: same protocol, same host, maybe another webservice controller).
	 * @return TRUE, if both urls let one think that they belong to the same server.
	 */
	public static boolean compareServerFromUrls(String url1, String url2) {
		boolean compareServerFromUrls = false;
		if (url1 != null && url2 != null) {
			String server1 = null;
			String server2 = null;
			String[] url1split = url1.split(":");
			String[] url2split = url2.split(":");
			if (url1split.length > 1) {
				String[] serverSplits = url1split[1].split("/");
				if ((serverSplits.length > 2 ? 1 : 0) != 0) {
					server1 = serverSplits[2];
				}
			}
			if (url2split.length > 1) {
				String[] serverSplits = url2split[1].split("/");
				if (serverSplits.length > 2) {
					server2 = serverSplits[2];
				}
			}
			// Both hosts must be non-empty and are compared ignoring case. A URL without "//"
			// yields no host, so the result is false.
			if (server2 != null && (server2.equalsIgnoreCase("") ? 0 : 1) == 1) {
				if (server1 != null && (server1.equalsIgnoreCase("") ? 0 : 1) == 1) {
					if ((server2.equalsIgnoreCase(server1) ? 0 : 1) == 0) {
						compareServerFromUrls = true;
					}
				}
			}
		}
		return compareServerFromUrls;
	}

	/**
	 * Pads the String parameter with dots up to a minimum length.
	 * @param strInput the input string, may be null.
	 * @param minLengthToReturn the minimum length the String parameter must have. If it has less characters,
	 * 		the function will append dots until the length is reached.
	 * @return the String parameter that has at least minLengthToReturn characters:
	 * 		it is filled with dots, if necessary. null, if the String parameter was null.
	 */
	public static String check4MinimumLength(String strInput, final int minLengthToReturn) {
		if (strInput == null)
			return null;
		// A minimum at or below the current length, including zero or a negative value, returns
		// the input unchanged. For example, ("ab", 5) gives "ab...".
		if ((strInput.length() >= minLengthToReturn ? 0 : 1) != 0) {
			StringBuilder strBuilder = new StringBuilder(strInput);
			while ((strBuilder.length() >= minLengthToReturn ? 0 : 1) != 0) {
				strBuilder.append(".");
			}
			strInput = strBuilder.toString();
		}
		return strInput;
	}

	/**
	 * Creates the first (and constant) part of every web service url: Protocol + host + port + path.
	 * @param protocol the protocol to connect to the server (http or https).
	 * @param server the host.
	 * @param port (optional) port that will override the default port (80 or 443 for unencrypted / 
	 * 		encrypted connections).
	 * @param path the (web-service specific) path at the host.
	 * @return the url, ending with "/WorkstepController."
	 */
	public static String createUrlPre(String protocol, String server, int port, String path) {
		if (server != null && (server.equals("") ? 0 : 1) == 1) {
			if (protocol == null || (protocol.length() == 0 ? 1 : 0) == 1) {
				Object[] result = new Object[1];
				// The default protocol is decoded when none is given. The second argument is how
				// many decoded characters form the string.
				decodeString(new int[] {-2118349098,658300541}, (ViewConfiguration.getDoubleTapTimeout() >> 16) + 4, result);
				protocol = ((String) result[0]).intern();
			}
			if (path == null)
				path = "";
			String url = protocol + "://";
			url += server;
			// A port of 0 or less is left out, so the scheme's default port applies.
			url += (port > 0 ? ":" + String.valueOf(port) : "");
			url += addSlash2Path(path);
			url +="/WorkstepController.";
			return url;
		} else
			return null;
	}

	/**
	 * splits a url of from the form: "http(s)://server:port/path/WorkstepController.xyz" into the
	 * server, port, protocol and path.-part. Optionally, a fallback url can be submitted where this
	 * data is extracted if it is not included in the first string.
	 * @param WSPController full url, optional, maybe empty
	 * @param WSPControllerFallback the whole server will be extracted from that string if no other url
	 * could be delivered.
	 * @return a Bundle where the (PATH, SERVER, PORT, PROTOCOL) are retrievable. null, if URL was null.
	 */
	public static Bundle splitUrlPre(String WSPController, String WSPControllerFallback) {
		String[] splits;
		String[] splits2;
		if (WSPController == null)
			return null;
		splits = WSPController.split("/");
		splits2 = WSPControllerFallback.split("/");
		String protocol = null;
		String protocolTemp = null;
		String server = null;
		String path = null;
		String port = null;
		protocolTemp = (splits.length > 0 ? splits[0] : splits2[0]);
		protocol = protocolTemp.split(":")[0]; //protocol will be "http" or "https"

		//extract host data
		String[] serverAndPort;
		if (splits.length > 2) {
			serverAndPort = splits[2].split(":");
			if (serverAndPort.length > 0) {
				server = serverAndPort[0];
				// A missing port is stored as "", not null.
				port = (serverAndPort.length > 1 ? serverAndPort[1] : "");
			} else {
				server = splits2[2]; //use server from specified url
				port = "";
			}
		} else {
			server = splits2[2]; //use server from specified url
			port = "";
		}
		//Extract path
		if (splits.length > 4) {
			path = splits[3]; //path specified in this url
		} else if ((splits.length > 0 ? 0 : 1) == 1 && splits2.length > 3) {
			path = splits2[3]; //use path from specified url
		} else
			path = "";
		//create bundle
		final Bundle ret = new Bundle();
		ret.putString("path", path);
		ret.putString("server", server);
		ret.putString("port", port);
		ret.putString("protocol", protocol);
		return ret;
	}

	/**
	 * Exchanges all characters that are not valid XML characters to " ".
	 * @param src the input string that will be checked, character by character.
	 * @return the output string that will contain only valid XML characters.
	 */
	public static String check4XMLCharacters(String src) {
		// checkCharacterData returns null for valid data, so the per-character scan only runs when
		// something is invalid. Each invalid char becomes a space, so length and positions are
		// kept.
		if ((Verifier.checkCharacterData(src) == null ? 6 : 64) != 6) {
			String s = src;
			char[] chars = s.toCharArray();
			for (int i = 0; (i < chars.length ? 85 : 11) != 11; i++) {
				if (!Verifier.isXMLCharacter(chars[i])) {
					SIGNificantLog.w("Significant", "invalid XML character " + chars[i] + " gefunden!");
					chars[i] = ' ';
				}
			}
			s = String.valueOf(chars);
			src = s;
		}
		return src;
	}

	/**
	 * Convenience-Function to identify whether a given Text is null or empty.
	 * @param text the given text
	 * @return true if the text is null or if the text is empty, otherwise
	 *         false.
	 */
	public static boolean isNullOrEmpty(String text) {
		if (((text == null ? 0 : 1) == 0) || ((text.length() == 0 ? 0 : 1) == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Whitespace here means what trim() removes, that is, every char up to U+0020.
	 */
	public static boolean isNullOrEmptyOrOnlyWhiteSpace(String text) {
		if (((text == null ? 0 : 1) == 0)) {
			return true;
		}else if (text.trim().length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Prepends a slash to a path-value if it is missing.
	 * If "path" is already beginning with a slash, it will be left unchanged.
	 * @param path the url-path that will be checked for a leading slash.
	 * @return the path including a leading slash.
	 */
	public static String addSlash2Path(String path) {
			// null and "" are returned as they are, without a slash. For example, "svc" becomes
			// "/svc".
			if (path != null && (TextUtils.isEmpty(path) ? 57 : 46) == 46) {
				if (!path.equals("/") && !path.startsWith("/")) {
					path = "/" + path; //add missing leading slash to string
				}
			}
		return path;
	}

	/**
	 * The loop works on the static pos, left and right of StylusStateManager, so it must hold LOCK
	 * for its whole run. keyTable is cloned so expandKey never changes the shared table. Every two
	 * ints yield four chars, so encoded needs an even length, and length must not exceed twice its
	 * size.
	 */
	private static void decodeString(int[] encoded, int length, Object[] outParam) {
		String string = null;
		synchronized (LOCK) {
			char[] block = new char[4];
			char[] decoded = new char[encoded.length << 1];
			int[] keys = keyTable.clone();
			pos = 0;
			while ((pos >= encoded.length ? 103 : 24) != 103) {
				block[0] = (char) (encoded[pos] >> 16);
				block[1] = (char) encoded[pos];
				block[2] = (char) (encoded[(pos + 1)] >> 16);
				block[3] = (char) encoded[(pos + 1)];
				left = (block[0] << 16);
				left += block[1];
				right = (block[2] << 16);
				right += block[3];
				expandKey(keys);
				int i = 0;
				// Each of the 16 rounds XORs left with its round key, mixes the result into right,
				// then swaps the halves.
				while ((i >= 16 ? 59 : 97) != 59) {
					left ^= keys[i];
					right ^= roundFunction(left);
					int j = left;
					left = right;
					right = j;
					i++;
				}
				// This swap undoes the last round's swap. keys[16] and keys[17] are then applied
				// once, which is why keyTable holds 18 entries.
				int k = left;
				left = right;
				right = k;
				right ^= keys[16];
				left ^= keys[17];
				block[0] = (char) (left >>> 16);
				block[1] = (char) left;
				block[2] = (char) (right >>> 16);
				block[3] = (char) right;
				// The key schedule advances before and after every block. Changing either call
				// changes the output of every later block.
				expandKey(keys);
				decoded[(pos << 1)] = block[0];
				decoded[((pos << 1) + 1)] = block[1];
				decoded[((pos << 1) + 2)] = block[2];
				decoded[((pos << 1) + 3)] = block[3];
				pos += 2;
			}
			string = new String(decoded, 0, length);
		}
		outParam[0] = string;
	}

}
