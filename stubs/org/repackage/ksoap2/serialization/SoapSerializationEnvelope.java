// Stand-in for org.repackage.ksoap2.serialization.SoapSerializationEnvelope (the package-renamed
// ksoap2-android SOAP client, not served). Writes the request body from the SoapObject (or
// KvmSerializable) given as bodyOut: each property a child element, nested objects nested
// elements, mapped types through their Marshal, nil for null; "dotNet" puts unqualified children
// in the namespace of the request element, "implicitTypes" leaves out xsi:type. Reads the answer's
// body into bodyIn: a SoapFault for a Fault element; an instance of the class mapped to the
// element (addMapping), filled property by property through getPropertyInfo/setProperty with the
// value read as the property's type; otherwise a SoapObject whose simple children are
// SoapPrimitives and whose structured or empty children are SoapObjects.
package org.repackage.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.kxml2.kdom.Element;
import org.repackage.kxml2.kdom.Node;
import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    public boolean dotNet;
    public boolean implicitTypes;
    /** Handed to every getPropertyInfo call. */
    public Hashtable properties = new Hashtable();

    private boolean addAdornments = true;
    private final Map<String, Class> qNameToClass = new HashMap<String, Class>();
    private final Map<Class, String[]> classToQName = new HashMap<Class, String[]>();
    private final Map<Class, Marshal> classToMarshal = new HashMap<Class, Marshal>();
    /** Namespace given to unqualified child elements while writing (dotNet). */
    private String currentNamespace = "";

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** With adornments the request element carries the SOAP-encoding id and root markers. */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void addMapping(String namespace, String name, Class cls) {
        addMapping(namespace, name, cls, null);
    }

    public void addMapping(String namespace, String name, Class cls, Marshal marshal) {
        qNameToClass.put(key(namespace, name), cls);
        classToQName.put(cls, new String[] {namespace, name});
        if (marshal != null) {
            classToMarshal.put(cls, marshal);
        }
    }

    private static String key(String namespace, String name) {
        return (namespace == null ? "" : namespace) + "\u0000" + name;
    }

    // ---------------------------------------------------------------- writing

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut == null) {
            return;
        }
        String namespace;
        String name;
        if (bodyOut instanceof SoapObject) {
            namespace = ((SoapObject) bodyOut).getNamespace();
            name = ((SoapObject) bodyOut).getName();
        } else {
            String[] qName = classToQName.get(bodyOut.getClass());
            if (qName == null) {
                throw new RuntimeException("Cannot serialize: " + bodyOut.getClass().getName());
            }
            namespace = qName[0];
            name = qName[1];
        }
        namespace = namespace == null ? "" : namespace;
        if (dotNet) {
            writer.setPrefix("", namespace);
        } else if (namespace.length() > 0) {
            writer.setPrefix("n0", namespace);
        }
        writer.startTag(namespace, name);
        if (addAdornments) {
            writer.attribute("", "id", "o0");
            writer.attribute(ENC, "root", "1");
        }
        String saved = currentNamespace;
        currentNamespace = dotNet ? namespace : "";
        try {
            writeObjectBody(writer, (KvmSerializable) bodyOut);
        } finally {
            currentNamespace = saved;
        }
        writer.endTag(namespace, name);
    }

    /** Writes each property of the object as one child element of the element already open. */
    public void writeObjectBody(XmlSerializer writer, KvmSerializable object) throws IOException {
        String parentNamespace = currentNamespace;
        int count = object.getPropertyCount();
        for (int i = 0; i < count; i++) {
            PropertyInfo info = new PropertyInfo();
            object.getPropertyInfo(i, properties, info);
            Object value = object.getProperty(i);
            String namespace = info.namespace != null ? info.namespace : (dotNet ? parentNamespace : "");
            writer.startTag(namespace, info.name);
            currentNamespace = namespace;
            try {
                writeValue(writer, value, info.type);
            } finally {
                currentNamespace = parentNamespace;
            }
            writer.endTag(namespace, info.name);
        }
    }

    private void writeValue(XmlSerializer writer, Object value, Object type) throws IOException {
        if (value == null) {
            writer.attribute(xsi, "nil", "true");
            return;
        }
        Marshal marshal = classToMarshal.get(value.getClass());
        if (marshal == null && type instanceof Class) {
            marshal = classToMarshal.get(type);
        }
        if (!implicitTypes) {
            String xsiType = xsiType(writer, value);
            if (xsiType != null) {
                writer.attribute(xsi, "type", xsiType);
            }
        }
        if (marshal != null) {
            marshal.writeInstance(writer, value);
        } else if (value instanceof KvmSerializable) {
            writeObjectBody(writer, (KvmSerializable) value);
        } else if (value.getClass().isArray()) {
            throw new RuntimeException("Cannot serialize: " + value.getClass().getName());
        } else {
            writer.text(value.toString());
        }
    }

    private String xsiType(XmlSerializer writer, Object value) {
        String[] qName = classToQName.get(value.getClass());
        if (qName == null) {
            String name = null;
            if (value instanceof String) {
                name = "string";
            } else if (value instanceof Integer) {
                name = "int";
            } else if (value instanceof Long) {
                name = "long";
            } else if (value instanceof Boolean) {
                name = "boolean";
            } else if (value instanceof Double) {
                name = "double";
            } else if (value instanceof Float) {
                name = "float";
            }
            qName = name == null ? null : new String[] {xsd, name};
        }
        if (qName == null || qName[0] == null || qName[0].length() == 0) {
            return null;
        }
        return writer.getPrefix(qName[0], true) + ":" + qName[1];
    }

    // ---------------------------------------------------------------- reading

    @Override
    protected void parseBody(XmlPullParser parser, String envNamespace)
            throws IOException, org.xmlpull.v1.XmlPullParserException {
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.END_TAG) {
            return;
        }
        if ("Fault".equals(parser.getName()) && envNamespace.equals(parser.getNamespace())) {
            bodyIn = readFault(parser);
        } else {
            bodyIn = read(parser, null);
        }
        // only the first element of the body is the answer
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            skip(parser);
        }
    }

    /** Reads the element the parser stands on; leaves the parser on its END_TAG. */
    private Object read(XmlPullParser parser, PropertyInfo expected)
            throws IOException, org.xmlpull.v1.XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        String nil = parser.getAttributeValue(xsi, "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            skip(parser);
            return null;
        }
        Class cls = qNameToClass.get(key(namespace, name));
        String xsiType = parser.getAttributeValue(xsi, "type");
        if (cls == null && xsiType != null) {
            int colon = xsiType.indexOf(':');
            String typeNamespace = parser.getNamespace(colon < 0 ? "" : xsiType.substring(0, colon));
            cls = qNameToClass.get(key(typeNamespace, xsiType.substring(colon + 1)));
        }
        if (cls == null && expected != null && expected.type instanceof Class) {
            cls = (Class) expected.type;
        }
        if (cls != null) {
            Marshal marshal = classToMarshal.get(cls);
            if (marshal != null) {
                int depth = parser.getDepth();
                Object value = marshal.readInstance(parser, namespace, name, expected);
                while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
                    if (parser.next() == XmlPullParser.END_DOCUMENT) {
                        throw new XmlPullParserException("unexpected end of document in " + name);
                    }
                }
                return value;
            }
            if (KvmSerializable.class.isAssignableFrom(cls) && !SoapObject.class.isAssignableFrom(cls)) {
                KvmSerializable object;
                try {
                    object = (KvmSerializable) cls.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Cannot create " + cls.getName(), e);
                }
                readSerializable(parser, object);
                return object;
            }
            try {
                if (cls == String.class) {
                    return parser.nextText();
                } else if (cls == Integer.class || cls == int.class) {
                    return Integer.valueOf(parser.nextText().trim());
                } else if (cls == Long.class || cls == long.class) {
                    return Long.valueOf(parser.nextText().trim());
                } else if (cls == Boolean.class || cls == boolean.class) {
                    String text = parser.nextText().trim();
                    return "true".equals(text) || "1".equals(text);
                } else if (cls == Double.class || cls == double.class) {
                    return Double.valueOf(parser.nextText().trim());
                } else if (cls == Float.class || cls == float.class) {
                    return Float.valueOf(parser.nextText().trim());
                }
            } catch (NumberFormatException e) {
                throw new XmlPullParserException("not a number in " + name, parser, e);
            }
        }
        return readUnknown(parser, namespace, name);
    }

    private Object readUnknown(XmlPullParser parser, String namespace, String name)
            throws IOException, org.xmlpull.v1.XmlPullParserException {
        SoapObject object = new SoapObject(namespace, name);
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document in " + name);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                hasChildren = true;
                PropertyInfo info = new PropertyInfo();
                info.namespace = parser.getNamespace();
                info.name = parser.getName();
                info.value = read(parser, null);
                object.addProperty(info);
            }
        }
        if (!hasChildren && text.length() > 0) {
            return new SoapPrimitive(text.toString());
        }
        return object;
    }

    private void readSerializable(XmlPullParser parser, KvmSerializable object)
            throws IOException, org.xmlpull.v1.XmlPullParserException {
        int count = object.getPropertyCount();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG) {
                return;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            PropertyInfo match = null;
            int index = 0;
            for (; index < count; index++) {
                PropertyInfo info = new PropertyInfo();
                object.getPropertyInfo(index, properties, info);
                if (name.equals(info.name)) {
                    match = info;
                    break;
                }
            }
            if (match == null) {
                skip(parser);
            } else {
                object.setProperty(index, read(parser, match));
            }
        }
    }

    private SoapFault readFault(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {
        SoapFault fault = new SoapFault();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("faultstring".equals(name)) {
                fault.faultstring = parser.nextText();
            } else if ("faultactor".equals(name) || "Role".equals(name)) {
                fault.faultactor = parser.nextText();
            } else if ("Reason".equals(name)) {
                // SOAP 1.2: the first Text is the fault string
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if ("Text".equals(parser.getName()) && fault.faultstring == null) {
                        fault.faultstring = parser.nextText();
                    } else {
                        skip(parser);
                    }
                }
            } else if ("detail".equals(name) || "Detail".equals(name)) {
                fault.detail = new Node();
                readNode(parser, fault.detail);
            } else {
                skip(parser);
            }
        }
        return fault;
    }

    /** Reads the content of the element the parser stands on into the node; whitespace-only text is left out. */
    private static void readNode(XmlPullParser parser, Node node) throws IOException, org.xmlpull.v1.XmlPullParserException {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG) {
                return;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            } else if (event == XmlPullParser.TEXT) {
                if (!parser.isWhitespace()) {
                    node.addChild(Node.TEXT, parser.getText());
                }
            } else if (event == XmlPullParser.START_TAG) {
                Element element = node.createElement(parser.getNamespace(), parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    element.setAttribute(parser.getAttributeNamespace(i), parser.getAttributeName(i),
                            parser.getAttributeValue(i));
                }
                readNode(parser, element);
                node.addChild(Node.ELEMENT, element);
            }
        }
    }
}
