// Stand-in for the document-signing SOAP server (WorkstepController), the License service and the
// SignOnPhone service, on localhost only. Every POST is a SOAP call, answered by operation name
// whatever the path ("/WorkstepController.Process.asmx", "/License/LicenseService.asmx",
// "/JobProcessingService.asmx", ...). Run: java standin.server.StandInServer <port|0> [pdf|folder]...
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer
{
	/** The path the client appends its "Process.asmx" to (WebService.WORKSTEP_WEBSERVICEADDRESSpre). */
	public static final String WORKSTEP_CONTROLLER_PATH = "/WorkstepController.";
	public static final String LICENSE_SERVICE_PATH = "/License/LicenseService.asmx";
	public static final String SIGN_ON_PHONE_PATH = "/JobProcessingService.asmx";

	private final Store store = new Store();
	private final WorkstepController workstepController = new WorkstepController(store);
	private final SignOnPhoneService signOnPhone = new SignOnPhoneService(store);
	private final BiometricService biometric = new BiometricService(store);
	private final List<String> seededIds = new ArrayList<String>();
	private HttpServer server;
	private ExecutorService executor;

	/** A server not yet listening, seeded with a workstep per PDF (folders give their *.pdf files). */
	public StandInServer(File... pdfs) throws IOException
	{
		for (File file : expand(pdfs))
		{
			seed(file);
		}
	}

	/** Starts a server on localhost; port 0 takes a free port. */
	public static StandInServer start(int port, File... pdfs) throws IOException
	{
		StandInServer standIn = new StandInServer(pdfs);
		standIn.listen(port);
		return standIn;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: StandInServer <port, 0 for a free one> [pdf file or folder]...");
			System.exit(2);
		}
		File[] pdfs = new File[args.length - 1];
		for (int i = 1; i < args.length; i++)
		{
			pdfs[i - 1] = new File(args[i]);
		}
		StandInServer standIn = start(Integer.parseInt(args[0]), pdfs);
		System.out.println(standIn.getBaseUrl());
		for (String id : standIn.getSeededWorkstepIds())
		{
			System.out.println(standIn.linkFor(id));
		}
	}

	private static List<File> expand(File... pdfs) throws IOException
	{
		List<File> files = new ArrayList<File>();
		for (File file : pdfs == null ? new File[0] : pdfs)
		{
			if (file.isDirectory())
			{
				File[] children = file.listFiles((dir, name) -> name.toLowerCase(java.util.Locale.ROOT).endsWith(".pdf"));
				if (children != null)
				{
					Arrays.sort(children);
					files.addAll(Arrays.asList(children));
				}
			}
			else if (file.isFile())
			{
				files.add(file);
			}
			else
			{
				throw new IOException("no such PDF file or folder: " + file);
			}
		}
		return files;
	}

	/** Creates a workstep from a PDF file: a new WorkstepId and a signature task per page. */
	public String seed(File pdf) throws IOException
	{
		return seed(pdf.getName(), Files.readAllBytes(pdf.toPath()));
	}

	/** Creates a workstep from PDF bytes: a new WorkstepId and a signature task per page. */
	public String seed(String documentName, byte[] pdf) throws IOException
	{
		String label = documentName.toLowerCase(java.util.Locale.ROOT).endsWith(".pdf") ? documentName.substring(0, documentName.length() - 4)
				: documentName;
		Workstep workstep = store.createWorkstep(label, documentName, pdf, 0, null);
		seededIds.add(workstep.id);
		return workstep.id;
	}

	public List<String> getSeededWorkstepIds()
	{
		return new ArrayList<String>(seededIds);
	}

	/** Adds a SignOnPhone sign task under a token; signingArea is x, y, width, height in pixels. */
	public void addSignTask(String token, byte[] backgroundImage, String bindingXml, float[] signingArea)
	{
		store.putSignTask(new Store.SignTask(token, backgroundImage, bindingXml == null ? "" : bindingXml,
				signingArea == null ? new float[] { 0, 0, 400, 200 } : signingArea.clone()));
	}

	/** The state of a sign task (Active, InactiveAccepted, InactiveRejected, ...), or null. */
	public String getSignTaskState(String token)
	{
		Store.SignTask task = store.signTask(token);
		return task == null ? null : task.state;
	}

	/** The current PDF of a workstep, or null for an unknown id. */
	public byte[] getWorkstepPdf(String workstepId)
	{
		Workstep workstep = store.workstep(workstepId);
		return workstep == null ? null : workstep.pdf();
	}

	/** The WorkStepInformation XML the server answers for a workstep, or null for an unknown id. */
	public String getWorkstepInformation(String workstepId)
	{
		Workstep workstep = store.workstep(workstepId);
		return workstep == null ? null : workstep.toXml();
	}

	/** The transaction code last sent for a field of a workstep and not yet used or cancelled (what the signer's phone receives), or null. */
	public String getTransactionCode(String workstepId, String fieldId)
	{
		Store.TransactionCode code = store.lastTransactionCode(workstepId, fieldId);
		return code == null ? null : code.code;
	}

	/** Gives a remote-signature user (made on first use) a signing device with a new certificate. */
	public void addSigningDevice(String userId, String deviceId) throws java.security.GeneralSecurityException
	{
		store.addSigningDevice(userId, deviceId);
	}

	private synchronized void listen(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::exchange);
		executor = Executors.newFixedThreadPool(8);
		server.setExecutor(executor);
		server.start();
	}

	public synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** "http://localhost:&lt;port&gt;" */
	public String getBaseUrl()
	{
		return "http://localhost:" + getPort();
	}

	/** The value the client keeps as its URL prefix; it appends "Process.asmx". */
	public String getWorkstepControllerUrlPre()
	{
		return getBaseUrl() + WORKSTEP_CONTROLLER_PATH;
	}

	public String getSignOnPhoneUrl()
	{
		return getBaseUrl() + SIGN_ON_PHONE_PATH;
	}

	/** A link that opens the workstep in the app (query parameters WorkstepId, server, port, protocol). */
	public String linkFor(String workstepId)
	{
		try
		{
			return getBaseUrl() + "/?WorkstepId=" + URLEncoder.encode(workstepId, "UTF-8") + "&server=localhost&port=" + getPort()
					+ "&protocol=http";
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void exchange(HttpExchange exchange) throws IOException
	{
		try
		{
			if (!exchange.getRequestMethod().equalsIgnoreCase("POST"))
			{
				send(exchange, 405, "text/plain; charset=utf-8", "Only SOAP POST requests are served.");
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			Soap soap;
			try
			{
				soap = Soap.parse(body);
			}
			catch (IllegalArgumentException e)
			{
				String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
				String envNs = contentType.contains("soap+xml") ? Soap.SOAP12 : Soap.SOAP11;
				send(exchange, 500, contentType.contains("soap+xml") ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8",
						Soap.fault(envNs, true, "400", e.getMessage()));
				return;
			}
			answer(exchange, soap);
		}
		catch (RuntimeException e)
		{
			send(exchange, 500, "text/xml; charset=utf-8", Soap.fault(Soap.SOAP11, false, "500", "internal error: " + e));
		}
		finally
		{
			exchange.close();
		}
	}

	private void answer(HttpExchange exchange, Soap soap) throws IOException
	{
		if (LicenseService.serves(soap.operation))
		{
			send(exchange, 500, soap.contentType(), LicenseService.refuse(soap));
			return;
		}
		String structuredResult = signOnPhone.handle(soap);
		if (structuredResult == null)
		{
			structuredResult = biometric.handle(soap);
		}
		if (structuredResult != null)
		{
			send(exchange, 200, soap.contentType(), soap.response(structuredResult));
			return;
		}
		String result = workstepController.handle(soap);
		if (result != null)
		{
			send(exchange, 200, soap.contentType(), soap.stringResponse(result));
			return;
		}
		send(exchange, 500, soap.contentType(), Soap.fault(soap.envelopeNamespace, true, "404", "Unknown operation " + soap.operation + "."));
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
