/*
 * Receives an authorization outcome: a token with its operator, or a failure code and message.
 */
package cn.jiguang.verifysdk.operator.auth.provider.ct.util;

public interface AuthListener {
    void onResult(int code, String token, String message, String operator);

    void onFail(int code, String message);
}
