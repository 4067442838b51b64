/*
 * A checked exception that only carries the detail message it is given.
 */
package exceptions;

public class EncryptionException extends Exception {

  private static final long serialVersionUID = 1L;

  public EncryptionException(String detailMessage) {
    super(detailMessage);
  }

}
