package cn.jiguang.verifysdk.ct;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's stand-in for a granted network: Robolectric's Network.openConnection calls an
 * Android-only InetAddress method, so this one opens the URL on the JVM's route and counts it.
 */
@Implements(Network.class)
public class ShadowCellularNetwork extends ShadowNetwork {
    /**
     * Static, so the count runs across tests; they compare before and after rather than absolute
     * values.
     */
    static final AtomicInteger opened = new AtomicInteger();

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        opened.incrementAndGet();
        // Opens on the JVM's default route, so the granted network only decides that this shadow
        // is used.
        return url.openConnection();
    }
}
