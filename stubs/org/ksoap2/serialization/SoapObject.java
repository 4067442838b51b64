// Stand-in for org.ksoap2.serialization.SoapObject (ksoap2-android, not served), under the
// library's original package name. It holds the named properties of one SOAP element in order;
// the renamed copy the SOAP client uses (org.repackage.ksoap2.serialization.SoapObject) extends it,
// so an answer read by the client can be handed to code that imports this name.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    protected String namespace;
    protected String name;

    private final List<String> propertyNames = new ArrayList<String>();
    private final List<String> propertyNamespaces = new ArrayList<String>();
    private final List<Object> propertyTypes = new ArrayList<Object>();
    private final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** Appends a property; used by the subclass that builds requests and reads answers. */
    protected void appendProperty(String propertyName, String propertyNamespace, Object type, Object value) {
        propertyNames.add(propertyName);
        propertyNamespaces.add(propertyNamespace);
        propertyTypes.add(type);
        propertyValues.add(value);
    }

    protected String propertyName(int index) {
        return propertyNames.get(index);
    }

    protected String propertyNamespace(int index) {
        return propertyNamespaces.get(index);
    }

    protected Object propertyType(int index) {
        return propertyTypes.get(index);
    }

    protected void replaceProperty(int index, Object value) {
        propertyValues.set(index, value);
    }

    /** Index of the first property with that name, or -1. */
    protected int indexOf(String propertyName) {
        return propertyNames.indexOf(propertyName);
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    /** The value of the first property with that name; a missing name is an error. */
    public Object getProperty(String propertyName) {
        int index = indexOf(propertyName);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + propertyName);
        }
        return propertyValues.get(index);
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public boolean hasProperty(String propertyName) {
        return indexOf(propertyName) >= 0;
    }

    /**
     * The text of a simple property; "" when the property is missing, nil, or a structure (an
     * empty element is read as an empty structure).
     */
    public String getPrimitivePropertySafelyAsString(String propertyName) {
        int index = indexOf(propertyName);
        if (index < 0) {
            return "";
        }
        Object value = propertyValues.get(index);
        if (value == null || value instanceof SoapObject) {
            return "";
        }
        return value.toString();
    }

    /** The property as text; "" when it is missing, nil or an empty element. */
    public String getPropertySafelyAsString(String propertyName) {
        int index = indexOf(propertyName);
        if (index < 0) {
            return "";
        }
        Object value = propertyValues.get(index);
        if (value == null || (value instanceof SoapObject && ((SoapObject) value).getPropertyCount() == 0)) {
            return "";
        }
        return value.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(name == null ? "" : name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            builder.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return builder.append('}').toString();
    }
}
