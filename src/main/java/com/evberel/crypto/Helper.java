package com.evberel.crypto;

import android.os.Process;
import android.util.Base64;
import android.view.ViewConfiguration;

import com.strings.decryption.CipherState;

import java.io.IOException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class Helper {
	/*=========== keys for string decryption ===========*/
	private static char keyC;
	private static char keyD;
	private static char keyA;
	private static char keyB;

	private static SecretKey cachedKey = null;

	// Base64 encoded key material, decrypted when the class is loaded
	private static String encodedKey;
	private static int counter=0;
	private static int phase = 1;


	static {
        initKeys();

		int value2 = (Process.myTid() >> 22) + 33;

        String value = decryptString("", value2);
        encodedKey = value.intern();

        int sum = counter + 45;
        phase = sum % 128;
        int temp = sum % 2;
	}

	protected static SecretKey getSecretKey() throws IOException {
		int sum = phase + 111;
		counter = sum % 128;
		int temp = sum % 2;
		SecretKey key = cachedKey;

		boolean temp2 = key == null;

		if (temp2 != true)
		{
        	return key;
		}

		int next = counter + 9;
		phase = next % 128;
		if (next % 2 != 0) {
			return createSecretKey();
		}
		// even counter: the key is still created, then the call fails
		createSecretKey();
		throw new NullPointerException();
	}


    private static SecretKey createSecretKey() throws IOException {
		byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
		int value5_4 = 3 - (ViewConfiguration.getKeyRepeatTimeout() >> 16);

        String value5 = decryptString("", value5_4);
        String stringeradi = value5.intern();


		cachedKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, stringeradi);
		int sum = counter + 115;
		phase = sum % 128;
		int steph5 = sum % 2;
		return cachedKey;
	}


	private static String decryptString(String input, int count) {

			final char[] data = (input != null) ? input.toCharArray() : null;

        char[] resultArray; //Final result

        synchronized (CipherState.lock) {
            // output buffer, same size as the input
            final char[] originalData = new char[data.length];

            // mix input data with key bytes
            // process 2 characters at once
            CipherState.position = 0;

            while (CipherState.position < data.length) {
                // buffer for 2 characters
                char[] mix = new char[2];

                // read text chars
                mix[0] = data[CipherState.position++];
                mix[1] = data[CipherState.position++];

                // 16 rounds
                for (int key = 16, sum = 58224; key-- > 0; sum -= 0x9e37) {
                    // apply cipher algorithm !
                    mix[1] -= (mix[0] + sum ^ (mix[0] << 4) + keyC ^ (mix[0] >>> 5) + keyD);
                    mix[0] -= (mix[1] + sum ^ (mix[1] << 4) + keyA ^ (mix[1] >>> 5) + keyB);

                }

                // write output data, 2 chars
                originalData[CipherState.position - 2] = mix[0];
                originalData[CipherState.position - 1] = mix[1];
            }
            resultArray = originalData;
            String result = new String(resultArray, 0, count); //Convert the char array to a string

            input = result;
        }
        return input;
	}

	static void initKeys() {
        keyC = '\u5880';
        keyD = '\uf7a3';
        keyA = '\u657b';
        keyB = '\u7c9d';
    }

}
