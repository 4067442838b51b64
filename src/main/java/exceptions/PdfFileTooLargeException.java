/*
 * A checked exception carrying only the detail message handed to it.
 */
package exceptions;

public class PdfFileTooLargeException extends Exception {

  private static final long serialVersionUID = 1L;

  public PdfFileTooLargeException(String detailMessage) {
    super(detailMessage);
  }

}
