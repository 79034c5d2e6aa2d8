// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

import android.content.Context;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.jiguang.verifysdk.util.NetworkUtils;

public class NetworkState {

    public static boolean isMobileConnected(Context context) {
        return NetworkUtils.isMobileNetwork(context);
    }

    /** The active network's type name (MOBILE, WIFI, ...), or NONE. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = NetworkUtils.activeNetwork(context);
        return info == null ? "NONE" : info.getTypeName();
    }

    public static String getSimOperator(Context context) {
        return telephony(context).getSimOperator();
    }

    public static boolean isMobileDataEnabled(Context context) {
        try {
            return telephony(context).isDataEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
