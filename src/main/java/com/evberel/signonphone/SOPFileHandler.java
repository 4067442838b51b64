/*
 * Stores two independent files in the app's files directory. The customer goes through Java object
 * serialization, and the server identifier goes as the raw bytes of a marshalled Parcel. Getters
 * return null when the file is missing or cannot be read, and they log the failure instead of
 * throwing. Saving a null customer deletes its file, while saving a null identifier leaves the
 * earlier file in place.
 */
package com.evberel.signonphone;

import android.os.Parcel;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.signonphone.data.SOPServerIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the chosen SignOnPhone customer and the last connected local server in the app's private
 * files, so the next start opens them again.
 */
public class SOPFileHandler
{
	private static final String DEBUG_TAG = "SOPFileHandler";
	private static final String CUSTOMER_FILE = "sop_customer.ser";
	private static final String SERVICE_IDENTIFIER_FILE = "sop_server_identifier.bin";

	private static File file(String name)
	{
		// Needs AppContext.mContext set before any method here is called.
		return new File(AppContext.mContext.getFilesDir(), name);
	}

	public static void saveCustomerToFile(SOPCustomer customer)
	{
		// Saving null means forgetting the customer, so the next start finds no file.
		if (customer == null)
		{
			removeCustomFile();
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(CUSTOMER_FILE))))
		{
			out.writeObject(customer);
		}
		catch (Exception e)
		{
			SIGNificantLog.w(DEBUG_TAG, "saveCustomerToFile failed", e);
		}
	}

	/** The saved customer, or null if none was saved or the file cannot be read. */
	public static SOPCustomer getCustomerFromFile()
	{
		File f = file(CUSTOMER_FILE);
		if (!f.exists())
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f)))
		{
			Object o = in.readObject();
			// Content that deserializes to another type is treated like a missing customer.
			return o instanceof SOPCustomer ? (SOPCustomer) o : null;
		}
		catch (Exception e)
		{
			SIGNificantLog.w(DEBUG_TAG, "getCustomerFromFile failed", e);
			return null;
		}
	}

	public static void removeCustomFile()
	{
		File f = file(CUSTOMER_FILE);
		// A failed delete is only logged, so the old customer can still be read later.
		if (f.exists() && !f.delete())
			SIGNificantLog.w(DEBUG_TAG, "removeCustomFile: cannot delete " + f);
	}

	public static void saveServiceIdentifierToFile(SOPServerIdentifier serverIdentifier)
	{
		// Ignored for null, so the last known server stays saved.
		if (serverIdentifier == null)
			return;
		Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = new FileOutputStream(file(SERVICE_IDENTIFIER_FILE)))
		{
			parcel.writeParcelable(serverIdentifier, 0);
			// Only the marshalled bytes are written; reading mirrors this with unmarshall and
			// readParcelable.
			out.write(parcel.marshall());
		}
		catch (Exception e)
		{
			SIGNificantLog.w(DEBUG_TAG, "saveServiceIdentifierToFile failed", e);
		}
		finally
		{
			// Returns the parcel to its pool on success and failure alike.
			parcel.recycle();
		}
	}

	/** The server connected last, or null. */
	public static SOPServerIdentifier getServiceIdentifierFromFile()
	{
		File f = file(SERVICE_IDENTIFIER_FILE);
		if (!f.exists())
			return null;
		Parcel parcel = Parcel.obtain();
		try (FileInputStream in = new FileInputStream(f))
		{
			// Sized from the file length. The loop repeats because read may return fewer bytes
			// than asked, e.g. 128 then 72 for a 200-byte file. At end of file it stops early, and
			// only the bytes read are unmarshalled.
			byte[] bytes = new byte[(int) f.length()];
			int read = 0;
			while (read < bytes.length)
			{
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0)
					break;
				read += n;
			}
			parcel.unmarshall(bytes, 0, read);
			// unmarshall leaves the position at the end, so reading starts only after this reset.
			parcel.setDataPosition(0);
			// The class loader lets readParcelable find SOPServerIdentifier's CREATOR.
			return parcel.readParcelable(SOPServerIdentifier.class.getClassLoader());
		}
		catch (Exception e)
		{
			SIGNificantLog.w(DEBUG_TAG, "getServiceIdentifierFromFile failed", e);
			return null;
		}
		finally
		{
			parcel.recycle();
		}
	}

	public static void removeServiceIdentifierFile()
	{
		File f = file(SERVICE_IDENTIFIER_FILE);
		if (f.exists() && !f.delete())
			SIGNificantLog.w(DEBUG_TAG, "removeServiceIdentifierFile: cannot delete " + f);
	}
}
