package cn.jiguang.verifysdk.operator.auth.provider.ct.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public class NetworkHelper {
    // The code CtAuthorizer reports when no mobile network can be used.
    private static final int MOBILE_NETWORK_UNAVAILABLE = -10001;

    /**
     * Asks for a cellular network and hands it to the listener with the callback, which the
     * listener unregisters when it is done with the network.
     */
    public static void requestMobileNetwork(Context context, final String url, final NetworkListener listener) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Asking for cellular with internet binds the request to mobile data even while Wi-Fi
            // is the default network.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // The callback itself is passed on: until the listener unregisters it, the
                    // network request stays held.
                    listener.onAvailable(network, url, this);
                }

                @Override
                public void onUnavailable() {
                    listener.onError(MOBILE_NETWORK_UNAVAILABLE, "mobile network unavailable", this);
                }
            });
        } catch (Throwable e) {
            // A request that throws, for example a SecurityException without the permission, is
            // reported with a null callback, since none was registered.
            listener.onError(MOBILE_NETWORK_UNAVAILABLE, "request mobile network failed: " + e, null);
        }
    }
}
