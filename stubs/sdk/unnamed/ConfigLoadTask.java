// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

import android.content.Context;

/** Loads the SDK's config, kept in the app's SharedPreferences, into CtConstants.config. */
public class ConfigLoadTask implements Runnable {
    static final String PREFS = "ct_sdk_config";
    private final Context context;

    public ConfigLoadTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        CtConstants.config = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
    }
}
