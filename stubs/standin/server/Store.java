// Stand-in for the document-signing SOAP server (WorkstepController), the License service and the
// SignOnPhone service: the in-memory state they answer from (worksteps, files and uploads, workstep
// configurations used as templates, SignOnPhone sign tasks, biometric users and profiles, transaction
// codes sent and the remote-signature users with their signing devices).
package standin.server;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Element;

final class Store
{
	/** A file the client can download in chunks, or an upload being received. */
	static final class StoredFile
	{
		final String id;
		final String name;
		private byte[] content;
		/** bytes written so far (uploads); null for files complete from the start */
		private boolean[] written;

		StoredFile(String id, String name, byte[] content)
		{
			this.id = id;
			this.name = name;
			this.content = content;
		}

		synchronized byte[] content()
		{
			return content;
		}

		synchronized void replace(byte[] content)
		{
			this.content = content;
			this.written = null;
		}

		/** Writes a chunk; false when it falls outside the announced size. */
		synchronized boolean write(int offset, byte[] chunk)
		{
			if (offset < 0 || offset + chunk.length > content.length)
			{
				return false;
			}
			System.arraycopy(chunk, 0, content, offset, chunk.length);
			if (written != null)
			{
				Arrays.fill(written, offset, offset + chunk.length, true);
			}
			return true;
		}

		synchronized int received()
		{
			if (written == null)
			{
				return content.length;
			}
			int n = 0;
			for (boolean b : written)
			{
				n += b ? 1 : 0;
			}
			return n;
		}

		synchronized boolean complete()
		{
			return received() == content.length;
		}
	}

	/** A SignOnPhone sign task waiting under its token. */
	static final class SignTask
	{
		final String token;
		final long creationTicks;
		final byte[] backgroundImage;
		final String bindingXml;
		final float[] signingArea;
		/** Active, InactiveAccepted, InactiveRejected, InactiveUndefined or Deleted */
		String state = "Active";

		SignTask(String token, byte[] backgroundImage, String bindingXml, float[] signingArea)
		{
			this.token = token;
			// .NET ticks: 100 ns steps since 0001-01-01
			this.creationTicks = System.currentTimeMillis() * 10000L + 621355968000000000L;
			this.backgroundImage = backgroundImage;
			this.bindingXml = bindingXml;
			this.signingArea = signingArea;
		}
	}

	/** A biometric user with its enrolled profiles (profile name to enrolled signature containers). */
	static final class BioUser
	{
		final String id;
		final String displayName;
		final Map<String, List<String>> profiles = new LinkedHashMap<String, List<String>>();

		BioUser(String id, String displayName)
		{
			this.id = id;
			this.displayName = displayName;
		}
	}

	/** A transaction code sent for a field (as a text message would carry it), valid until used, cancelled or expired. */
	static final class TransactionCode
	{
		/** minutes a code stays valid */
		static final int VALID_MINUTES = 5;
		final String transactionId;
		final String workstepId;
		final String taskId;
		final String code;
		/** the phone number or signing device the code went to */
		final String recipient;
		final Date expires = new Date(System.currentTimeMillis() + VALID_MINUTES * 60000L);

		TransactionCode(String transactionId, String workstepId, String taskId, String code, String recipient)
		{
			this.transactionId = transactionId;
			this.workstepId = workstepId;
			this.taskId = taskId;
			this.code = code;
			this.recipient = recipient;
		}

		boolean expired()
		{
			return new Date().after(expires);
		}
	}

	/** A remote-signature user: device id to the DER certificate the device signs with. */
	static final class SigningUser
	{
		final String id;
		final Map<String, byte[]> devices = new LinkedHashMap<String, byte[]>();

		SigningUser(String id)
		{
			this.id = id;
		}
	}

	private final SecureRandom random = new SecureRandom();
	/** the remote signing service's key, made with the first device */
	private KeyPair issuerKeys;
	private final Map<String, TransactionCode> transactionCodes = new LinkedHashMap<String, TransactionCode>();
	private final Map<String, SigningUser> signingUsers = new LinkedHashMap<String, SigningUser>();
	private final Map<String, Workstep> worksteps = new LinkedHashMap<String, Workstep>();
	private final Map<String, String> configurations = new LinkedHashMap<String, String>();
	private final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
	private final Map<String, SignTask> signTasks = new LinkedHashMap<String, SignTask>();
	private final Map<String, BioUser> bioUsers = new LinkedHashMap<String, BioUser>();

	synchronized Workstep workstep(String id)
	{
		return worksteps.get(id);
	}

	synchronized List<Workstep> worksteps()
	{
		return new ArrayList<Workstep>(worksteps.values());
	}

	/**
	 * Adds a task of the type for each such element of the configuration on a page the document has:
	 * its id (or one made from the prefix), position and size (or the defaults: x, y, width, height),
	 * required unless it says 0.
	 */
	private static void addConfiguredTasks(Workstep workstep, Element configuration, String elementName, String pageElement, String type,
			String idPrefix, String[] defaultRect, String labelPrefix)
	{
		for (Element task : Xml.findAll(configuration, elementName))
		{
			int page = Integer.parseInt(valueOr(Xml.text(task, pageElement), "1"));
			if (page < 1 || page > workstep.pageCount())
			{
				continue;
			}
			workstep.tasks.add(new Workstep.Task(task.hasAttribute("id") ? task.getAttribute("id") : idPrefix + (workstep.tasks.size() + 1), type,
					page, Float.parseFloat(valueOr(Xml.text(task, "positionX"), defaultRect[0])),
					Float.parseFloat(valueOr(Xml.text(task, "positionY"), defaultRect[1])), Float.parseFloat(valueOr(Xml.text(task, "width"), defaultRect[2])),
					Float.parseFloat(valueOr(Xml.text(task, "height"), defaultRect[3])), !"0".equals(Xml.text(task, "required")), labelPrefix + page));
		}
	}

	/** Creates a workstep with a new id; without signature fields in the configuration, one per page. */
	synchronized Workstep createWorkstep(String label, String documentName, byte[] pdf, int timeToLiveMinutes, Element configuration)
			throws IOException
	{
		String id = UUID.randomUUID().toString();
		Workstep workstep = new Workstep(id, label, documentName, pdf, timeToLiveMinutes);
		addConfiguredTasks(workstep, configuration, "sig", "positionPage", "SignField", "sig_", new String[] { "50", "50", "150", "50" },
				"Signature on page ");
		if (workstep.tasks.isEmpty())
		{
			workstep.addSignatureTaskPerPage();
		}
		addConfiguredTasks(workstep, configuration, "ReadingTask", "page", "ConfirmReading", "read_", new String[] { "0", "0", "0", "0" },
				"Confirm reading on page ");
		worksteps.put(id, workstep);
		configurations.put(id, configuration == null ? defaultConfiguration(workstep) : serialize(configuration));
		return workstep;
	}

	/** The configuration the workstep was created from (what the client saves as a template). */
	synchronized String configuration(String workstepId)
	{
		return configurations.get(workstepId);
	}

	private static String defaultConfiguration(Workstep workstep)
	{
		StringBuilder sb = new StringBuilder("<WorkstepConfiguration>");
		sb.append(Xml.el("WorkstepLabel", workstep.label));
		sb.append(Xml.el("WorkstepTimeToLiveInMinutes", (workstep.expires.getTime() - workstep.created.getTime()) / 60000L));
		sb.append("<signatureTemplate>").append(Xml.el("positionUnits", "PdfUnits")).append(Xml.el("positionReferenceCorner", "Lower_Left"));
		for (Workstep.Task task : workstep.tasks)
		{
			sb.append("<sig id=\"").append(Xml.escape(task.id)).append("\">").append(Xml.el("positionPage", task.page))
					.append(Xml.el("positionX", task.x)).append(Xml.el("positionY", task.y)).append(Xml.el("width", task.width))
					.append(Xml.el("height", task.height)).append(Xml.el("DocRefNumber", 1)).append("</sig>");
		}
		return sb.append("</signatureTemplate></WorkstepConfiguration>").toString();
	}

	private static String serialize(Element element)
	{
		try
		{
			javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
			java.io.StringWriter writer = new java.io.StringWriter();
			transformer.transform(new javax.xml.transform.dom.DOMSource(element), new javax.xml.transform.stream.StreamResult(writer));
			return writer.toString();
		}
		catch (javax.xml.transform.TransformerException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String valueOr(String value, String fallback)
	{
		return value == null || value.isEmpty() ? fallback : value;
	}

	synchronized StoredFile file(String id)
	{
		return files.get(id);
	}

	synchronized StoredFile putFile(String id, String name, byte[] content)
	{
		StoredFile file = new StoredFile(id, name, content);
		files.put(id, file);
		return file;
	}

	/** An upload of the announced size; chunks fill it. */
	synchronized StoredFile startUpload(String name, int size)
	{
		StoredFile file = new StoredFile(UUID.randomUUID().toString(), name, new byte[size]);
		file.written = new boolean[size];
		files.put(file.id, file);
		return file;
	}

	synchronized SignTask signTask(String token)
	{
		return signTasks.get(token);
	}

	synchronized void putSignTask(SignTask task)
	{
		signTasks.put(task.token, task);
	}

	synchronized BioUser bioUser(String id)
	{
		return bioUsers.get(id);
	}

	synchronized BioUser addBioUser(String id, String displayName)
	{
		BioUser user = new BioUser(id, displayName);
		bioUsers.put(id, user);
		return user;
	}

	/** Makes a new six-digit code for a field and keeps it under a new transaction id. */
	synchronized TransactionCode sendTransactionCode(String workstepId, String taskId, String recipient)
	{
		TransactionCode code = new TransactionCode(UUID.randomUUID().toString(), workstepId, taskId,
				String.format("%06d", random.nextInt(1000000)), recipient);
		transactionCodes.put(code.transactionId, code);
		return code;
	}

	synchronized TransactionCode transactionCode(String transactionId)
	{
		return transactionId == null ? null : transactionCodes.get(transactionId);
	}

	/** Drops a code (used or cancelled); null when there was none. */
	synchronized TransactionCode removeTransactionCode(String transactionId)
	{
		return transactionId == null ? null : transactionCodes.remove(transactionId);
	}

	/** The newest code still kept for a field of a workstep, or null. */
	synchronized TransactionCode lastTransactionCode(String workstepId, String taskId)
	{
		TransactionCode last = null;
		for (TransactionCode code : transactionCodes.values())
		{
			if (code.workstepId.equals(workstepId) && code.taskId.equals(taskId))
			{
				last = code;
			}
		}
		return last;
	}

	synchronized SigningUser signingUser(String id)
	{
		return id == null ? null : signingUsers.get(id);
	}

	/** Adds a signing device to a user (the user is created on first use), with a new self-signed certificate for it. */
	synchronized void addSigningDevice(String userId, String deviceId) throws GeneralSecurityException
	{
		SigningUser user = signingUsers.get(userId);
		if (user == null)
		{
			user = new SigningUser(userId);
			signingUsers.put(userId, user);
		}
		user.devices.put(deviceId, certificate(userId));
	}

	/** A DER certificate for a new signing key of the user, issued (signed) with the signing service's own key. */
	private byte[] certificate(String userId) throws GeneralSecurityException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, random);
		if (issuerKeys == null)
		{
			issuerKeys = generator.generateKeyPair();
		}
		KeyPair keys = generator.generateKeyPair();
		Date now = new Date();
		try
		{
			return new JcaX509v3CertificateBuilder(new X500Name("CN=Stand-in remote signing service"), new BigInteger(64, random), now,
					new Date(now.getTime() + 365L * 24 * 3600000L), new X500Name("CN=" + userId), keys.getPublic())
							.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())).getEncoded();
		}
		catch (OperatorCreationException | IOException e)
		{
			throw new GeneralSecurityException(e);
		}
	}
}
