/*
 * A checked exception that carries just the detail message its constructor receives.
 */
package exceptions;

public class UnsupportedWorkstepinformationException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnsupportedWorkstepinformationException(String detailMessage) {
    super(detailMessage);
  }

}
