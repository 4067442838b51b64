package unnamed;

import android.util.Log;

import com.renreria.android.library.ConnectionManager;

/**
 * Posted when a connect starts: a connect still pending when it fires has failed, handled as a
 * failed connection (state and address reset, so the next touch scans again).
 */
public class ConnectTimeoutTask implements Runnable {

    public void run() {
        if (ConnectionManager.isConnecting()) {
            Log.w(ConnectionManager.getTag(), "connect timed out");
            ConnectionManager.reset();
        }
    }
}
