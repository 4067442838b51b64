// Stand-in for the document-signing SOAP server (WorkstepController), the License service and the
// SignOnPhone service: the in-memory state they answer from (worksteps, files and uploads, workstep
// configurations used as templates, SignOnPhone sign tasks, biometric users and profiles).
package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
		String encryptedSignatureData;
		String signatureImage;
		String deviceInformation;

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

	/** Creates a workstep with a new id; without signature fields in the configuration, one per page. */
	synchronized Workstep createWorkstep(String label, String documentName, byte[] pdf, int timeToLiveMinutes, Element configuration)
			throws IOException
	{
		String id = UUID.randomUUID().toString();
		Workstep workstep = new Workstep(id, label, documentName, pdf, timeToLiveMinutes);
		List<Element> sigs = Xml.findAll(configuration, "sig");
		for (Element sig : sigs)
		{
			int page = Integer.parseInt(valueOr(Xml.text(sig, "positionPage"), "1"));
			if (page < 1 || page > workstep.pageCount())
			{
				continue;
			}
			workstep.tasks.add(new Workstep.Task(sig.hasAttribute("id") ? sig.getAttribute("id") : "sig_" + (workstep.tasks.size() + 1), "SignField",
					page, Float.parseFloat(valueOr(Xml.text(sig, "positionX"), "50")), Float.parseFloat(valueOr(Xml.text(sig, "positionY"), "50")),
					Float.parseFloat(valueOr(Xml.text(sig, "width"), "150")), Float.parseFloat(valueOr(Xml.text(sig, "height"), "50")),
					!"0".equals(Xml.text(sig, "required")),
					"Signature on page " + page));
		}
		if (workstep.tasks.isEmpty())
		{
			workstep.addSignatureTaskPerPage();
		}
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
}
