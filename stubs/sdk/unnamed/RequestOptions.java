// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

public class RequestOptions {
    public final int flags;

    public RequestOptions(int flags) {
        this.flags = flags;
    }
}
