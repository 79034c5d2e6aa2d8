/*
 * Holds the URL, route, timeouts and ordered headers of one request for HttpClient to send.
 */
package cn.jiguang.verifysdk.util;

import android.net.Network;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {
    private final String url;
    private Network network;
    /**
     * Timeouts are in milliseconds and start at 0, which HttpURLConnection takes as no limit.
     */
    private int connectTimeout;
    private int readTimeout;
    /**
     * Headers keep their insertion order, and addHeader with a name already present replaces its
     * value in place. getHeaders returns this map itself.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Network getNetwork() {
        return network;
    }

    /** The network to send over; null sends over the default route. */
    public void setNetwork(Network network) {
        this.network = network;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }
}
