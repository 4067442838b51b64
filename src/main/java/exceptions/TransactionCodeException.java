/*
 * A checked exception that stores only the given detail message.
 */
package exceptions;

public class TransactionCodeException extends Exception {

  private static final long serialVersionUID = 1L;

  public TransactionCodeException(String detailMessage) {
    super(detailMessage);
  }

}
