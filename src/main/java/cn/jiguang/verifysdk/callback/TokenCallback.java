package cn.jiguang.verifysdk.callback;

import org.json.JSONObject;

public abstract class TokenCallback {

    /**
     * Every completion is reported as success = true, whatever the code; callers must judge the
     * outcome from the code and result.
     */
    public void onGetTokenComplete(int content, JSONObject result) {
        onTokenResult(true, content, result);
    }

    public abstract void onTokenResult(boolean success, int i, JSONObject result);
}
