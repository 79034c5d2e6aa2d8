// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

/** The time-out of a network switch: what 4 is the cellular network not granted in time. */
public class DelayedTask implements Runnable {
    static final int SWITCH_TIMEOUT = 80800;
    private final int what;
    private final NetworkSwitcher switcher;
    private final PendingRequest pending;

    public DelayedTask(int what, NetworkSwitcher switcher, PendingRequest pending) {
        this.what = what;
        this.switcher = switcher;
        this.pending = pending;
    }

    @Override
    public void run() {
        if (switcher.finish()) {
            PreLoginRequest.release(pending.request);
            PreLoginRequest.notifyError(pending.request, SWITCH_TIMEOUT, StringDecoder.decode(CtConstants.switchNetworkFailedMsg),
                    pending.requestId, System.currentTimeMillis() - pending.createdAt, "task " + what, pending.listener);
        }
    }
}
