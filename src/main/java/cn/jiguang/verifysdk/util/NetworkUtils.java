package cn.jiguang.verifysdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /** Whether the active network is connected; with mobileOnly, only a mobile one counts. */
    public static boolean isNetworkAvailable(Context context, boolean mobileOnly) {
        NetworkInfo info = activeNetwork(context);
        // Only the active network is looked at, so connected Wi-Fi fails mobileOnly even with
        // mobile data on.
        return info != null && info.isConnected() && (!mobileOnly || info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isMobileNetwork(Context context) {
        return isNetworkAvailable(context, true);
    }

    /** The active network's info, or null. */
    public static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Also null when there is no active network.
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }
}
