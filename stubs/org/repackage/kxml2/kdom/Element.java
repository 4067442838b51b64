// Stand-in for org.repackage.kxml2.kdom.Element, the package-renamed kXML2 "kdom" element: a named
// node with attributes, written out by the SOAP envelope (header elements) and filled by it when a
// SOAP fault detail is read.
package org.repackage.kxml2.kdom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class Element extends Node {

    private final String namespace;
    private final String name;
    private final List<String[]> attributes = new ArrayList<String[]>();

    public Element() {
        this(null, null);
    }

    Element(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** Sets an attribute; a null or empty namespace means no namespace. Replaces one of the same name. */
    public void setAttribute(String namespace, String name, String value) {
        String ns = namespace == null ? "" : namespace;
        for (String[] attribute : attributes) {
            if (attribute[0].equals(ns) && attribute[1].equals(name)) {
                attribute[2] = value;
                return;
            }
        }
        attributes.add(new String[] {ns, name, value});
    }

    /** Writes this element with its attributes and children. */
    public void write(XmlSerializer writer) throws IOException {
        String ns = namespace == null ? "" : namespace;
        writer.startTag(ns, name);
        for (String[] attribute : attributes) {
            writer.attribute(attribute[0], attribute[1], attribute[2]);
        }
        writeChildren(writer);
        writer.endTag(ns, name);
    }

    @Override
    public String toString() {
        return name + (childCount() > 0 ? ":" + super.toString() : "");
    }
}
