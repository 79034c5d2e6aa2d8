package carrier;

import cn.jiguang.verifysdk.ct.CtAuthorizer;
import cn.jiguang.verifysdk.operator.auth.provider.ct.util.CipherUtil;
import cn.jiguang.verifysdk.operator.auth.provider.ct.util.SignUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.Endpoints;

/**
 * Stand-in for the carrier's servers, which can't be had: an HTTP server on loopback with one
 * registered app and one subscriber. It serves the pre-auth endpoint that CtAuthorizer posts to,
 * the redirect URLs it hands out, and the pre-login endpoint of the carrier SDK stand-in, which
 * Endpoints.preLoginUrl is pointed at. The fixed https URL reaches it through a
 * URLStreamHandlerFactory, installed once per JVM, that sends https requests to it on loopback.
 * The carrier holds the private key that unwraps paramKey and this stand-in cannot, so it takes
 * the session key from CtAuthorizer's sessionKey field in the same process.
 */
public class CarrierServer {
    private static final String PORT_PROPERTY = "carrier.server.port";
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private final HttpServer server;
    private final String base;
    private final String appId;
    private final String appSecret;
    private final String number;
    public volatile String operatorType;
    private volatile Integer nextResult;
    private volatile Integer nextStatus;
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();

    public CarrierServer(String appId, String appSecret, String number, String operatorType) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        this.number = number;
        this.operatorType = operatorType;
        server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        server.createContext("/", this::handle);
        server.start();
        int port = server.getAddress().getPort();
        base = "http://" + LOOPBACK + ":" + port;
        Endpoints.preLoginUrl = (base + "/prelogin").getBytes(StandardCharsets.UTF_8);
        boolean installed = System.getProperty(PORT_PROPERTY) != null;
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (!installed) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", LOOPBACK, Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
                }
            });
        }
    }

    /** The next answer carries this result; 30002 makes it a redirect to a URL of this server. */
    public void answerNext(int result) {
        nextResult = result;
    }

    /** The next answer has this HTTP status. */
    public void statusNext(int status) {
        nextStatus = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Integer status = nextStatus;
        Integer forced = nextResult;
        nextStatus = null;
        nextResult = null;
        String answer = "server error";
        try {
            if (status == null) {
                status = 200;
                String path = exchange.getRequestURI().getPath();
                answer = path.equals("/prelogin") ? preLogin(form, forced)
                        : preAuth(form, parse(exchange.getRequestURI().getQuery()).get("ticket"), forced);
            }
        } catch (Exception e) {
            status = 500;
            answer = e.toString();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String preLogin(Map<String, String> form, Integer forced) throws Exception {
        int result = verify(form, form.get("appId") + form.get("timestamp") + form.get("requestId"), forced);
        JSONObject answer = answer(result);
        if (result == 0) {
            answer.put("data", new JSONObject().put("accessCode", newToken()).put("operatorType", operatorType)
                    .put("number", number.substring(0, 3) + "****" + number.substring(7))
                    .put("gwAuth", newToken()).put("expiredTime", 3600));
        }
        return answer.toString();
    }

    /** The pre-auth and its redirects: a redirect fetched with GET carries only its ticket. */
    private String preAuth(Map<String, String> form, String ticket, Integer forced) throws Exception {
        String key = sessionKey();
        int result = 0;
        if (!form.isEmpty() || ticket == null) {
            result = verify(form, form.get("appId") + form.get("clientType") + form.get("format") + form.get("paramKey")
                    + form.get("paramStr") + form.get("version"), forced);
            if (result == 0 && !CipherUtil.decrypt(form.get("paramStr"), key).startsWith("timestamp=")) {
                result = -30003;
            }
        }
        if (ticket != null && !tickets.remove(ticket)) {
            result = -30004;
        }
        JSONObject answer = answer(result);
        JSONObject data = null;
        if (result == 0) {
            data = new JSONObject().put("accessCode", newToken()).put("operatorType", operatorType);
        } else if (result == 30002) {
            String newTicket = newToken();
            tickets.add(newTicket);
            data = new JSONObject().put("redirectUrls", new JSONArray().put(base + "/redirect?ticket=" + newTicket));
        }
        return data == null ? answer.toString() : answer.put("data", CipherUtil.encrypt(data.toString(), key)).toString();
    }

    /** 0 for the registered app with a right sign, then the forced result if one is set. */
    private int verify(Map<String, String> form, String signed, Integer forced) {
        if (!appId.equals(form.get("appId"))) {
            return -30001;
        }
        if (!SignUtil.toHex(SignUtil.hmac(signed, appSecret)).equals(form.get("sign"))) {
            return -30002;
        }
        return forced == null ? 0 : forced;
    }

    private static JSONObject answer(int result) throws Exception {
        return new JSONObject().put("result", result).put("msg", result == 0 ? "success" : "refused");
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String sessionKey() throws Exception {
        Field field = CtAuthorizer.class.getDeclaredField("sessionKey");
        field.setAccessible(true);
        return (String) field.get(CtAuthorizer.getInstance());
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
