/*
 * A checked exception whose only content is the detail message passed in.
 */
package exceptions;

public class InvalidWorkstepinformationException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidWorkstepinformationException(String detailMessage) {
    super(detailMessage);
  }

}
