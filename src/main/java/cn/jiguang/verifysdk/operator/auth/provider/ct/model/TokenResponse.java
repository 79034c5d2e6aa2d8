/*
 * Parses a carrier pre-auth reply, decrypting its data part with the request's session key. After
 * parse has run, the getters expose the result code, message, access token, operator and redirect
 * URLs.
 */
package cn.jiguang.verifysdk.operator.auth.provider.ct.model;

import cn.jiguang.verifysdk.operator.auth.provider.ct.util.CipherUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The pre-auth answer: {"result", "msg", "data"}, where data is encrypted with the request's
 * session key and holds accessCode, operatorType and, for a redirect, redirectUrls.
 */
public class TokenResponse {
    /**
     * Stays -1 until parse reads a result, and is set back to -1 when the reply can't be parsed or
     * decrypted.
     */
    private int result = -1;
    private String message;
    private String accessToken;
    private String operator;
    private final ArrayList<String> redirectUrls = new ArrayList<>();

    public void parse(String content, String key) {
        try {
            JSONObject json = new JSONObject(content);
            result = json.optInt("result", -1);
            message = json.optString("msg");
            String data = json.optString("data");
            // A reply without data, as for an error, leaves the token and operator null and adds
            // no redirect URLs.
            if (data.isEmpty()) {
                return;
            }
            JSONObject dataJson = new JSONObject(CipherUtil.decrypt(data, key));
            accessToken = dataJson.optString("accessCode");
            operator = dataJson.optString("operatorType");
            JSONArray urls = dataJson.optJSONArray("redirectUrls");
            for (int i = 0; urls != null && i < urls.length(); i++) {
                redirectUrls.add(urls.getString(i));
            }
        } catch (Exception e) {
            // Any JSON or cipher failure, such as data encrypted under another key, lands here,
            // and the message keeps the exception text.
            result = -1;
            message = "invalid response: " + e;
        }
    }

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOperator() {
        return operator;
    }

    public ArrayList<String> getRedirectUrls() {
        return redirectUrls;
    }
}
