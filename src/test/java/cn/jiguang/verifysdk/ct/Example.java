/*
 * Walks through the CT2 channel as an app would on mobile data: pre-login, login, then getToken,
 * printing each callback and handing the token result to a TokenCallback. A CarrierServer answers
 * the requests. Each step waits on a queue for its callback before the next one starts, since
 * login uses the pre-login result.
 */
package cn.jiguang.verifysdk.ct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import carrier.CarrierServer;
import cn.jiguang.verifysdk.callback.TokenCallback;
import cn.jiguang.verifysdk.operator.auth.AuthCallback;
import cn.jiguang.verifysdk.operator.auth.AuthProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.LinkedBlockingQueue;

/** What an app does with the CT2 channel, on a device on mobile data (run: see README). */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The app id and secret passed to initPreLogin and initLogin below must match the pair
        // this server accepts.
        CarrierServer server = new CarrierServer("demo-app", "demo-secret", "18912345678", AuthProvider.OPERATOR_CT);
        Application app = RuntimeEnvironment.getApplication();
        // A connected mobile active network with data enabled lets the provider's mobile-network
        // checks pass, as on a phone using mobile data.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);

        LinkedBlockingQueue<JSONObject> done = new LinkedBlockingQueue<>();
        AuthCallback print = (channel, content, code, operator, resultCode, message, token, number, extra, bundle) -> {
            System.out.println(channel + ": code=" + code + " operator=" + operator + " token=" + token
                    + " number=" + number + " message=" + message + " bundle=" + bundle);
            // Map.of rejects null values, so the token is turned into text, and a null token
            // becomes the text null.
            done.add(new JSONObject(java.util.Map.of("code", code, "token", String.valueOf(token))));
        };
        AuthProvider provider = Ct2AuthImpl.getInstance(app);
        provider.initPreLogin("demo-app", "demo-secret", 5000, null);
        provider.preLogin(print);
        done.take();
        provider.login(print);
        done.take();
        // getToken reads the initLogin settings, so they are set before it.
        provider.initLogin("demo-app", "demo-secret", 5000, null);
        provider.getToken(print);
        JSONObject token = done.take();
        // The getToken code and JSON go into onGetTokenComplete, which calls onTokenResult with
        // them.
        new TokenCallback() {
            @Override
            public void onTokenResult(boolean success, int code, JSONObject result) {
                System.out.println("TokenCallback: success=" + success + " code=" + code + " result=" + result);
            }
        }.onGetTokenComplete(token.getInt("code"), token);
        server.stop();
    }
}
