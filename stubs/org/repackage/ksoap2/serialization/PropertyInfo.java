// Stand-in for org.repackage.ksoap2.serialization.PropertyInfo (the package-renamed ksoap2-android
// SOAP client, not served): name, namespace, type and value of one SOAP property. The type decides
// how the envelope writes the value (e.g. MarshalBase64.BYTE_ARRAY_CLASS as base64 text) and how it
// reads the answer's element back.
package org.repackage.ksoap2.serialization;

public class PropertyInfo {

    public static final Class STRING_CLASS = String.class;
    public static final Class BOOLEAN_CLASS = Boolean.class;

    public String name;
    public String namespace;
    public Object type;
    Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
