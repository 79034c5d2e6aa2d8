/*
 * Sends one GET or POST over a chosen network or the default route and returns the status with the
 * body as text. A request that fails before an answer comes back as status -1 with the exception
 * text. The connection is disconnected in every case.
 */
package cn.jiguang.verifysdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {

    public static HttpResponse get(HttpRequest request) {
        // A null body keeps HttpURLConnection's default method, GET.
        return execute(request, null, null);
    }

    /** Posts body in charset, UTF-8 when charset is null. */
    public static HttpResponse post(HttpRequest request, String body, String charset) {
        return execute(request, body, charset == null ? "UTF-8" : charset);
    }

    private static HttpResponse execute(HttpRequest request, String body, String charset) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(request.getUrl());
            connection = (HttpURLConnection) (request.getNetwork() != null
                    ? request.getNetwork().openConnection(url) : url.openConnection());
            // A timeout of 0, the request's default, means wait without limit.
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(charset));
                }
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which may be null
            // and then gives an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(code, in == null ? "" : read(in));
        } catch (IOException | RuntimeException e) {
            Logger.logError("HttpClient", request.getUrl() + " failed: " + e);
            return new HttpResponse(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
