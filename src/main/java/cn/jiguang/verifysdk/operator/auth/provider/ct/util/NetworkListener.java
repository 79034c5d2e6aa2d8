/*
 * Receives the outcome of a cellular network request together with the callback to unregister;
 * when the request itself fails, that callback is null.
 */
package cn.jiguang.verifysdk.operator.auth.provider.ct.util;

import android.net.ConnectivityManager;
import android.net.Network;

public interface NetworkListener {
    void onError(int code, String msg, ConnectivityManager.NetworkCallback callback);

    void onAvailable(Network network, String urlString, ConnectivityManager.NetworkCallback callback);
}
