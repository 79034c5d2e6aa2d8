// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/** One request for a cellular network. It finishes once, by the network or by its time-out. */
public class NetworkSwitcher {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public Context context;
    public ConnectivityManager.NetworkCallback networkCallback;
    private final AtomicBoolean finished = new AtomicBoolean();

    public boolean isFinished() {
        return finished.get();
    }

    /** True only for the first caller. */
    public boolean finish() {
        return finished.compareAndSet(false, true);
    }
}
