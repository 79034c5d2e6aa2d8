// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

public class Endpoints {
    // The carrier SDK hides its pre-login URL. The carrier server stand-in sets this to itself
    // when it starts.
    public static volatile byte[] preLoginUrl = new byte[0];
}
