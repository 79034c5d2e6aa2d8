/*
 * Provides the CT2 channel of AuthProvider as a lazily created singleton that keeps two credential
 * sets: the initPreLogin set for preLogin, and the initLogin set for getToken. preLogin loads that
 * set into CtAuth's static fields. It then sends the pre-login request straight away on cellular,
 * or requests a cellular network first when mobile data is on, or sends an error result. One
 * listener maps the raw result to a code and caches accessCode, operatorType and gwAuth. login
 * uses that cache once and clears it, so a successful preLogin must come before each login.
 * getToken passes the initLogin credentials to CtAuthorizer and maps its answer to a code.
 */
package cn.jiguang.verifysdk.ct;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.verifysdk.operator.auth.AuthCallback;
import cn.jiguang.verifysdk.operator.auth.AuthProvider;
import cn.jiguang.verifysdk.operator.auth.provider.ct.util.AuthListener;
import cn.jiguang.verifysdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.ConfigLoadTask;
import unnamed.CtAuth;
import unnamed.CtConstants;
import unnamed.CtLogger;
import unnamed.DelayedTask;
import unnamed.Endpoints;
import unnamed.IdUtils;
import unnamed.MobileNetworkCallback;
import unnamed.NetworkState;
import unnamed.NetworkSwitcher;
import unnamed.PendingRequest;
import unnamed.PreLoginRequest;
import unnamed.ReportManager;
import unnamed.RequestOptions;
import unnamed.RequestReport;
import unnamed.ResultListener;
import unnamed.SdkState;
import unnamed.StringDecoder;
import unnamed.TaskExecutor;

public class Ct2AuthImpl extends AuthProvider {
    /**
     * 这些错误码会被映射为2017
     */
    public static final List<Integer> retryErrorCodes = new ArrayList<Integer>() {{
        // contains() is called with an int result that is autoboxed to Integer, so entries match
        // by value.
        add(-6);
        add(-20005);
        add(-20006);
    }};
    /**
     * Returned by getTag and passed as the first argument of every callback.onResult call in this
     * class.
     */
    protected static final String TAG = CHANNEL_CT2;
    /**
     * Static and set only in getInstance, always to the application context, so the singleton does
     * not hold an Activity.
     */
    private static Context appContext;
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance.
     */
    private static volatile AuthProvider sInstance;
    protected int timeout;
    /**
     * Set by initPreLogin and used as the timeout for the pre-login request on both network paths.
     */
    protected int preTimeout;
    // 初始化方法里设置的正式登录相关变量，登录和取号会使用这些变量
    private String appId, appSecret;
    // 初始化方法里设置的预登录相关变量，预登录会使用这些变量
    private String preAppId, preAppSecret;
    /**
     * Written by the preLogin result listener when data is present; login reads it and clears it.
     */
    private String accessCode;
    /**
     * Public field assigned once in getInstance; getToken always works through it.
     */
    public CtAuthorizer authorizer;
    private CtAuth ctSdk;
    /**
     * Both are written by the preLogin listener and cleared by login, which also reads gwAuth.
     */
    private String operatorType, gwAuth;

    /**
     * Returns null if the CT SDK classes are missing or setup throws; sInstance then stays null,
     * so the next call tries again, and callers must handle null.
     */
    public static AuthProvider getInstance(Context context) {
        if (sInstance == null) {
            synchronized (Ct2AuthImpl.class) {
                if (sInstance == null) {
                    try {
                        // Both SDK singletons are fetched before the instance is built, so a
                        // failure here leaves nothing half-assigned.
                        CtAuth ctAuth = CtAuth.getInstance();
                        CtAuthorizer ctAuthorizer = CtAuthorizer.getInstance();
                        Ct2AuthImpl impl = new Ct2AuthImpl();
                        impl.authorizer = ctAuthorizer;
                        impl.ctSdk = ctAuth;
                        // appContext is written before the volatile write to sInstance, so a
                        // thread that sees the instance also sees the context.
                        appContext = context.getApplicationContext();
                        sInstance = impl;
                    } catch (NoClassDefFoundError e) {
                        Logger.debug("Ct2AuthImpl", "init Did not find ct sdk " + TAG);
                    } catch (Throwable e) {
                        Logger.error("Ct2AuthImpl", "init ct sdk failed:", e);
                    }
                }
            }
        }
        return sInstance;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void preLogin(final AuthCallback callback) {
        Logger.debug("Ct2AuthImpl", "preGetPhoneInfo appId: " + preAppId);

        Context context = appContext;
        String sdkAppId = preAppId;
        String sdkAppSecret = preAppSecret;
        // Sends the CT SDK's log lines to this SDK's Logger; warn adds only the throwable's
        // message.
        CtLogger ctLogger = new CtLogger() {
            @Override
            public void debug(String tag, String msg) {
                Logger.debug(tag, msg);
            }

            @Override
            public void info(String tag, String msg) {
                Logger.info(tag, msg);
            }

            @Override
            public void warn(String tag, String msg, Throwable throwable) {
                Logger.warn(tag, msg + " throwable = " + throwable.getMessage());
            }
        };
        // These checks run before any CtAuth static field is written, so a rejected call leaves
        // CtAuth unchanged; preAppId is null until initPreLogin has run.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null!");
        }
        if (sdkAppId == null) {
            throw new IllegalArgumentException("appId must not be null!");
        }
        if (sdkAppSecret == null) {
            throw new IllegalArgumentException("appSecret must not be null!");
        }
        // Either way CtAuth.context ends up application-scoped.
        if (context instanceof Application) {
            CtAuth.context = context;
        } else {
            CtAuth.context = context.getApplicationContext();
        }
        Context sdkContext = CtAuth.context;
        // The config loads in the background only when it is not loaded yet, and the request below
        // does not wait for it.
        if (CtConstants.config == null) {
            new TaskExecutor().execute(new ConfigLoadTask(sdkContext));
        }
        // These are process-wide statics, so concurrent preLogin calls overwrite each other and
        // the last writer wins.
        CtAuth.appId = sdkAppId;
        CtAuth.appSecret = sdkAppSecret;
        CtAuth.logger = ctLogger;
        RequestOptions options = new RequestOptions(23);
        // One listener serves the direct request, the network-switch request and the error result
        // delivered at the end, so every outcome goes through the same code mapping.
        ResultListener resultListener = new ResultListener() {
            @Override
            public void onResult(String jsonObjStr) {
                try {
                    Logger.debug("Ct2AuthImpl", "onResult:" + jsonObjStr);
                    JSONObject ctJsonObject = new JSONObject(jsonObjStr);
                    // optInt gives 0 when "result" is missing, but success still needs data with a
                    // CT operatorType and a non-empty accessCode.
                    int result = ctJsonObject.optInt("result");
                    String msg = ctJsonObject.optString("msg");
                    JSONObject dataJO = ctJsonObject.optJSONObject("data");
                    String carrier = null, number = null, newAccessCode = null, newGwAuth = null;

                    // The stored fields change only when data is present. Otherwise they keep the
                    // values from the previous call. The bundle carries only this call's gwAuth.
                    if (dataJO != null) {
                        newAccessCode = dataJO.optString("accessCode");
                        accessCode = newAccessCode;
                        number = dataJO.optString("number");
                        carrier = dataJO.optString("operatorType");
                        operatorType = carrier;
                        gwAuth = newGwAuth = dataJO.optString("gwAuth");
                        Logger.info("Ct2AuthImpl", "[parseLoginAccessCodeFromCt] ct prelogin expire time = " + dataJO.optInt("expiredTime"));
                    }

                    // Example: result 0, operatorType equal to OPERATOR_CT and accessCode "abc"
                    // give 7000. Result -20005 gives 2017 and 30901 gives 6006. Anything else
                    // gives 7001, including result 0 from another operator or result 80003.
                    int code = 7001;
                    if (result == 0 && OPERATOR_CT.equals(carrier) && !TextUtils.isEmpty(newAccessCode)) {
                        code = 7000;
                    } else if (retryErrorCodes.contains(result)) {
                        code = 2017;
                    } else if (result == 30901) {
                        code = 6006;
                    }
                    Bundle bundle = new Bundle();
                    // newGwAuth is null when no data was returned, so the bundle then holds a null
                    // value under "ct2_gwAuth".
                    bundle.putString("ct2_gwAuth", newGwAuth);
                    // The operator argument is always OPERATOR_CT here, even on failure; the raw
                    // result and msg are passed along next to the mapped code.
                    callback.onResult(TAG, jsonObjStr, code, OPERATOR_CT, result, msg,
                            newAccessCode, number, null, bundle);

                } catch (Throwable e) {
                    Logger.warn("Ct2AuthImpl", "ct prelogin e: " + e);
                    // Also reached if the callback.onResult call above throws, so the callback
                    // then receives a second call with code 7001 and raw result -1.
                    callback.onResult(TAG, jsonObjStr, 7001, "", -1,
                            e.getMessage(), "", "", "", null);
                }
            }
        };
        CtAuth.logInfo("CtAuth", "called requestPreLogin()");
        JSONObject errorResult;
        // An empty appId or appSecret passes the null checks above but lands in the 80103 branch
        // here.
        if (CtAuth.context != null && !TextUtils.isEmpty(CtAuth.appId) && !TextUtils.isEmpty(CtAuth.appSecret)) {
            Context networkContext = CtAuth.context;
            NetworkInfo info;
            if (networkContext == null) {
                info = null;
            } else {
                info = ((ConnectivityManager) networkContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            }
            // With no active network, or one that is not available, the result is 80003.
            if (info != null && info.isAvailable()) {
                boolean mobileConnected = NetworkState.isMobileConnected(CtAuth.context);
                byte[] encodedUrl = Endpoints.preLoginUrl;
                // Already on a cellular network, so the request goes out directly with the
                // initPreLogin timeout and no network switch.
                if (mobileConnected) {
                    // On this path the report records the detected network type, where the switch
                    // path below records "BOTH".
                    Context requestContext = CtAuth.context;
                    PreLoginRequest request = new PreLoginRequest(requestContext, CtAuth.appId, CtAuth.appSecret);
                    String url = StringDecoder.decode(encodedUrl);
                    String requestId = IdUtils.newRequestId();
                    String clientId = IdUtils.getClientId(requestContext);
                    // 读取并同步SDK状态
                    int state = SdkState.flag;
                    synchronized (SdkState.class) {}
                    RequestReport report = ReportManager.create(requestId);
                    report.clientId = clientId;
                    report.scene = "presdk";
                    report.networkType = NetworkState.getNetworkType(requestContext);
                    report.setSimOperator(NetworkState.getSimOperator(requestContext));
                    // Returns right after sending; the answer arrives later through
                    // resultListener.
                    request.send(url, options, null, resultListener, preTimeout, requestId, "presdk");
                    return;
                }
                // The device is on a non-cellular network but mobile data is on, so the request is
                // sent over a cellular network that is requested here.
                if (NetworkState.isMobileDataEnabled(CtAuth.context)) {
                    Context requestContext = CtAuth.context;
                    PreLoginRequest request = new PreLoginRequest(requestContext, CtAuth.appId, CtAuth.appSecret);
                    String url = StringDecoder.decode(encodedUrl);
                    String requestId = IdUtils.newRequestId();
                    String clientId = IdUtils.getClientId(requestContext);
                    SdkState.reset();
                    RequestReport report = ReportManager.create(requestId);
                    report.clientId = clientId;
                    report.scene = "presdk";
                    report.networkType = "BOTH";
                    report.setSimOperator(NetworkState.getSimOperator(requestContext));
                    NetworkSwitcher switcher = new NetworkSwitcher();
                    switcher.context = requestContext;
                    request.networkSwitcher = switcher;
                    // Bundles everything the request needs so it can be sent once the cellular
                    // network is ready.
                    PendingRequest pending = new PendingRequest(request, preTimeout, url, options, resultListener, requestId, "presdk");
                    // Both the error path below and MobileNetworkCallback measure elapsed time
                    // from this point.
                    long startTime = System.currentTimeMillis();
                    try {
                        // The delayed task with this switcher and pending request is queued 2500
                        // ms ahead before the network is requested, so it is already scheduled
                        // even if requestNetwork throws.
                        NetworkSwitcher.handler.postDelayed(new DelayedTask(4, switcher, pending), 2500L);
                        ConnectivityManager connectivityManager = (ConnectivityManager) requestContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // 申请蜂窝网络（NET_CAPABILITY_INTERNET，TRANSPORT_CELLULAR）
                        NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                        // The callback is also stored on the switcher, so the switcher can reach
                        // the registered callback later.
                        connectivityManager.requestNetwork(builder.build(), switcher.networkCallback = new MobileNetworkCallback(switcher, pending, startTime));
                        return;
                    } catch (Throwable e) {
                        // The error is reported only while the switcher is not finished, and the
                        // request is released first; the reported code is 80801, with the elapsed
                        // milliseconds.
                        if (!switcher.isFinished()) {
                            long elapsed = System.currentTimeMillis() - startTime;
                            PreLoginRequest.release(pending.request);
                            String message = StringDecoder.decode(CtConstants.switchNetworkFailedMsg);
                            PreLoginRequest.notifyError(pending.request, 80801, message, pending.requestId, elapsed, "", pending.listener);
                        }
                        return;
                    }
                }
                // The device is not on cellular and mobile data is off, which gives 80004.
                errorResult = CtConstants.buildErrorResult(80004, StringDecoder.decode(CtConstants.mobileNetworkUnavailableMsg));
            } else {
                errorResult = CtConstants.buildErrorResult(80003, StringDecoder.decode(CtConstants.networkUnavailableMsg));
            }
        } else {
            // No context, appId or appSecret in CtAuth, which gives 80103.
            errorResult = CtConstants.buildErrorResult(80103, StringDecoder.decode(CtConstants.notInitializedMsg));
        }
        // All three error results go through resultListener, so they map to code 7001, because
        // 80003, 80004 and 80103 are neither retry codes nor 30901.
        CtAuth.deliverResult(resultListener, null, errorResult);
    }

    @Override
    public void login(final AuthCallback callback) {
        // The cached values are read and then cleared, so each pre-login result serves one login;
        // a second login with no new preLogin gets 6006.
        String accessCode = this.accessCode;
        String gwAuth = this.gwAuth;
        this.accessCode = null;
        this.gwAuth = null;
        this.operatorType = null;

        Logger.debug("Ct2AuthImpl", "login appId: " + appId);

        Bundle bundle = null;
        int code = 6006;
        // Both accessCode and gwAuth must be non-empty; otherwise the code stays 6006 and the
        // bundle stays null.
        if (TextUtils.isEmpty(accessCode) || TextUtils.isEmpty(gwAuth)) {
            Logger.warn("Ct2AuthImpl", "ct login e . prelogin result invalid . ");
        } else {
            bundle = new Bundle();
            bundle.putString("ct2_gwAuth", gwAuth);
            code = 6000;
        }
        // The raw result is always 0 here, and accessCode is passed even when it is null or empty.
        callback.onResult(TAG, "", code, OPERATOR_CT, 0,
                "", accessCode, "", "", bundle);
    }

    @Override
    public void getToken(final AuthCallback callback) {
        Logger.debug("Ct2AuthImpl", "getToken appId: " + appId);

        // Uses the initLogin credentials, not the pre-login ones; the shared authorizer's
        // credentials and listener are replaced on every call.
        authorizer.setCredentials(appContext, appId, appSecret);
        authorizer.preAuthorize(new AuthListener() {

            @Override
            public void onResult(int code, String token, String message, String operator) {
                Logger.debug("Ct2AuthImpl", "ct getToken code=" + code + " token=" + token + " message=" + message
                + " operator=" + operator);
                int resultCode = 2001;
                // Example: code 0, operator OPERATOR_CT and a non-empty token give 2000. Code -6
                // gives 2017 and 30901 gives 6006. Anything else gives 2001.
                if (code == 0 && OPERATOR_CT.equals(operator) && !TextUtils.isEmpty(token)) {
                    resultCode = 2000;
                } else if (retryErrorCodes.contains(code)) {
                    resultCode = 2017;
                } else if (code == 30901) {
                    resultCode = 6006;
                }
                callback.onResult(TAG, "", resultCode, OPERATOR_CT, code, message,
                        token, "", "", null);
            }


            @Override
            public void onFail(int code, String message) {
                Logger.debug("Ct2AuthImpl", "onFail code:" + code + ",msg:" + message);

                // Failures always map to 2001 with an empty operator; for example, -10001 is
                // passed on when no network is available.
                callback.onResult(TAG, "", 2001, "", code,
                        message, "", "", "", null);
            }
        });
    }

    @Override
    public void initPreLogin(String appId, String appSecret, int timeout, Bundle bundle) {
        // The bundle is ignored; these values take effect on the next preLogin.
        preAppId = appId;
        preAppSecret = appSecret;
        preTimeout = timeout;
    }

    @Override
    public void initLogin(String appId, String appSecret, int timeout, Bundle bundle) {
        // The bundle is ignored; getToken reads appId and appSecret.
        this.appId = appId;
        this.appSecret = appSecret;
        this.timeout = timeout;
    }
}
