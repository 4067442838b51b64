/*
 * Reads Modification XML elements into records of a type, client, user, transaction and reference
 * ID, plus an optional appending start page. FromXmlParentElement passes each child of a parent
 * element through FromXmlElement. FromXmlElement checks the element name and that attributes
 * exist, then reads each attribute. The attribute name for the type is built at runtime by
 * decryptString from cipherKey and a seed. getDeepCopy returns a field-by-field copy.
 */
package com.evberel.workstepcontroller;

import android.view.KeyEvent;

import com.protection.strings.StringCipher;
import com.evberel.helper.SIGNificantLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public class WorkstepModification implements Serializable
{
	public static final String XmlRootNode = "Modification";
	public static final String XmlName = "Modification";
	public static final String XmlNameType = "Type";
	public static final String XmlNameClientId = "ClientId";
	public static final String XmlNameUserId = "UserId";
	public static final String XmlNameTransactionId = "TransactionId";
	public static final String XmlNameReferenceId = "ReferenceId";
	public static final String XmlNameAppendingStartPage = "AppendingStartPage";

	public static final String sEnableChecks = "EnablePolicyAndValidityChecks";
	public static final String sDisableChecks = "DisablePolicyAndValidityChecks";
	
	private static final long serialVersionUID = 3691522392293758498L;

	/**
	 * decryptString uses this key both for StringCipher.decode and for mixing each character after
	 * the prefix.
	 */
	private static long cipherKey = 6972834809600735770L;
	
	private String mType;
	private String mClientId;
	private String mUserId;
	private String mTransactionId;
	private String mReferenceId;
	/**
	 * Null when the attribute is absent, and -1 when it is present but not an integer.
	 */
	private Integer mAppendingStartPage;
	
	public WorkstepModification() 
	{
		
	}
	
	// deep copy Konstruktor
	private WorkstepModification(final WorkstepModification c)
	{
		// in strings sind keine änderbaren Implementationen enthalten, daher können wir sie einfach auf die selben Referenzen setzen
		this.mType = c.mType;
		this.mClientId = c.mClientId;
		this.mUserId = c.mUserId;
		this.mTransactionId = c.mTransactionId;
		this.mReferenceId = c.mReferenceId;
		this.mAppendingStartPage = c.mAppendingStartPage;
	}

	public String getType() { return mType; }
	public void setType(String type) { mType = type; }
	
	public String getClientId() { return mClientId; }
	public void setClientId(String clientId) { mClientId = clientId; }
	
	public String getUserId() { return mUserId ; }
	public void setUserId(String userId) { mUserId = userId; }
	
	public String getTransactionId() { return mTransactionId; }
	public void setTransactionId(String transactionId) { mTransactionId = transactionId; }
	
	public String getReferenceId() { return mReferenceId; }
	public void setReferenceId(String referenceId) { mReferenceId = referenceId; }
	
	public Integer getAppendingStartPage() { return mAppendingStartPage; }
	public void setAppendingStartPage(Integer appendingStartPage) { mAppendingStartPage = appendingStartPage; }
	
	/**
	 * Returns null for a null parent and for a parent with no children, never an empty list. One
	 * child with the wrong name or no attributes throws and discards the whole list.
	 */
	public static ArrayList<WorkstepModification> FromXmlParentElement(Element modificationElements) throws IllegalArgumentException {
		if (modificationElements == null) {
			return null;
		}
		List<Element> modificationElementList = modificationElements.getChildren();
		if ((modificationElementList != null) && modificationElementList.size() > 0) {
			ArrayList<WorkstepModification> workstepModificationList = new ArrayList<WorkstepModification>();
			
			Iterator<Element> it = modificationElementList.iterator();
			while (it.hasNext()) {
				workstepModificationList.add(FromXmlElement(it.next()));
			}
			return workstepModificationList;
		}
		
		return null;
	}

	public static WorkstepModification FromXmlElement(Element modificationElement) throws IllegalArgumentException
	{
		WorkstepModification workstepModification = new WorkstepModification();

		// check for root element
		if (!modificationElement.getName().equals(XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing modificationElement: Wrong Root Element found: " + modificationElement.getName());
		}
		else if ((modificationElement.getAttributes() == null) || (modificationElement.getAttributes().size() <= 0))
		{
			// check for attributes
			throw new IllegalArgumentException("Parsing modificationElement: " + modificationElement.getName() + " has no attributes!");
		}

		try
		{
			// The seed is computed from KeyEvent.getModifierMetaStateMask cast to byte, and the
			// attribute name read below depends on it.
			int seed = -1 - (byte) KeyEvent.getModifierMetaStateMask();
			Object[] decoded = new Object[1];
			decryptString("\ud040\ud014\ubdab\u47c8\u46d2\ub296\ua83f\u4614", seed, decoded);
			// The decoded name is interned before lookup. Any attribute missing from the element
			// leaves its field null.
			workstepModification.mType = modificationElement.getAttributeValue(((String) decoded[0]).intern());
			workstepModification.mClientId = modificationElement.getAttributeValue(XmlNameClientId);
			workstepModification.mUserId = modificationElement.getAttributeValue(XmlNameUserId);
			workstepModification.mTransactionId = modificationElement.getAttributeValue(XmlNameTransactionId);
			workstepModification.mReferenceId = modificationElement.getAttributeValue(XmlNameReferenceId);
			// Checking for the attribute first keeps "absent" (null) apart from "not a number"
			// (-1).
			if((modificationElement.getAttribute(XmlNameAppendingStartPage)) != null)
			{
				try
				{
					// For example, "3" gives 3, while " 3" or "abc" throws NumberFormatException
					// and is stored as -1.
					workstepModification.mAppendingStartPage = Integer.parseInt(modificationElement.getAttributeValue(XmlNameAppendingStartPage));
				}
				catch(Exception ex)
				{
					// we ignore it when AppendingStartPage isn't an Int
					workstepModification.mAppendingStartPage = -1;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including one while decoding the attribute name, is logged and reported
			// to the caller as IllegalArgumentException.
			SIGNificantLog.d("WorkstepModification FromXmlElement, error: " + e.getLocalizedMessage());
			throw new IllegalArgumentException("Parsing WorkstepModification: incorrect.");
		}

		return workstepModification;
	}
	
	public WorkstepModification getDeepCopy()
	{
		return new WorkstepModification(this);
	}

	// decodes an obfuscated string literal into result[0]
	private static void decryptString(String encoded, int seed, Object[] result)
	{
		// A null input passes a null array on to StringCipher.decode.
		char[] chars = encoded != null ? encoded.toCharArray() : null;
		String decoded;
		// StringCipher.index and offset are shared static fields, so the lock keeps concurrent
		// callers from overwriting each other's loop position.
		synchronized (StringCipher.LOCK)
		{
			char[] buffer = StringCipher.decode(cipherKey, chars, seed);
			// The first four decoded characters act as a key. Each later character i is XORed with
			// buffer[i % 4] and with (i - 4) * cipherKey, truncated to a char.
			StringCipher.index = 4;
			while (StringCipher.index < buffer.length)
			{
				StringCipher.offset = StringCipher.index - 4;
				int i = StringCipher.index;
				buffer[i] = (char) (int) (buffer[i] ^ buffer[i % 4] ^ StringCipher.offset * cipherKey);
				StringCipher.index++;
			}
			// The four-character prefix is dropped, so the result is four characters shorter than
			// the decoded buffer.
			decoded = new String(buffer, 4, buffer.length - 4);
		}
		// The string is handed back through the caller's array slot instead of a return value.
		result[0] = decoded;
	}
}
