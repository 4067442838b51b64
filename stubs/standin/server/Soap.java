// Stand-in for the document-signing SOAP server (WorkstepController), the License service and the
// SignOnPhone service: reads a SOAP 1.1 or 1.2 request with the JDK's DOM parser and writes the
// answer envelope in the same SOAP version and the caller's namespace.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;


import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** One parsed SOAP request and the helpers to answer it. */
final class Soap
{
	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	final String envelopeNamespace;
	final String operation;
	final String namespace;
	final Element request;

	private Soap(String envelopeNamespace, String operation, String namespace, Element request)
	{
		this.envelopeNamespace = envelopeNamespace;
		this.operation = operation;
		this.namespace = namespace;
		this.request = request;
	}

	/** Parses the envelope; throws IllegalArgumentException when it is no SOAP request. */
	static Soap parse(byte[] body) throws IllegalArgumentException
	{
		Document document;
		try
		{
			document = Xml.parseDocument(body);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("request is no XML: " + e.getMessage());
		}
		Element envelope = document.getDocumentElement();
		if (!"Envelope".equals(envelope.getLocalName()))
		{
			throw new IllegalArgumentException("request has no SOAP envelope");
		}
		Element bodyElement = child(envelope, "Body");
		if (bodyElement == null)
		{
			throw new IllegalArgumentException("request has no SOAP body");
		}
		List<Element> operations = children(bodyElement);
		if (operations.isEmpty())
		{
			throw new IllegalArgumentException("request names no operation");
		}
		Element operation = operations.get(0);
		String ns = operation.getNamespaceURI() == null ? "" : operation.getNamespaceURI();
		String envNs = envelope.getNamespaceURI() == null ? SOAP11 : envelope.getNamespaceURI();
		return new Soap(envNs, operation.getLocalName(), ns, operation);
	}

	boolean isSoap12()
	{
		return SOAP12.equals(envelopeNamespace);
	}

	String contentType()
	{
		return (isSoap12() ? "application/soap+xml" : "text/xml") + "; charset=utf-8";
	}

	/** Text of a request parameter, or null when it was not sent. */
	String param(String name)
	{
		Element e = child(request, name);
		return e == null ? null : e.getTextContent();
	}

	/** A request parameter that is a structure (a SoapObject on the client side). */
	Element paramElement(String name)
	{
		return child(request, name);
	}

	/** The string items of an array parameter (ksoap writes them as &lt;string&gt; children). */
	List<String> paramStrings(String name)
	{
		List<String> values = new ArrayList<String>();
		Element e = child(request, name);
		if (e != null)
		{
			for (Element item : children(e))
			{
				values.add(item.getTextContent());
			}
		}
		return values;
	}

	/**
	 * The answer envelope: &lt;opResponse&gt;&lt;opResult&gt;resultBody&lt;/opResult&gt;&lt;/opResponse&gt; where
	 * resultBody is already-escaped XML content (text or child elements).
	 */
	String response(String resultBody)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(envelopeNamespace).append("\">");
		sb.append("<soap:Body>");
		sb.append("<").append(operation).append("Response xmlns=\"").append(Xml.escape(namespace)).append("\">");
		sb.append("<").append(operation).append("Result>");
		sb.append(resultBody);
		sb.append("</").append(operation).append("Result>");
		sb.append("</").append(operation).append("Response>");
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/** A result that is one string: the XML document is sent as escaped text. */
	String stringResponse(String resultString)
	{
		return response(Xml.escape(resultString));
	}

	/** A SOAP fault in the request's SOAP version. */
	static String fault(String envelopeNamespace, boolean client, String number, String message)
	{
		boolean soap12 = SOAP12.equals(envelopeNamespace);
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(envelopeNamespace).append("\"><soap:Body><soap:Fault>");
		if (soap12)
		{
			sb.append("<soap:Code><soap:Value>soap:").append(client ? "Sender" : "Receiver").append("</soap:Value></soap:Code>");
			sb.append("<soap:Reason><soap:Text xml:lang=\"en\">").append(Xml.escape(message)).append("</soap:Text></soap:Reason>");
			sb.append("<soap:Detail><error><code><number>").append(Xml.escape(number)).append("</number></code></error></soap:Detail>");
		}
		else
		{
			sb.append("<faultcode>soap:").append(client ? "Client" : "Server").append("</faultcode>");
			sb.append("<faultstring>").append(Xml.escape(message)).append("</faultstring>");
			sb.append("<detail><error><code><number>").append(Xml.escape(number)).append("</number></code></error></detail>");
		}
		sb.append("</soap:Fault></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	static Element child(Element parent, String localName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
				if (name.equals(localName))
				{
					return (Element) n;
				}
			}
		}
		return null;
	}

	static List<Element> children(Element parent)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				list.add((Element) n);
			}
		}
		return list;
	}

	static byte[] utf8(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
