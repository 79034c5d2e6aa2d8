// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class CtConstants {
    /** The SDK's config, once ConfigLoadTask has loaded it. */
    public static volatile Map<String, ?> config;
    // The carrier SDK hides its messages; this stand-in holds none of them.
    public static final byte[] switchNetworkFailedMsg = new byte[0];
    public static final byte[] mobileNetworkUnavailableMsg = new byte[0];
    public static final byte[] networkUnavailableMsg = new byte[0];
    public static final byte[] notInitializedMsg = new byte[0];

    public static JSONObject buildErrorResult(int code, String msg) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", code).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
