// Stand-in for the document-signing SOAP server (WorkstepController), the License service and the
// SignOnPhone service: small XML helpers for the result documents the client parses.
package standin.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml
{
	private Xml()
	{
	}

	static String escape(String s)
	{
		if (s == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** &lt;name&gt;escaped text&lt;/name&gt; */
	static String el(String name, Object text)
	{
		return "<" + name + ">" + escape(text == null ? "" : String.valueOf(text)) + "</" + name + ">";
	}

	/** The workstepControllerResult document for success, okInfo holding the given XML content. */
	static String ok(String okInfoContent)
	{
		return "<workstepControllerResult>" + el("baseResult", "ok") + "<okInfo>" + (okInfoContent == null ? "" : okInfoContent)
				+ "</okInfo></workstepControllerResult>";
	}

	/** Parses an XML document that came as a string parameter; null when empty or not XML. */
	static Element parse(String xml)
	{
		if (xml == null || xml.trim().isEmpty())
		{
			return null;
		}
		try
		{
			return parseDocument(xml.trim().getBytes(StandardCharsets.UTF_8)).getDocumentElement();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Parses XML namespace-aware, refusing doctypes and external entities. */
	static Document parseDocument(byte[] xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static String name(Node n)
	{
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	/** First element (the root itself included) with this local name, searched depth first. */
	static Element find(Element root, String localName)
	{
		if (root == null)
		{
			return null;
		}
		if (name(root).equals(localName))
		{
			return root;
		}
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				Element found = find((Element) n, localName);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** Every element below root (root included) with this local name. */
	static List<Element> findAll(Element root, String localName)
	{
		List<Element> list = new ArrayList<Element>();
		collect(root, localName, list);
		return list;
	}

	private static void collect(Element e, String localName, List<Element> list)
	{
		if (e == null)
		{
			return;
		}
		if (name(e).equals(localName))
		{
			list.add(e);
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				collect((Element) n, localName, list);
			}
		}
	}

	/** Trimmed text of the first descendant with this name, or null. */
	static String text(Element root, String localName)
	{
		Element e = find(root, localName);
		return e == null ? null : e.getTextContent().trim();
	}

	/** Trimmed text of a value given as attribute or as child element, or null. */
	static String value(Element e, String name)
	{
		if (e == null)
		{
			return null;
		}
		if (e.hasAttribute(name))
		{
			return e.getAttribute(name).trim();
		}
		Element c = Soap.child(e, name);
		return c == null ? null : c.getTextContent().trim();
	}
}
