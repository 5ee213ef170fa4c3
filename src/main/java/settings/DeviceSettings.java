package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The device's settings store over the default SharedPreferences: one shared instance for the
 * static facade (and UserSession, which extends it), plus the older managers that create their own.
 * init must run first, as ApplicationWrapper does.
 */
public class DeviceSettings {

    /**
     * Created at class load, before init; it works because every instance reads the one static
     * preferences.
     */
    protected static DeviceSettings prefs = new DeviceSettings();

    /**
     * Static, so the older managers' own instances see the same store as the shared one.
     */
    private static SharedPreferences preferences;

    /**
     * Must run before any getter or putter, which would otherwise dereference a null preferences.
     */
    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static DeviceSettings getInstance() {
        return prefs;
    }

    public static String getLanguage() {
        return prefs.getString("locale");
    }

    public static void setLanguage(String language) {
        prefs.putString("locale", language);
    }

    public static String getPushToken() {
        return prefs.getString("gcm:token");
    }

    public static void saveFcmToken(String token) {
        prefs.putString("gcm:token", token);
    }

    public static long currentUserId() {
        // 0 while no profile has been stored.
        return prefs.getLong("UserProfile:id");
    }

    public static String defaultLocale() {
        return getLanguage();
    }

    /** For feedback mails: maker, model and Android version. */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public SharedPreferences preferences() {
        return preferences;
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    /**
     * Missing keys read as false, 0, 0L or null, so an unset value can't be told from one stored
     * as the default.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /** A list kept as a string set, as the connectors keep the server lists: order is not kept. */
    public ArrayList<String> getStringArray(String key) {
        // A missing key gives an empty list, not null.
        return new ArrayList<String>(preferences.getStringSet(key, new HashSet<String>()));
    }

    public void remove(String key) {
        // apply writes to disk in the background; reads in this process see the change at once.
        edit().remove(key).apply();
    }

    public void putBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        edit().putLong(key, value).apply();
    }

    /** The boxed form, which ReflectionUtil looks up for the Long fields of the older beans. */
    public void putLong(String key, Long value) {
        // A null Long throws on unboxing here.
        putLong(key, value.longValue());
    }

    public void putString(String key, String value) {
        edit().putString(key, value).apply();
    }

    public void putStringArray(String key, ArrayList<String> value) {
        // Duplicates collapse and order is lost: [b, a, b] reads back as a and b, in either order.
        edit().putStringSet(key, new HashSet<String>(value)).apply();
    }
}
