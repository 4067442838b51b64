/*
 * Builds a list of customers from an XML mapping document with JDOM. The root's version attribute
 * is read first and passed to every customer built from a cust child. Any Exception during parsing
 * is caught, printed and recorded in mErrorOccurred, so none leaves the constructor, and the
 * version and the customer list may be partly filled.
 */
package com.evberel.webservice.result;

import android.view.ViewConfiguration;

import com.strings.cipher.StringCipher;
import com.evberel.signonphone.data.SOPCustomer;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

public class LoadMappingResult extends AbstractWebServiceResult {
	
	private static final String CUSTOMER_TAG = "cust";
	
	private static long sStringKey = -9156040449157532114L;
	
	public boolean mErrorOccurred = false;
	/**
	 * Holds the input unchanged, even when parsing fails, and is what toString returns.
	 */
	public String mOriginalMessageString = null;
	
	public String mVersion = null;
	/**
	 * Never null after construction; it is empty when parsing fails before any customer is added.
	 */
	public List<SOPCustomer> mCustomers;
	
	public LoadMappingResult(String pSOAPResult) {
		mOriginalMessageString = pSOAPResult;
		mCustomers = new ArrayList<SOPCustomer>();
		
		try {
			SAXBuilder builder = new SAXBuilder();
			// never resolve external entities
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Reader in = new StringReader(pSOAPResult);
			Document doc = builder.build(in);
			
			if (doc == null) {
				throw new Exception("Load mapping error: Document is null");
			}
			
			if (doc.getRootElement() == null) {
				throw new Exception("Load mapping error: Root ellement is null");
			}
			
			Element rootElement = doc.getRootElement();
			
			// get version; the attribute name is decoded at runtime
			int seed = ViewConfiguration.getMaximumFlingVelocity() >> 16;
			Object[] decoded = new Object[1];
			decodeString("", seed, decoded);
			// A missing attribute gives a null version, which is still passed to every customer.
			mVersion = rootElement.getAttributeValue(((String) decoded[0]).intern());
			
			@SuppressWarnings("unchecked")
			List<Element> customerList = rootElement.getChildren(CUSTOMER_TAG);
			// Customers keep the order of their cust elements in the document.
			for (int i = 0; i < customerList.size(); i++) {
				
				SOPCustomer cust = new SOPCustomer(mVersion, customerList.get(i));
				mCustomers.add(cust);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			mErrorOccurred = true;
		}
	}
	
	@Override
	public String toString() {
		return mOriginalMessageString;
	}
	
	/**
	 * Decodes an encoded string and stores the result in {@code out[0]}.
	 */
	private static void decodeString(String encoded, int seed, Object[] out) {
		char[] chars = encoded != null ? encoded.toCharArray() : null;
		String result;
		// StringCipher's static fields act as the loop cursor, so the whole decode runs under its
		// lock to keep concurrent callers from overwriting each other's position.
		synchronized (StringCipher.lock) {
			char[] decoded = StringCipher.expand(sStringKey, chars, seed);
			StringCipher.position = 4;
			while (true) {
				int pos = StringCipher.position;
				if (pos >= decoded.length) {
					break;
				}
				pos -= 4;
				StringCipher.offset = pos;
				int current = StringCipher.position;
				// From index 4 onward, each char is XORed with one of the first four chars (index
				// mod 4) and with the low 16 bits of (index minus 4) times the key; at index 4 the
				// product is 0, so only decoded[0] applies.
				decoded[current] = (char) (decoded[current] ^ decoded[current % 4] ^ StringCipher.offset * sStringKey);
				StringCipher.position++;
			}
			// The first four chars only feed the XOR and are dropped from the result.
			result = new String(decoded, 4, decoded.length - 4);
		}
		out[0] = result;
	}
}
