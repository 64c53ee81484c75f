package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's stored push settings, bound to the application Context it was made with.
 */
public final class PushPreferences {
    private static PushPreferences instance;

    public final Context context;
    public final SharedPreferences preferences;
    public final SharedPreferences.Editor editor;

    private PushPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("stringee_push", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static synchronized PushPreferences getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new PushPreferences(application);
        }
        return instance;
    }

    public String getValue(String key) {
        return preferences.getString(key, null);
    }
}
