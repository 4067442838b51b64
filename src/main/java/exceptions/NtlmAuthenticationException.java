/*
 * A checked exception that holds just the detail message it receives.
 */
package exceptions;

public class NtlmAuthenticationException extends Exception {

  private static final long serialVersionUID = 1L;

  public NtlmAuthenticationException(String detailMessage) {
    super(detailMessage);
  }

}
