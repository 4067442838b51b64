/*
 * Checked exception whose getCause narrows the stored cause to IOException.
 */
package repackage.okhttp3.internal.http;

import java.io.IOException;

public final class RequestException extends Exception {
    @Override
    public final IOException getCause() {
        return (IOException) super.getCause();
    }
}
