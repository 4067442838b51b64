// Stand-in for org.repackage.ksoap2.serialization.SoapObject (the package-renamed ksoap2-android
// SOAP client, not served): a SOAP element with named properties in order. Requests are built from
// it (each property one child element; a nested SoapObject a nested element) and answers are read
// into it (simple elements as SoapPrimitive, elements with children as nested SoapObjects). It
// extends the original-name org.ksoap2.serialization.SoapObject, which holds the properties.
package org.repackage.ksoap2.serialization;

import java.util.Hashtable;

public class SoapObject extends org.ksoap2.serialization.SoapObject implements KvmSerializable {

    public SoapObject() {
        super();
    }

    public SoapObject(String namespace, String name) {
        super(namespace, name);
    }

    String getNamespace() {
        return namespace;
    }

    String getName() {
        return name;
    }

    /** Adds a property; its type is taken from the value. */
    public SoapObject addProperty(String propertyName, Object value) {
        appendProperty(propertyName, null, value == null ? null : value.getClass(), value);
        return this;
    }

    /** Adds a property with the name, namespace, type and value of the info. */
    public SoapObject addProperty(PropertyInfo info) {
        appendProperty(info.name, info.namespace, info.type, info.value);
        return this;
    }

    /**
     * The value of a simple property (a SoapPrimitive for a read answer); an empty element gives an
     * empty SoapPrimitive. A missing name is an error.
     */
    public Object getPrimitiveProperty(String propertyName) {
        Object value = getProperty(propertyName);
        if (value instanceof org.ksoap2.serialization.SoapObject) {
            return new SoapPrimitive("");
        }
        return value;
    }

    /** The text of a simple property; "" for nil or a structure. A missing name is an error. */
    public String getPrimitivePropertyAsString(String propertyName) {
        getProperty(propertyName);
        return getPrimitivePropertySafelyAsString(propertyName);
    }

    /** The value of the property, or the default when there is none of that name. */
    public Object getPropertySafely(String propertyName, Object defaultValue) {
        return hasProperty(propertyName) ? getProperty(propertyName) : defaultValue;
    }

    @Override
    public void setProperty(int index, Object value) {
        replaceProperty(index, value);
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        info.name = propertyName(index);
        info.namespace = propertyNamespace(index);
        info.type = propertyType(index);
        info.value = getProperty(index);
    }
}
