// Stand-in for org.ksoap2.serialization.KvmSerializable (ksoap2-android, not served), under the
// library's original package name, which a few of the app's files still import: an object whose
// SOAP properties are read and written by index.
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
