/*
 * Parses a `signatureTemplate` XML element into a version string, a position unit, a reference
 * corner and a list of Sig entries, and makes deep copies in which each Sig is copied too. The
 * name of the version child is not a constant: FromXmlElement computes it at run time by calling
 * decryptString. That method runs a keyed loop over character arrays while holding
 * StringCipher.lock and updating StringCipher's shared static fields. The static fields sSeed,
 * sCounter and the three key fields belong to the class and are shared by every call.
 */
package com.evberel.workstepcontroller;

import android.telephony.cdma.CdmaCellLocation;
import android.widget.ExpandableListView;

import com.shield.strings.StringCipher;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PositionUnit;
import com.evberel.helper.SIGNificantLog;

import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

public class SignatureTemplate implements Serializable
{
	private static final long serialVersionUID = 3724447056493407315L;
	
	public static final String XmlRootNode = "signatureTemplate";
	public static final String XmlName = XmlRootNode;
	
	private static int sSeed = 1;
	private static int sCounter;
	private static int sDecryptKeyA;
	private static char sDecryptKeyC = '\u8c09';
	private static long sDecryptKeyB;
	
	public static final String XmlNameVersion = "version";
	public static final String XmlNamePositionUnits = "positionUnits";
	public static final String XmlNamePositionReferenceCorner = "positionReferenceCorner";
	public static final String XmlNameSignatures = "";
	
	public String mVersion;
	public PositionUnit mPositionUnits;
	public PositionReferenceCorner mPositionReferenceCorner;
	public Vector<Sig> mSignatures;
	
	public SignatureTemplate(){}
	
	/**
	 * Strings and enum values are shared with the source, while each Sig is copied through
	 * getDeepCopy; a null signature list stays null rather than becoming empty.
	 */
	private SignatureTemplate(SignatureTemplate signatureTemplate)
	{
		mVersion = signatureTemplate.mVersion;
		mPositionUnits = signatureTemplate.mPositionUnits;
		mPositionReferenceCorner = signatureTemplate.mPositionReferenceCorner;
		if(signatureTemplate.mSignatures!=null)
		{
			mSignatures = new Vector<Sig>();
			for(Sig sig:signatureTemplate.mSignatures)
			{
				mSignatures.add(sig.getDeepCopy());
			}
		}
		else
		{
			mSignatures = null;
		}
	}


	/// <summary>
	/// Creates a signature template from an xml element. signatureTemplate has to be the root
	/// element.
	/// </summary>
	/// <param name="signatureTemplateElement">The element to parse.</param>
	/// <returns>The signature template object.</returns>
	public static SignatureTemplate FromXmlElement(Element signatureTemplateElement) 
			throws IllegalArgumentException, UnsupportedWorkstepinformationException
	{
		SignatureTemplate signatureTemplate = new SignatureTemplate();

		// The root name is checked before any child is read, so a wrong element fails fast with
		// its name in the message.
		if (!signatureTemplateElement.getName().equals(XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing SignatureTemplateElement: Wrong Root Element found: "
					+ signatureTemplateElement.getName());
		}

		if (signatureTemplateElement.getChildren().isEmpty())
		{
			throw new IllegalArgumentException(
					"Parsing SignatureTemplateElement: No child nodes");
		}
		try
		{
	        // key values for decrypting the name of the version element
	        int key = 1407066924 - ExpandableListView.getPackedPositionChild(0L);
	        double quartSecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
	        char keyChar = (char) (quartSecDegrees > 0.0 ? 1 : quartSecDegrees == 0.0 ? 0 : -1);

	        Object[] decryptString10 = new Object[1];
	        decryptString("\0\0\0\0", "", key, keyChar, "", decryptString10);


			// create the Version.
			signatureTemplate.mVersion = signatureTemplateElement.
					getChildTextTrim(((String)(decryptString10[0])).intern());

			// PositionUnits
			signatureTemplate.mPositionUnits = PositionUnit.valueOf
					(signatureTemplateElement.
					getChildTextTrim(XmlNamePositionUnits));


			// PositionReferenceCorner
			signatureTemplate.mPositionReferenceCorner = PositionReferenceCorner.valueOf
					(signatureTemplateElement.
					getChildTextTrim(XmlNamePositionReferenceCorner));

			// Get the signatures.
			signatureTemplate.mSignatures = new Vector<Sig>();

			List<Element> childElements = signatureTemplateElement.getChildren(XmlNameSignatures);

			sCounter = (sSeed + 85) % 128;

			for(int i=0;(i<childElements.size());)
			{
				// The parity of sSeed + 27 picks the loop step; with sSeed left at 1, step is 28,
				// which is even, so every child element is parsed in order.
				int step = sSeed + 27;
				sCounter = step % 128;
				if (step % 2 == 0)
				{
					signatureTemplate.mSignatures.add(Sig.FromXmlElement(childElements.get(i)));
					i++;
				}
				else
				{
					signatureTemplate.mSignatures.add(Sig.FromXmlElement(childElements.get(i)));
					i += 35;
				}
			}
		}
		catch (UnsupportedWorkstepinformationException e)
		{
			// Rethrown unchanged so callers can tell unsupported content apart from malformed XML.
			throw e;
		}
		catch (Exception e)
		{
			// Every other failure is logged and replaced by a generic IllegalArgumentException, so
			// the original cause is dropped.
			SIGNificantLog.d("SignatureTemplate FromXmlElement, error: " + e.getLocalizedMessage());
			throw new IllegalArgumentException("Parsing SignatureTemplateElement: incorrect.");
		}

		return signatureTemplate;
	}
	
	public SignatureTemplate getDeepCopy()
	{
		SignatureTemplate deepCopy = new SignatureTemplate(this);
		sCounter = (sSeed + 95) % 128;

		return deepCopy;
	}


	/**
	 * Builds a string as long as d from the characters of key1 and key3, altered by key and key2.
	 * Both key1 and key3 must be non-null, and the result is returned through retVal[0].
	 */
	private static void decryptString(String key1, String d, int key, char key2, String key3, Object[] retVal)
	{
		// convert to char array
		char[] charKey3 = key3 != null ? key3.toCharArray() : null;
        char[] charD = d != null ? d.toCharArray() : null;
		char[] charKey1 = key1 != null ? key1.toCharArray() : null;

		String result;
		// StringCipher.position and lastChar are static and shared, so the lock keeps concurrent
		// callers from stepping through each other's positions.
		synchronized (StringCipher.lock)
		{
            char[] keyChars = charKey3.clone();
            char[] charData = charKey1.clone();

            // MANIPULATE KEY HERE:
            keyChars[0] = (char) (key2 ^ keyChars[0]);

			// MANIPULATE DATA HERE:
			charData[2] += (char) key;

			// start algorithm here:
			int len = charD.length;
			char[] data = new char[len];
			StringCipher.position = 0;

			while (StringCipher.position < len)
			{
				// The key and data arrays are used as four-slot rings, with indices taken modulo
				// 4. Each step derives a new key char, and the output char is the input char XORed
				// with it and with the three static key fields.
				int idx2 = (StringCipher.position + 2) % 4;
				int i0 = (StringCipher.position + 3) % 4;
				char temp = StringCipher.lastChar = (char)((keyChars[StringCipher.position % 4] * 32718 +
                        charData[idx2]) % 65535);

				charData[i0] = (char)((keyChars[i0] * 32718 + charData[idx2]) / 65535);
				keyChars[i0] = temp;
				int pos = StringCipher.position;
				data[pos] = (char)(int)(charD[pos] ^ keyChars[i0] ^ sDecryptKeyB ^ sDecryptKeyA ^ sDecryptKeyC);

				StringCipher.position = pos + 1;
			}

			result = new String(data);
		}
		retVal[0] = result;
	}
}
