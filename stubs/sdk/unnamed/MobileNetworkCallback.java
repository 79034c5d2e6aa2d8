// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

/** Sends the pending pre-login over the cellular network once it is granted in time. */
public class MobileNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final NetworkSwitcher switcher;
    private final PendingRequest pending;
    private final long startTime;

    public MobileNetworkCallback(NetworkSwitcher switcher, PendingRequest pending, long startTime) {
        this.switcher = switcher;
        this.pending = pending;
        this.startTime = startTime;
    }

    @Override
    public void onAvailable(Network network) {
        if (switcher.finish()) {
            SdkState.flag = 1;
            CtAuth.logInfo("NetworkSwitcher", "cellular network after " + (System.currentTimeMillis() - startTime) + " ms");
            pending.request.send(pending.url, pending.options, network, pending.listener, pending.timeout,
                    pending.requestId, pending.scene);
        }
    }
}
