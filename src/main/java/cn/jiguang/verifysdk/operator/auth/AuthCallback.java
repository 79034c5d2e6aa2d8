/*
 * Receives each result of a verification channel's request, with its codes, token, masked number
 * and extras.
 */
package cn.jiguang.verifysdk.operator.auth;

import android.os.Bundle;

public interface AuthCallback {
    void onResult(String channel, String content, int code, String operator, int resultCode, String message,
                  String token, String number, String extra, Bundle bundle);
}
