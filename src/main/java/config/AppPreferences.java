package config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings (cine-loop count, warning limits, fit sizes), one shared instance.
 */
public class AppPreferences {

    public static AppPreferences instance;

    public SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("bmonitor", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context.getApplicationContext());
        }
    }

    /**
     * With a null context and no instance yet, this returns null.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null && context != null) {
            init(context);
        }
        return instance;
    }
}
