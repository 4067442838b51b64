/*
 * A checked exception whose sole content is its constructor's detail message.
 */
package exceptions;

public class ProductLicenseException extends Exception {

  private static final long serialVersionUID = 1L;

  public ProductLicenseException(String detailMessage) {
    super(detailMessage);
  }

}
