/*
 * Turns a completion call into onTokenResult, always with success set to true and the code and
 * result passed on unchanged.
 */
package cn.jiguang.verifysdk.callback;

import org.json.JSONObject;

public abstract class TokenCallback {

    public void onGetTokenComplete(int code, JSONObject result) {
        onTokenResult(true, code, result);
    }

    public abstract void onTokenResult(boolean success, int code, JSONObject result);
}
