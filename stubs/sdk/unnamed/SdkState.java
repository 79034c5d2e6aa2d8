// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

public class SdkState {
    /** 1 when the last pre-login went over a requested cellular network, else 0. */
    public static volatile int flag;

    public static synchronized void reset() {
        flag = 0;
    }
}
