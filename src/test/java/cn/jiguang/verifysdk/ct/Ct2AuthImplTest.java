/*
 * Exercises the CT2 provider against a CarrierServer under Robolectric. It checks callback codes
 * for pre-login, login and getToken on mobile data, on Wi-Fi over a granted cellular network, and
 * for refusals, carrier errors, timeouts and redirects. Each test starts from a fresh provider
 * initialized with the server's credentials. Results arrive through the AuthCallback into a
 * blocking queue, which next() drains one at a time. The Wi-Fi tests find the provider's pending
 * network request in the shadow ConnectivityManager and grant it by calling onAvailable
 * themselves.
 */
package cn.jiguang.verifysdk.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import carrier.CarrierServer;
import cn.jiguang.verifysdk.callback.TokenCallback;
import cn.jiguang.verifysdk.operator.auth.AuthCallback;
import cn.jiguang.verifysdk.operator.auth.AuthProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCellularNetwork.class)
public class Ct2AuthImplTest {
    /**
     * Keeps only the callback arguments the tests check; channel, content, message and extra are
     * dropped.
     */
    record Result(int code, String operator, int resultCode, String token, String number, Bundle bundle) {
    }

    /**
     * A blocking queue lets a test wait for a result on whichever thread the provider delivers it.
     */
    private final BlockingQueue<Result> results = new LinkedBlockingQueue<>();
    private final AuthCallback callback = (channel, content, code, operator, resultCode, message, token, number, extra, bundle) ->
            results.add(new Result(code, operator, resultCode, token, number, bundle));
    private Application app;
    private ShadowConnectivityManager connectivity;
    private CarrierServer server;
    private Ct2AuthImpl provider;

    @Before
    public void setUp() throws Exception {
        // Each test has its own application, so the provider is made anew for it.
        Field instance = Ct2AuthImpl.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The server accepts app id "app" with secret "secret" and answers for 18912345678 as
        // operator CT. The tests pass the same pair unless they test a refusal.
        server = new CarrierServer("app", "secret", "18912345678", AuthProvider.OPERATOR_CT);
        app = RuntimeEnvironment.getApplication();
        connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        provider = (Ct2AuthImpl) Ct2AuthImpl.getInstance(app);
        // Both calls are needed: preLogin uses the initPreLogin settings and getToken uses the
        // initLogin ones, as preLoginRefusals and getTokenFailures show by changing one of them.
        // The 5000 is the timeout.
        provider.initPreLogin("app", "secret", 5000, null);
        provider.initLogin("app", "secret", 5000, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits up to 10 seconds and fails the test when no result comes.
     */
    private Result next() throws InterruptedException {
        Result result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    /**
     * Makes Wi-Fi the connected active network. mobileData sets whether mobile data is on, which
     * decides whether the provider asks for a cellular network or refuses with 80004.
     */
    private void onWifi(boolean mobileData) {
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(mobileData);
    }

    private ConnectivityManager.NetworkCallback requestedNetwork() {
        // Exactly one request must be pending, and the returned callback lets the test grant the
        // network.
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        return connectivity.getNetworkCallbacks().iterator().next();
    }

    /**
     * getInstance hands back the same provider, tagged CT2 and wired to the CtAuthorizer
     * singleton.
     */
    @Test
    public void providerIsOneAndJoinedToTheAuthorizer() {
        assertSame(provider, Ct2AuthImpl.getInstance(app));
        assertEquals(AuthProvider.CHANNEL_CT2, provider.getTag());
        assertSame(CtAuthorizer.getInstance(), provider.authorizer);
    }

    @Test
    public void preLoginOnMobileData() throws Exception {
        provider.preLogin(callback);
        Result result = next();
        // 7000 is pre-login success.
        assertEquals(7000, result.code());
        assertEquals(AuthProvider.OPERATOR_CT, result.operator());
        assertFalse(result.token().isEmpty());
        // The number comes back masked: 18912345678 keeps its first three and last four digits,
        // giving 189****5678.
        assertEquals("189****5678", result.number());
        assertFalse(result.bundle().getString("ct2_gwAuth").isEmpty());
    }

    @Test
    public void loginTakesThePreLoginOnce() throws Exception {
        provider.preLogin(callback);
        Result preLogin = next();
        // Login hands back the token and gwAuth that preLogin got, with code 6000.
        provider.login(callback);
        Result login = next();
        assertEquals(6000, login.code());
        assertEquals(preLogin.token(), login.token());
        assertEquals(preLogin.bundle().getString("ct2_gwAuth"), login.bundle().getString("ct2_gwAuth"));
        // The pre-login result is used up, so a second login without a new preLogin gets 6006.
        provider.login(callback);
        assertEquals(6006, next().code());
    }

    @Test
    public void getTokenOnMobileData() throws Exception {
        provider.getToken(callback);
        Result result = next();
        // 2000 is getToken success.
        assertEquals(2000, result.code());
        assertEquals(AuthProvider.OPERATOR_CT, result.operator());
        assertFalse(result.token().isEmpty());
    }

    @Test
    public void tokenCallbackReportsEveryCompletionAsSuccess() throws Exception {
        // onGetTokenComplete forwards the code and the same JSON object to onTokenResult, with
        // success true for code 2001 as well.
        JSONObject json = new JSONObject().put("code", 2001);
        Object[] seen = new Object[3];
        new TokenCallback() {
            @Override
            public void onTokenResult(boolean success, int code, JSONObject result) {
                seen[0] = success;
                seen[1] = code;
                seen[2] = result;
            }
        }.onGetTokenComplete(2001, json);
        assertEquals(true, seen[0]);
        assertEquals(2001, seen[1]);
        assertSame(json, seen[2]);
    }

    @Test
    public void preLoginRefusals() throws Exception {
        // A null app id throws at once instead of reaching the callback, while an empty one is
        // reported as 7001 with result code 80103.
        provider.initPreLogin(null, "secret", 5000, null);
        assertThrows(IllegalArgumentException.class, () -> provider.preLogin(callback));
        provider.initPreLogin("", "secret", 5000, null);
        provider.preLogin(callback);
        Result result = next();
        assertEquals(7001, result.code());
        assertEquals(80103, result.resultCode());

        provider.initPreLogin("app", "secret", 5000, null);
        // On Wi-Fi with mobile data off, preLogin refuses with 80004; with no active network at
        // all, it refuses with 80003.
        onWifi(false);
        provider.preLogin(callback);
        assertEquals(80004, next().resultCode());
        connectivity.setActiveNetworkInfo(null);
        provider.preLogin(callback);
        assertEquals(80003, next().resultCode());
    }

    @Test
    public void preLoginOnWifiGoesOverTheGrantedCellularNetwork() throws Exception {
        // With mobile data on, Wi-Fi makes the provider request a cellular network, which the test
        // grants by hand.
        onWifi(true);
        int opened = ShadowCellularNetwork.opened.get();
        provider.preLogin(callback);
        requestedNetwork().onAvailable(ShadowNetwork.newInstance(1));
        assertEquals(7000, next().code());
        // The shadow's counter shows the call was opened through the granted Network, and the
        // empty callback list shows the request was unregistered afterwards.
        assertTrue(ShadowCellularNetwork.opened.get() > opened);
        assertTrue("network given back", connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void preLoginOnWifiTimesOutOnceWithoutCellularNetwork() throws Exception {
        onWifi(true);
        provider.preLogin(callback);
        ConnectivityManager.NetworkCallback networkCallback = requestedNetwork();
        // Advancing the main looper by 2.5 seconds runs past the provider's wait for the network,
        // so it reports 7001 with 80800 and releases the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Result result = next();
        assertEquals(7001, result.code());
        assertEquals(80800, result.resultCode());
        assertTrue("network request released", connectivity.getNetworkCallbacks().isEmpty());
        // A network granted after the timeout must not produce a second result, which the 1-second
        // poll checks.
        networkCallback.onAvailable(ShadowNetwork.newInstance(1));
        assertNull("a second result", results.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void preLoginMapsTheCarrierResult() throws Exception {
        // answerNext sets the carrier result of the next request: -20005 maps to 2017 and 30901 to
        // 6006.
        server.answerNext(-20005);
        provider.preLogin(callback);
        assertEquals(2017, next().code());
        server.answerNext(30901);
        provider.preLogin(callback);
        assertEquals(6006, next().code());
        // A reply naming another operator fails as 7001 with result code 0.
        server.operatorType = "CU";
        provider.preLogin(callback);
        Result result = next();
        assertEquals(7001, result.code());
        assertEquals(0, result.resultCode());
    }

    @Test
    public void getTokenFailures() throws Exception {
        // A wrong secret is refused and reported as 2001 with result code -30002.
        provider.initLogin("app", "wrong", 5000, null);
        provider.getToken(callback);
        Result refused = next();
        assertEquals(2001, refused.code());
        assertEquals(-30002, refused.resultCode());

        provider.initLogin("app", "secret", 5000, null);
        // An HTTP 503 gives 2001 with the status itself as the result code.
        server.statusNext(503);
        provider.getToken(callback);
        Result status = next();
        assertEquals(2001, status.code());
        assertEquals(503, status.resultCode());

        // No active network gives 2001 with -10001, the same value as NetworkHelper's
        // MOBILE_NETWORK_UNAVAILABLE.
        connectivity.setActiveNetworkInfo(null);
        provider.getToken(callback);
        Result noNetwork = next();
        assertEquals(2001, noNetwork.code());
        assertEquals(-10001, noNetwork.resultCode());
    }

    @Test
    public void getTokenOnWifiGoesOverTheGrantedCellularNetwork() throws Exception {
        // Same route as the Wi-Fi pre-login test, for getToken.
        onWifi(true);
        int opened = ShadowCellularNetwork.opened.get();
        provider.getToken(callback);
        requestedNetwork().onAvailable(ShadowNetwork.newInstance(1));
        assertEquals(2000, next().code());
        assertTrue(ShadowCellularNetwork.opened.get() > opened);
        assertTrue("network given back", connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void getTokenFollowsARedirect() throws Exception {
        // 30002 makes the server answer with a redirect, which getToken follows to a token and
        // 2000.
        server.answerNext(30002);
        provider.getToken(callback);
        Result result = next();
        assertEquals(2000, result.code());
        assertFalse(result.token().isEmpty());
    }

    @Test
    public void getTokenFollowsRedirectsOnWifiAgain() throws Exception {
        onWifi(true);
        // Two rounds check that a redirect on Wi-Fi still works after the first round has given
        // its networks back.
        for (int i = 0; i < 2; i++) {
            server.answerNext(30002);
            provider.getToken(callback);
            requestedNetwork().onAvailable(ShadowNetwork.newInstance(1));
            // After the first grant, the list stays empty until the redirect registers its own
            // network request. The loop waits for that request, and the test then grants it too.
            while (connectivity.getNetworkCallbacks().isEmpty()) {
                Thread.sleep(10);
            }
            requestedNetwork().onAvailable(ShadowNetwork.newInstance(1));
            assertEquals(2000, next().code());
        }
    }
}
