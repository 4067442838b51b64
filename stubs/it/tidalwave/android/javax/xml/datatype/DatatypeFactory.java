// Stand-in for it.tidalwave.android.javax.xml.datatype.DatatypeFactory (an Android port of
// javax.xml.datatype, no coordinates found): hands on to the javax.xml.datatype.DatatypeFactory
// of the Java runtime.
package it.tidalwave.android.javax.xml.datatype;

public class DatatypeFactory {

    private final javax.xml.datatype.DatatypeFactory factory;

    private DatatypeFactory(javax.xml.datatype.DatatypeFactory factory) {
        this.factory = factory;
    }

    public static DatatypeFactory newInstance() throws DatatypeConfigurationException {
        try {
            return new DatatypeFactory(javax.xml.datatype.DatatypeFactory.newInstance());
        } catch (javax.xml.datatype.DatatypeConfigurationException | RuntimeException e) {
            throw new DatatypeConfigurationException(e);
        }
    }

    /** A duration from its xsd:duration text, e.g. "P1Y2M"; bad text throws IllegalArgumentException. */
    public Duration newDuration(String lexicalRepresentation) {
        return new Duration(factory.newDuration(lexicalRepresentation));
    }
}
