// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

import android.content.Context;

import org.json.JSONObject;

/** The carrier SDK's entry: process-wide configuration and result delivery. */
public class CtAuth {
    private static final CtAuth instance = new CtAuth();
    public static Context context;
    public static String appId;
    public static String appSecret;
    public static CtLogger logger;

    public static CtAuth getInstance() {
        return instance;
    }

    public static void logInfo(String tag, String msg) {
        if (logger != null) {
            logger.info(tag, msg);
        }
    }

    /** Ends a request: drops its report and hands the result's JSON text to the listener. */
    public static void deliverResult(ResultListener listener, String requestId, JSONObject result) {
        RequestReport report = ReportManager.remove(requestId);
        logInfo("CtAuth", "request " + requestId + (report == null ? "" : " over " + report.networkType) + ": " + result);
        listener.onResult(result.toString());
    }
}
