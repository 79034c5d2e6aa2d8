package cn.jiguang.verifysdk.operator.auth;

import android.os.Bundle;

/**
 * A verification channel of the SDK. Each provider is configured with initPreLogin and initLogin
 * and reports every result through an AuthCallback.
 */
public abstract class AuthProvider {
    /**
     * The tag that Ct2AuthImpl.getTag returns, as the tests check.
     */
    public static final String CHANNEL_CT2 = "CT2";
    // The operator type the carrier answers for its own subscribers.
    public static final String OPERATOR_CT = "CT";

    public abstract String getTag();

    public abstract void preLogin(AuthCallback callback);

    public abstract void login(AuthCallback callback);

    public abstract void getToken(AuthCallback callback);

    /**
     * Settings used by preLogin. initLogin holds those for login and getToken. Calling either
     * again replaces the settings, as the tests do between requests.
     */
    public abstract void initPreLogin(String appId, String appSecret, int timeout, Bundle bundle);

    public abstract void initLogin(String appId, String appSecret, int timeout, Bundle bundle);
}
