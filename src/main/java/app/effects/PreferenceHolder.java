/*
 * Lazily creates one static holder for the app's default SharedPreferences and returns it to every
 * later caller.
 */
package app.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHolder {
    public static PreferenceHolder instance;
    public final SharedPreferences preferences;

    public PreferenceHolder(Context context) {
        // The application context is used so the cached holder does not keep the first caller's
        // activity alive.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static PreferenceHolder getInstance(Context context) {
        if (instance == null)
            instance = new PreferenceHolder(context);

        return instance;
    }
}
