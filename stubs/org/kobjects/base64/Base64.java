// Stand-in for org.kobjects.base64.Base64 (kobjects library, not served): the two calls the app
// makes, Base64 text from bytes and bytes from Base64 text, handed on to java.util.Base64. Decoding
// skips line breaks and other characters outside the Base64 alphabet.
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
