// Stand-in for org.repackage.kxml2.kdom.Node, the package-renamed kXML2 "kdom" node that the app's
// SOAP client uses for SOAP header elements (built by the app) and for the detail of a SOAP fault
// (read from the answer). A node holds an ordered list of children: Elements and text.
package org.repackage.kxml2.kdom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class Node {

    public static final int ELEMENT = 2;
    public static final int TEXT = 4;
    public static final int IGNORABLE_WHITESPACE = 7;

    private final List<Object> children = new ArrayList<Object>();
    private final List<Integer> types = new ArrayList<Integer>();

    /** Appends a child: an Element (type ELEMENT) or a String (TEXT, IGNORABLE_WHITESPACE). */
    public void addChild(int type, Object child) {
        if (child == null) {
            throw new NullPointerException("child");
        }
        if (type == ELEMENT && !(child instanceof Element)) {
            throw new IllegalArgumentException("an ELEMENT child must be an Element");
        }
        if (type != ELEMENT && !(child instanceof String)) {
            throw new IllegalArgumentException("a text child must be a String");
        }
        children.add(child);
        types.add(type);
    }

    public Element createElement(String namespace, String name) {
        return new Element(namespace, name);
    }

    /** The child at the index if it is an element, else null. */
    public Element getElement(int index) {
        Object child = index >= 0 && index < children.size() ? children.get(index) : null;
        return child instanceof Element ? (Element) child : null;
    }

    /** The child at the index if it is text, else null. */
    public String getText(int index) {
        Object child = index >= 0 && index < children.size() ? children.get(index) : null;
        return child instanceof String ? (String) child : null;
    }

    int childCount() {
        return children.size();
    }

    /** Writes the children in order. */
    void writeChildren(XmlSerializer writer) throws IOException {
        for (int i = 0; i < children.size(); i++) {
            Object child = children.get(i);
            int type = types.get(i);
            if (type == ELEMENT) {
                ((Element) child).write(writer);
            } else if (type == IGNORABLE_WHITESPACE) {
                writer.ignorableWhitespace((String) child);
            } else {
                writer.text((String) child);
            }
        }
    }

    /** The text of all children, elements in angle brackets, for logs. */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Object child : children) {
            builder.append(child instanceof Element ? "<" + child + ">" : child);
        }
        return builder.toString();
    }
}
