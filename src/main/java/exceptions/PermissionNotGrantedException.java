/*
 * A checked exception that keeps nothing beyond the detail message it gets.
 */
package exceptions;

public class PermissionNotGrantedException extends Exception {

  private static final long serialVersionUID = 1L;

  public PermissionNotGrantedException(String detailMessage) {
    super(detailMessage);
  }

}
