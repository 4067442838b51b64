/*
 * Holds one side of a key agreement. The constructor makes a P-256 (prime256v1) EC key pair, and
 * getPublicKey exports its point as X and Y byte arrays. exchangePublicKey turns the peer's X and
 * Y into a public key, runs ECDH and keys one AES encryptor and one decryptor with the raw shared
 * secret. encrypt and decrypt return null until an exchange has succeeded. After that they
 * zero-pad input to whole 16-byte blocks and process each block on its own, and a later exchange
 * replaces both engines.
 */
package com.evberel.signonphone.local;

import android.util.Pair;

import com.evberel.helper.SIGNificantLog;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SOPAccessoryCommunicationEncryption {
    private final static String DEBUG_TAG = "SOPAccessoryCommunicationEncryption";
    private ECPrivateKey mPrivateKey;
    private ECPublicKey mPublicKey;

    private AESEngine _aesEncryptor;
    private AESEngine _aesDecryptor;

    public SOPAccessoryCommunicationEncryption() {
        try {
            BouncyCastleProvider bouncyCastleProvider = new org.bouncycastle.jce.provider.BouncyCastleProvider();
            // Removed first because Security.addProvider does not add a provider whose name is
            // already installed.
            Security.removeProvider(bouncyCastleProvider.getName());
            Security.addProvider(bouncyCastleProvider);

            // create keys
            ECGenParameterSpec ecSpec = new ECGenParameterSpec("prime256v1");
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(ecSpec, new SecureRandom());
            KeyPair kp = kpg.generateKeyPair();
            mPublicKey = (ECPublicKey) kp.getPublic();
            mPrivateKey = (ECPrivateKey) kp.getPrivate();
        } catch (Exception e) {
            // On failure both keys stay null. getPublicKey then returns two empty arrays, and
            // exchangePublicKey has no private key to initialise with.
            SIGNificantLog.e(DEBUG_TAG, "Failed to generate public/private keys:", e);
        }
    }

    public Pair<byte[], byte[]> getPublicKey() {
        // Coordinates are written as minimal unsigned big-endian bytes, so a coordinate with a
        // leading zero byte comes out shorter than 32 bytes.
        return (mPublicKey != null ?
                new Pair<byte[], byte[]>(
                        BigIntegerExtension.convertBigIntegerToBytes(mPublicKey.getW().getAffineX()),
                        BigIntegerExtension.convertBigIntegerToBytes(mPublicKey.getW().getAffineY())
                ) :
                new Pair<byte[], byte[]>(new byte[0], new byte[0]));
    }

    public void exchangePublicKey(byte[] peerPublicKeyX, byte[] peerPublicKeyY) {
        try {
            KeyFactory ecKeyFact = KeyFactory.getInstance("EC");

            // create our key agreement object (using ECDH)
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(mPrivateKey);

            // get the ECDomainParameters for our created curve.
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            // Looks up the same named curve as the constructor, so the peer point is rebuilt on
            // the curve our private key belongs to.
            parameters.init(new ECGenParameterSpec("prime256v1"));
            ECParameterSpec ecParameters = parameters.getParameterSpec(ECParameterSpec.class);

            // re-create the peerPublicKey
            ECPoint ecPoint = new ECPoint(
                    BigIntegerExtension.convertBytesToBigInteger(peerPublicKeyX),
                    BigIntegerExtension.convertBytesToBigInteger(peerPublicKeyY)
            );
            ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(ecPoint, ecParameters);
            PublicKey peerPublicKey = ecKeyFact.generatePublic(ecPublicKeySpec);

            // create shared secret
            ka.doPhase(peerPublicKey, true);
            // On P-256 the ECDH secret is 32 bytes, so each engine below is keyed as AES-256.
            byte[] sharedSecret = ka.generateSecret();

            // init encryption
            _aesEncryptor = new AESEngine();
            _aesEncryptor.init(true, new KeyParameter(sharedSecret));
            // Separate engines are needed because init fixes an AESEngine's direction; both use
            // the same key.
            _aesDecryptor = new AESEngine();
            _aesDecryptor.init(false, new KeyParameter(sharedSecret));
        } catch (Exception e) {
            SIGNificantLog.e(DEBUG_TAG, "Failed to generate shared secret:", e);
            // Rethrown unchecked so the caller learns the exchange failed. If the failure comes
            // before the engines are rebuilt, the previous ones stay in use.
            throw new IllegalStateException("Failed to generate shared secret", e);
        }
    }

    public byte[] encrypt(byte[] plainText) {
        byte[] recoveredMsg = null;

        if (_aesEncryptor != null && plainText != null) {
            // pad with zero bytes to a multiple of the block size
            byte paddedText[] = plainText;
            // Example: 20 bytes with a 16-byte block give rem 4, so 12 zero bytes are appended for
            // 32 bytes of input; the padding is never stripped.
            int rem = plainText.length % _aesEncryptor.getBlockSize();

            if (rem != 0) {
                int pads = _aesEncryptor.getBlockSize() - rem;
                paddedText = Arrays.copyOf(plainText, plainText.length + pads);
            }

            recoveredMsg = new byte[paddedText.length];

            // encrypt
            int offset = 0;
            while (offset < paddedText.length) {
                // processBlock returns the block size, moving offset 16 bytes per step until the
                // whole padded array is done.
                offset += _aesEncryptor.processBlock(paddedText, offset, recoveredMsg, offset);
            }
        }

        return recoveredMsg;
    }

    public byte[] decrypt(byte[] encryptedText) {
        byte[] recoveredMsg = null;

        if (_aesDecryptor != null && encryptedText != null) {
            // pad with zero bytes to a multiple of the block size
            byte paddedText[] = encryptedText;
            // Uses the same zero padding as encrypt; the plain result keeps any zero bytes the
            // sender padded with.
            int rem = encryptedText.length % _aesDecryptor.getBlockSize();

            if (rem != 0) {
                int pads = _aesDecryptor.getBlockSize() - rem;
                paddedText = Arrays.copyOf(encryptedText, encryptedText.length + pads);
            }

            recoveredMsg = new byte[paddedText.length];

            // decrypt
            int offset = 0;
            while (offset < paddedText.length) {
                offset += _aesDecryptor.processBlock(paddedText, offset, recoveredMsg, offset);
            }
        }

        return recoveredMsg;
    }

    private static class BigIntegerExtension {
        public static BigInteger convertBytesToBigInteger(byte[] bytes) {
            // Builds an upper-case hex string and parses it as a positive number: bytes 0x01 and
            // 0xFF give 01FF, which is 511.
            StringBuilder sb = new StringBuilder(bytes.length << 1);
            for (byte b : bytes) {
                int i = (int) b & 0xff;
                sb.append(String.format("%02X", i));
            }
            return new BigInteger(sb.toString(), 16);
        }

        public static byte[] convertBigIntegerToBytes(BigInteger biginteger) {
            // Inverse of the above: 511 gives 1ff, which is padded to 01ff and becomes bytes 0x01
            // and 0xFF. Short.parseShort plus the byte cast map ff to -1.
            String s = biginteger.toString(16);
            if (s.length() % 2 != 0) {
                // Pad with 0
                s = "0" + s;
            }
            byte[] bytes = new byte[s.length() / 2];
            for (int i = 0; i < s.length(); i += 2) {
                bytes[i / 2] = (byte) Short.parseShort(s.substring(i, i + 2), 16);
            }
            return bytes;
        }
    }
}
