package au.com.welvavan.evie.Models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's profile as the app keeps it on the device, in the "profile" SharedPreferences: the
 * boolean "loggedIn" and one entry a value.
 */
public class Profile {

    private static Profile instance;

    private final Context context;
    private final SharedPreferences preferences;

    private Profile(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    /**
     * One instance for the application the given context belongs to.
     */
    public static synchronized Profile getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new Profile(application);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean("loggedIn", false);
    }

    /**
     * The stored value as text, or "" when nothing is stored under that key.
     */
    public String getValue(String key) {
        Object value = preferences.getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
