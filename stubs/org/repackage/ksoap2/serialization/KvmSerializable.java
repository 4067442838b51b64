// Stand-in for org.repackage.ksoap2.serialization.KvmSerializable (the package-renamed ksoap2-android
// SOAP client, not served): an object whose SOAP properties the envelope writes and reads by
// index, asking getPropertyInfo for each property's element name and type.
package org.repackage.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
