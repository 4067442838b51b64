/*
 * A checked exception holding nothing but the detail message passed to it.
 */
package exceptions;

public class TransactionCodeRemoteSignatureException extends Exception {

  private static final long serialVersionUID = 1L;

  public TransactionCodeRemoteSignatureException(String detailMessage) {
    super(detailMessage);
  }

}
