// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

public interface CtLogger {
    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg, Throwable throwable);
}
