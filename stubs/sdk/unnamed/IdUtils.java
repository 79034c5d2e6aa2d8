// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class IdUtils {

    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    /** One id per install, kept in the SDK's preferences. */
    public static synchronized String getClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ConfigLoadTask.PREFS, Context.MODE_PRIVATE);
        String clientId = prefs.getString("clientId", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString("clientId", clientId).apply();
        }
        return clientId;
    }
}
