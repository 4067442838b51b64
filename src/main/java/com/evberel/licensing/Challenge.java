/*
 * Produces a device challenge as the hex SHA-1 digest of the device user ID, and checks whether a
 * hex challenge matches a binding string. The check first rejects blank inputs and challenges
 * whose decoded length fits neither SHA-1 nor SHA-256. It then hashes the binding with SHA-1 and,
 * if that does not match, with SHA-256, comparing byte by byte.
 */
package com.evberel.licensing;

import com.evberel.enums.DigestAlgorithms;
import com.evberel.helper.CheckString;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.HashBinding;

import exceptions.ProductLicenseException;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class Challenge {

    /**
     * Digest sizes in bytes; as hex they are 40 and 64 characters.
     */
    private static final int mSha1Length = 20;
    private static final int mSha256Length = 32;

    private static byte[] calculateBindingBytes(final String data) throws NoSuchAlgorithmException {
        return calculateBindingBytes(data, DigestAlgorithms.Sha1);
    }


	private static byte[] calculateBindingBytes(final String data, DigestAlgorithms hashAlgorithm) throws NoSuchAlgorithmException {
		final byte[] bindingBytes;
		
        // getBytes uses the platform default charset, so the same text may hash differently on a
        // platform with another default.
        final HashBinding hashBinding = HashBinding.fromData(data.getBytes(), hashAlgorithm);
		bindingBytes = hashBinding.getHash();
		
		return bindingBytes;
	}

    /**
     * Returns null instead of throwing when reading the user ID or hashing fails.
     */
    public static String getChallengeAsString(){
        byte[] bindingByte;
        try {
            bindingByte = Challenge.calculateBindingBytes(DeviceUuidFactory.getUserIdAsString());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        final String hashBindingString = Hex.toHexString(bindingByte);
        return hashBindingString;
    }



	private static boolean IsValidChallenge(final String challenge) {
		final byte[] challengeBytes = Hex.decode(challenge);
		// Only the length is checked here; for example, a 40-character hex string decodes to 20
		// bytes and passes.
		return challengeBytes.length == mSha1Length || challengeBytes.length == mSha256Length;
	}
	
	public static boolean CheckChallengeBinding(final String challenge, final String urlAndReleaseId) throws ProductLicenseException, NoSuchAlgorithmException {
        if(CheckString.isNullOrEmptyOrOnlyWhiteSpace(challenge)) throw new ProductLicenseException("challenge must not be null or empty");
        if(CheckString.isNullOrEmptyOrOnlyWhiteSpace(urlAndReleaseId)) throw new ProductLicenseException("binding must not be null or empty");
        if(!IsValidChallenge(challenge)) throw new ProductLicenseException( "challenge "+challenge+" is of incorrect format!" );
		
		boolean result = false;
		// SHA-1 is tried first; SHA-256 is tried only when SHA-1 does not match.
		result = CheckChallengeBinding(challenge, urlAndReleaseId, DigestAlgorithms.Sha1);
		if(result) return true;
		result = CheckChallengeBinding(challenge, urlAndReleaseId, DigestAlgorithms.Sha256);
		return result;
	}

	private static boolean CheckChallengeBinding(final String challenge, final String binding, final DigestAlgorithms algorithm) throws NoSuchAlgorithmException {
		final byte[] bindingBytes = calculateBindingBytes(binding, algorithm);
		final byte[] challengeBytes = Hex.decode(challenge);
		
		// A length mismatch means the challenge fits the other algorithm, for example a 20-byte
		// challenge against a 32-byte SHA-256 hash.
		if(bindingBytes.length != challengeBytes.length) return false;
		
		for(int i = 0; i<bindingBytes.length ; i++)
		{
			if(bindingBytes[i] != challengeBytes[i]) return false;
		}

		return true;
	}

}
