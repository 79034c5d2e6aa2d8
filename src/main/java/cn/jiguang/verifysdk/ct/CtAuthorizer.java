/*
 * Gets a pre-authorization token from the CT endpoint over cellular data. preAuthorize stores the
 * listener, then posts at once when already on mobile, or asks NetworkHelper for a cellular
 * network and lets mobileCallback run fetchToken on it, or fails with -10001. fetchToken sends a
 * form POST that is encrypted with a fresh session key and signed with appSecret, decrypts the
 * reply with that key and reports it. On result 30002 it queues each redirect URL on the pool,
 * either through fetchToken again or through redirectCallback. The singleton shares its
 * credentials, listener and sessionKey across calls, so setCredentials must come before
 * preAuthorize.
 */
package cn.jiguang.verifysdk.ct;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import cn.jiguang.verifysdk.operator.auth.provider.ct.model.TokenResponse;
import cn.jiguang.verifysdk.operator.auth.provider.ct.util.AuthListener;
import cn.jiguang.verifysdk.operator.auth.provider.ct.util.CipherUtil;
import cn.jiguang.verifysdk.operator.auth.provider.ct.util.NetworkListener;
import cn.jiguang.verifysdk.operator.auth.provider.ct.util.NetworkHelper;
import cn.jiguang.verifysdk.operator.auth.provider.ct.util.SignUtil;
import cn.jiguang.verifysdk.operator.auth.provider.ct.util.RsaUtil;
import cn.jiguang.verifysdk.util.HttpRequest;
import cn.jiguang.verifysdk.util.HttpResponse;
import cn.jiguang.verifysdk.util.HttpClient;
import cn.jiguang.verifysdk.util.Logger;
import cn.jiguang.verifysdk.util.NetworkUtils;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.StringUtils;

/**
 * 通过移动网络向电信预取号接口请求token
 */

public class CtAuthorizer {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile CtAuthorizer sInstance;
    private Context appContext;
    private String appId;
    private String appSecret;
    /**
     * Replaced by each preAuthorize, so results of requests still running go to the newest
     * listener.
     */
    private AuthListener listener;
    /**
     * Volatile because redirectCallback swaps in a new pool while redirect tasks may read this
     * field from other threads.
     */
    private volatile ExecutorService executor;
    /**
     * Holds the key from the latest fetchToken call; redirectCallback decrypts with it, so a newer
     * fetchToken in between changes the key it uses.
     */
    private String sessionKey;

    /**
     * Handles the cellular network requested by preAuthorize for the first POST.
     */
    private NetworkListener mobileCallback = new NetworkListener() {
        @Override
        public void onError(int code, String msg, ConnectivityManager.NetworkCallback callback) {
            Logger.logError("CtAuthor", msg);
            if (listener != null) {
                // Failures are passed on with a "mobile network error:" prefix on the message.
                listener.onFail(code, "mobile network error:" + msg);
            }
            if (callback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    // Unregistering releases the requested cellular network.
                    connectivityManager.unregisterNetworkCallback(callback);
                }
            }
        }

        @Override
        public void onAvailable(Network network, String urlString, ConnectivityManager.NetworkCallback callback) {
            // 网络选择完毕，开始取号
            fetchToken(network, urlString);

            // The callback is unregistered only after the synchronous fetchToken returns, so the
            // cellular network stays requested for the whole POST.
            if (callback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(callback);
                }
            }
        }
    };

    /**
     * Handles the cellular network requested for a redirect URL; it sends a plain GET with no
     * signing, and its errors only go to the log.
     */
    private NetworkListener redirectCallback = new NetworkListener() {
        @Override
        public void onError(int code, String msg, ConnectivityManager.NetworkCallback callback) {
            Logger.logError("CtAuthor", "redirectCallback error:" + msg);
            if (callback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(callback);
                }
            }
        }

        @Override
        public void onAvailable(Network network, String urlString, ConnectivityManager.NetworkCallback callback) {
            HttpRequest httpRequest = new HttpRequest(urlString);
            httpRequest.setNetwork(network);
            HttpResponse response = HttpClient.get(httpRequest);
            int resultCode = response.getCode();
            String content = response.getContent();
            // Only a 200 response with result 0 reaches the listener; any other status or result
            // ends here with nothing reported.
            if (resultCode == 200) {
                Logger.verbose("CtAuthor", "content:" + content);
                TokenResponse tokenResponse = new TokenResponse();
                tokenResponse.parse(content, sessionKey);

                if (tokenResponse.getResult() == 0) {
                    if (listener != null) {
                        listener.onResult(tokenResponse.getResult(), tokenResponse.getAccessToken(), tokenResponse.getMessage(), tokenResponse.getOperator());
                    }
                    // shutdown still runs tasks already queued, and the new pool takes later work.
                    if (!executor.isShutdown()) {
                        executor.shutdown();
                        // The singleton serves later requests too, so they get a new pool.
                        executor = Executors.newFixedThreadPool(5);
                    }
                }
            }
            // Runs whether or not the GET succeeded, so the requested network is released in every
            // case.
            if (callback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(callback);
                }
            }
        }
    };

    private CtAuthorizer() {
        // The pool runs up to five redirect tasks at once.
        executor = Executors.newFixedThreadPool(5);
    }

    public static CtAuthorizer getInstance() {
        if (sInstance == null) {
            synchronized (CtAuthorizer.class) {
                if (sInstance == null) {
                    sInstance = new CtAuthorizer();
                }
            }
        }
        return sInstance;
    }

    /**
     * Must be called before preAuthorize; appContext is used for every network check and
     * system-service lookup.
     */
    public void setCredentials(Context appContext, String appId, String appSecret) {
        this.appContext = appContext;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Runs on the caller's thread. A null network leaves the connection on the default network,
     * and a non-null one binds it to the requested cellular network.
     */
    private void fetchToken(Network network, String urlString) {
        // A new session key is made for each request. The response is decrypted with this local
        // copy, and redirectCallback decrypts with the one kept in the field.
        String sessionKey = this.sessionKey = CipherUtil.generateKey(null);
        // The plain payload is "timestamp=<current ms>&bussinessType=jy", encrypted with the new
        // session key.
        String dataStr = CipherUtil.encrypt(StringUtils.concat("timestamp=", String.valueOf(System.currentTimeMillis()),
                "&bussinessType=jy"), sessionKey);
        String paramKey;

        try {
            // The session key travels RSA-encrypted as paramKey so the server can decrypt paramStr
            // and the response key.
            paramKey = RsaUtil.encrypt(sessionKey, (RSAPublicKey) RsaUtil.getPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC5se07mkN71qsSJHjZ2Z0+Z+4LlLvf2sz7Md38VAa3EmAOvI7vZp3hbAxicL724ylcmisTPtZQhT/9C+25AELqy9PN9JmzKpwoVTUoJvxG4BoyT49+gGVl6s6zo1byNoHUzTfkmRfmC9MC53HvG8GwKP5xtcdptFjAIcgIR7oAWQIDAQAB"));
        } catch (Throwable e) {
            Logger.logError("CtAuthor", e.getMessage());
            // If RSA encryption throws, the request is still sent with an empty paramKey.
            paramKey = "";
        }

        String version = "1.5";
        String clientType = "Android-30100";
        // The HMAC input joins appId, clientType, "json", paramKey, dataStr and version with no
        // separators, keyed with appSecret and hex-encoded.
        String sign = SignUtil.toHex(SignUtil.hmac(appId + clientType + "json" + paramKey + dataStr + version, appSecret));

        HttpRequest httpRequest = new HttpRequest(urlString);
        httpRequest.setNetwork(network);
        httpRequest.setConnectTimeout(20000);
        httpRequest.setReadTimeout(20000);
        httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        // The body carries the signed values plus the sign, in the same order as the HMAC input.
        String paramString = "appId=" + appId
                + "&clientType=" + clientType + "&format=json"
                + "&paramKey=" + paramKey + "&paramStr=" + dataStr
                + "&version=" + version + "&sign=" + sign;
        HttpResponse response = HttpClient.post(httpRequest, paramString, null);
        int resultCode = response.getCode();
        String content = response.getContent();
        // A non-200 status goes to onFail with the HTTP status code and the raw body.
        if (resultCode == 200) {
            Logger.verbose("CtAuthor", "content:" + content);
            TokenResponse tokenResponse = new TokenResponse();
            tokenResponse.parse(content, sessionKey);

            if (tokenResponse.getResult() == 0) {
                //成功
                if (listener != null) {
                    listener.onResult(tokenResponse.getResult(), tokenResponse.getAccessToken(), tokenResponse.getMessage(),
                            tokenResponse.getOperator());
                }
            } else if (tokenResponse.getResult() == 30002) {
                //重定向
                ArrayList<String> redirectUrls = tokenResponse.getRedirectUrls();
                // Each redirect URL gets its own pool task, so the listener may get one result per
                // URL.
                for (int i = 0; i < redirectUrls.size(); i++) {
                    final String redirectUrl = redirectUrls.get(i);
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The network is checked when the task runs. On mobile, fetchToken
                                // runs again with a new session key and may redirect again;
                                // otherwise a cellular network is requested and the result goes to
                                // redirectCallback.
                                if (NetworkUtils.isMobileNetwork(appContext)) {
                                    fetchToken(null, redirectUrl);
                                } else {
                                    NetworkHelper.requestMobileNetwork(appContext, redirectUrl, redirectCallback);
                                }
                            } catch (Throwable e) {
                                if (listener != null) {
                                    // Any throwable from the task is reported as 30002 with a
                                    // "recheck token error:" prefix.
                                    listener.onFail(30002, "recheck token error:" + e.getMessage());
                                }
                            }
                        }
                    });
                }
            } else {
                if (listener != null) {
                    // Any other result goes to onFail with the server's message.
                    listener.onFail(tokenResponse.getResult(), tokenResponse.getMessage());
                }
            }
        } else {
            //检查发生错误
            if (listener != null) {
                listener.onFail(resultCode, content);
            }
        }
    }

    public void preAuthorize(AuthListener myListener) {
        // The listener is stored before the checks, so the callbacks that follow report to this
        // one.
        this.listener = myListener;
        if (NetworkUtils.isNetworkAvailable(appContext, false)) {
            // On mobile the POST runs synchronously on the caller's thread; otherwise the work
            // moves to the network callback.
            if (NetworkUtils.isMobileNetwork(appContext)) {
                fetchToken(null, "https://id6.me/auth/preauth.do");
            } else {
                NetworkHelper.requestMobileNetwork(appContext, "https://id6.me/auth/preauth.do", mobileCallback);
            }
        } else {
            if (myListener != null) {
                // -10001 is reported only when a listener was passed; with a null listener the
                // call ends silently.
                myListener.onFail(-10001, "取号失败，手机网络不可用");
            }
        }
    }
}
