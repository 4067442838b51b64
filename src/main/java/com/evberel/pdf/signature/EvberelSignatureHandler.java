package com.evberel.pdf.signature;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.cipher.state.CipherState;
import com.pdftron.sdf.SignatureHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class EvberelSignatureHandler extends SignatureHandler
{
	private static char gridSize = '\u0005';
	private static char[] cipherTable = {};

	private String password;
	private int resourceId;

	private ArrayList<Byte> dataBuffer;

	public EvberelSignatureHandler(int resourceId, String password)
	{
		this.resourceId = resourceId;
		this.password = password;
		dataBuffer = new ArrayList<Byte>();
	}

	@Override
	public String getName()
	{
		long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
		int length = 14 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1);
		byte shift = (byte) (80 - View.resolveSizeAndState(0, 0, 0));
		Object[] result = new Object[1];
		decodeString(length, "", shift, result);
		return ((String) result[0]).intern();
	}

	@Override
	public void appendData(byte[] data)
	{
		for (byte b : data)
			dataBuffer.add(b);
	}

	@Override
	public boolean reset()
	{
		dataBuffer.clear();
		return true;
	}

	@Override
	public byte[] createSignature()
	{
		InputStream keyStoreInput = null;
		try
		{
			try
			{
				Provider provider = new BouncyCastleProvider();
				Security.removeProvider(provider.getName());
				Security.addProvider(provider);

				KeyStore ks = KeyStore.getInstance("PKCS12");
				keyStoreInput = AppContext.mResources.openRawResource(resourceId);
				ks.load(keyStoreInput, password.toCharArray());

				Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements())
				{
					String alias = aliases.nextElement();
					SIGNificantLog.d("EvberelSignatureHandler -> createSignature: Alias: " + alias);
					PrivateKey privateKey = (PrivateKey)ks.getKey(alias, password.toCharArray());
					Certificate[] certChain = ks.getCertificateChain(alias);
					if (privateKey == null && certChain == null)
						continue;

					List<Certificate> certList = Arrays.asList(certChain);

					JcaCertStore certs = new JcaCertStore(certList);
					CMSSignedDataGenerator sgen = new CMSSignedDataGenerator();
					int algorithmNameLength = KeyEvent.normalizeMetaState(0) + 13;
					byte algorithmNameShift = (byte) (android.os.Process.getGidForName("") + 94);
					Object[] decoded = new Object[1];
					decodeString(algorithmNameLength, "", algorithmNameShift, decoded);
					String algorithmName = ((String) decoded[0]).intern();
					ContentSigner signer = new JcaContentSignerBuilder(algorithmName).build(privateKey);
					DigestCalculatorProvider digestProvider = new JcaDigestCalculatorProviderBuilder().build();
					sgen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestProvider).build(signer, (X509Certificate)certChain[0]));
					sgen.addCertificates(certs);

					byte dataBytes[] = new byte[dataBuffer.size()];
					for (int i=0; i < dataBuffer.size(); i++)
						dataBytes[i] = dataBuffer.get(i);

					CMSProcessableByteArray msg1 = new CMSProcessableByteArray(dataBytes);
					CMSSignedData signedData = sgen.generate(msg1, false);
					byte[] signedDataBytes = signedData.getEncoded();

					ASN1Primitive asn1SignedData =  ASN1Primitive.fromByteArray(signedDataBytes);
					byte[] asn1Bytes = asn1SignedData.getEncoded("");
					return asn1Bytes;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				GeneralUtils.closeQuietly(keyStoreInput);
			}
		}

		catch (Throwable throwable) { throw throwable; }

		// Return null if no signature could be created
		SIGNificantLog.e("EvberelSignatureHandler createSignature: Cannot create signature!", null);
		return null;
	}

	// Decodes an obfuscated string with a grid cipher and stores it in result[0]
	private static void decodeString(int length, String encoded, byte shift, Object[] result)
	{
		char[] source = encoded != null ? encoded.toCharArray() : null;
		String decoded;
		synchronized (CipherState.lock)
		{
			char[] table = cipherTable;
			char size = gridSize;
			char[] output = new char[length];
			int pairedLength;
			if (length % 2 != 0)
			{
				pairedLength = length - 1;
				output[pairedLength] = (char) (source[pairedLength] - shift);
			}
			else
			{
				pairedLength = length;
			}
			if (pairedLength > 1)
			{
				CipherState.index = 0;
				while (CipherState.index < pairedLength)
				{
					CipherState.first = source[CipherState.index];
					CipherState.second = source[CipherState.index + 1];
					if (CipherState.first == CipherState.second)
					{
						output[CipherState.index] = (char) (CipherState.first - shift);
						output[CipherState.index + 1] = (char) (CipherState.second - shift);
					}
					else
					{
						CipherState.firstRow = CipherState.first / size;
						CipherState.firstColumn = CipherState.first % size;
						CipherState.secondRow = CipherState.second / size;
						CipherState.secondColumn = CipherState.second % size;
						if (CipherState.firstColumn == CipherState.secondColumn)
						{
							CipherState.firstRow = (CipherState.firstRow + size - 1) % size;
							CipherState.secondRow = (CipherState.secondRow + size - 1) % size;
							int firstPosition = CipherState.firstRow * size + CipherState.firstColumn;
							int secondPosition = CipherState.secondRow * size + CipherState.secondColumn;
							int index = CipherState.index;
							output[index] = table[firstPosition];
							output[index + 1] = table[secondPosition];
						}
						else if (CipherState.firstRow == CipherState.secondRow)
						{
							CipherState.firstColumn = (CipherState.firstColumn + size - 1) % size;
							CipherState.secondColumn = (CipherState.secondColumn + size - 1) % size;
							int firstPosition = CipherState.firstRow * size + CipherState.firstColumn;
							int secondPosition = CipherState.secondRow * size + CipherState.secondColumn;
							int index = CipherState.index;
							output[index] = table[firstPosition];
							output[index + 1] = table[secondPosition];
						}
						else
						{
							int firstPosition = CipherState.firstRow * size + CipherState.secondColumn;
							int secondPosition = CipherState.secondRow * size + CipherState.firstColumn;
							int index = CipherState.index;
							output[index] = table[firstPosition];
							output[index + 1] = table[secondPosition];
						}
					}
					CipherState.index += 2;
				}
			}
			for (int i = 0; i < length; i++)
				output[i] ^= 0x359a;
			decoded = new String(output);
		}
		result[0] = decoded;
	}
}
