// Stand-in for org.ksoap2.serialization.PropertyInfo (ksoap2-android, not served), under the
// library's original package name: name, namespace and type of one SOAP property, filled in by a
// KvmSerializable.
package org.ksoap2.serialization;

public class PropertyInfo {

    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;
    public static final Class BOOLEAN_CLASS = Boolean.class;

    public String name;
    public String namespace;
    public Object type;
}
