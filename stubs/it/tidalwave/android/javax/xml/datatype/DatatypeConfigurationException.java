// Stand-in for it.tidalwave.android.javax.xml.datatype.DatatypeConfigurationException (an Android
// port of javax.xml.datatype, no coordinates found): no factory could be had.
package it.tidalwave.android.javax.xml.datatype;

public class DatatypeConfigurationException extends Exception {

    public DatatypeConfigurationException(Throwable cause) {
        super(cause);
    }
}
