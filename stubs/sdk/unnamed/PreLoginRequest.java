// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import cn.jiguang.verifysdk.operator.auth.provider.ct.util.SignUtil;
import cn.jiguang.verifysdk.util.HttpClient;
import cn.jiguang.verifysdk.util.HttpRequest;
import cn.jiguang.verifysdk.util.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/** A pre-login, signed with the app's secret and posted to the carrier's pre-login endpoint. */
public class PreLoginRequest {
    private final Context context;
    private final String appId;
    private final String appSecret;
    /** The switch that asked for a cellular network for this request, if any. */
    public NetworkSwitcher networkSwitcher;

    public PreLoginRequest(Context context, String appId, String appSecret) {
        this.context = context;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** Posts off the caller's thread, over network when it is not null, and ends the request. */
    public void send(final String url, final RequestOptions options, final Network network, final ResultListener listener,
                     final int timeout, final String requestId, final String scene) {
        final long start = System.currentTimeMillis();
        new TaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String timestamp = String.valueOf(System.currentTimeMillis());
                HttpRequest request = new HttpRequest(url);
                request.setNetwork(network);
                request.setConnectTimeout(timeout);
                request.setReadTimeout(timeout);
                String sign = SignUtil.toHex(SignUtil.hmac(appId + timestamp + requestId, appSecret));
                HttpResponse response = HttpClient.post(request, "appId=" + appId + "&timestamp=" + timestamp
                        + "&requestId=" + requestId + "&clientId=" + IdUtils.getClientId(context) + "&scene=" + scene + "&flags=" + options.flags + "&sign=" + sign, null);
                release(PreLoginRequest.this);
                JSONObject answer = null;
                try {
                    answer = response.getCode() == 200 ? new JSONObject(response.getContent()) : null;
                } catch (JSONException e) {
                    CtAuth.logInfo("PreLoginRequest", "bad answer: " + e);
                }
                if (answer != null) {
                    CtAuth.deliverResult(listener, requestId, answer);
                    return;
                }
                notifyError(PreLoginRequest.this, response.getCode(), response.getContent(), requestId,
                        System.currentTimeMillis() - start, scene, listener);
            }
        });
    }

    /** Gives back the cellular network requested for this request, once. */
    public static void release(PreLoginRequest request) {
        NetworkSwitcher switcher = request.networkSwitcher;
        ConnectivityManager.NetworkCallback callback = switcher == null ? null : switcher.networkCallback;
        if (callback != null) {
            switcher.networkCallback = null;
            ((ConnectivityManager) switcher.context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(callback);
        }
    }

    public static void notifyError(PreLoginRequest request, int code, String msg, String requestId, long elapsed,
                                   String detail, ResultListener listener) {
        CtAuth.logInfo("PreLoginRequest", "pre-login of " + request.appId + " failed after " + elapsed + " ms: " + code + " " + detail);
        CtAuth.deliverResult(listener, requestId, CtConstants.buildErrorResult(code, msg));
    }
}
