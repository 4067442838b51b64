/*
 * Checked exception for a failed web service call that can carry the ksoap2 envelope of that
 * exchange. When built from an envelope it has no message or cause. toString reads the stored
 * envelope to write diagnostics to the debug log, so the log entries appear only when something
 * calls toString.
 */
package exceptions;

import com.evberel.helper.SIGNificantLog;

import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;

public class WebServiceSoapFaultException extends Exception {

  private static final long serialVersionUID = -7585996252338357800L;
  
  /**
   * Stays null for the message and cause constructors. toString then logs only the line saying
   * that bodyIn was null.
   */
  SoapSerializationEnvelope soapEnvelope = null;
  
  public WebServiceSoapFaultException(String detailMessage) {
    super(detailMessage);
  }

  public WebServiceSoapFaultException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public WebServiceSoapFaultException(Throwable throwable) {
    super(throwable);
  }

  /**
   * Nothing is passed to the superclass, so getMessage returns null and the standard Throwable
   * text is just the class name.
   */
  public WebServiceSoapFaultException(SoapSerializationEnvelope envelope) {
    soapEnvelope = envelope;
  }

  /**
   * Logs the envelope contents on every call and logs fault details only when bodyIn is a SoapFault. The
   * returned text is only the standard Throwable text, without the logged details.
   */
  @Override
  public String toString() {
    if(soapEnvelope != null && soapEnvelope.bodyIn != null) {
      // A bodyIn that is not a SoapFault, such as an ordinary response object, leaves soapFault
      // null. In that case only the bodyIn and bodyOut lines are logged.
      SoapFault soapFault = soapEnvelope.bodyIn instanceof SoapFault ? (SoapFault)soapEnvelope.bodyIn : null;
      
      SIGNificantLog.d("WebService, Soap Fehler: call "+ "bodyIn: " + soapEnvelope.bodyIn.toString());
      SIGNificantLog.d("WebService, "+ "bodyout: " + soapEnvelope.bodyOut.toString());
      if (soapFault != null) {
      SIGNificantLog.d("WebService, "+ "soapfehler: "
          + "detail: " + soapFault.detail
          + ", faultactor: " +soapFault.faultactor
          + ", faultstring: "+soapFault.faultstring
          + ", message: "+soapFault.getLocalizedMessage());
      }
    } else {
      SIGNificantLog.d("WebService, Soap Fehler: call bodyIn was NULL!");
    }
    // The returned text comes from Throwable and never includes the envelope details logged above.
    return super.toString();
  }
}
