// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

/** A pre-login waiting for its cellular network. */
public class PendingRequest {
    public final PreLoginRequest request;
    public final int timeout;
    public final String url;
    public final RequestOptions options;
    public final ResultListener listener;
    public final String requestId;
    public final String scene;
    public final long createdAt = System.currentTimeMillis();

    public PendingRequest(PreLoginRequest request, int timeout, String url, RequestOptions options,
                          ResultListener listener, String requestId, String scene) {
        this.request = request;
        this.timeout = timeout;
        this.url = url;
        this.options = options;
        this.listener = listener;
        this.requestId = requestId;
        this.scene = scene;
    }
}
