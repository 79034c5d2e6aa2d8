package cn.jiguang.verifysdk.util;

/**
 * HttpClient never gives null content: it is the body, an empty string, or the exception text.
 */
public class HttpResponse {
    private final int code;
    private final String content;

    public HttpResponse(int code, String content) {
        this.code = code;
        this.content = content;
    }

    /** The HTTP status, or -1 when no answer came. */
    public int getCode() {
        return code;
    }

    /** The body, or the error when no answer came. */
    public String getContent() {
        return content;
    }
}
