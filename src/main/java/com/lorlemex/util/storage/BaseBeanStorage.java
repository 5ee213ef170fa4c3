/*
 * Static access to one shared DeviceSettings store, reading and writing app-level values under
 * fixed string keys such as "UserProfile:token", "locale" and "sound". init hands the Context to
 * that store, and every accessor here goes through the same static instance. The "UserProfile:"
 * keys follow the SimpleClassName:fieldName scheme that ReflectionUtil uses, so values saved from
 * a class named UserProfile are readable here.
 */
package com.lorlemex.util.storage;

import android.content.Context;

import com.lorlemex.util.beans.AppSettings;

import settings.DeviceSettings;

public class BaseBeanStorage {
    /**
     * Protected so subclasses can run the reflection-based object put and get helpers against the
     * same store.
     */
    protected static ReflectionUtil reflectionUtil = new ReflectionUtil();
    protected static DeviceSettings pmanager = new DeviceSettings();

    /**
     * Initializes the underlying preferences storage
     *
     * @param context Application Context
     */
    public static void init(Context context) {
        BaseBeanStorage.pmanager.init(context);
    }

    public static DeviceSettings getPmanager() {
        return BaseBeanStorage.pmanager;
    }

    public static long getAuthId() {
        return pmanager.getLong("UserProfile:id");
    }

    public static String getAuthToken() {
        return pmanager.getString("UserProfile:token");
    }

    public static String getGCMToken() {
        return pmanager.getString("gcm:token");
    }

    public static String getAppVersion() {
        return pmanager.getString("app:version");
    }

    public static void putAppVersion(String version) {
        pmanager.putString("app:version", version);
    }

    public static AppSettings getAppSettings() {
        // Built from two separate keys; "locale" is the same key getLanguage and setLanguage use,
        // so setLanguage changes what this returns.
        return new AppSettings(pmanager.getString("locale"), pmanager.getBoolean("sound"));
    }

    public static String getLanguage() {
        return pmanager.getString("locale");
    }

    public static void setLanguage(String val) {
        pmanager.putString("locale", val);
    }

    public static void putAppSettings(AppSettings userSettings) {
        // Writes both keys, replacing any locale stored earlier through setLanguage.
        pmanager.putString("locale", userSettings.getLocale());
        pmanager.putBoolean("sound", userSettings.isSound());
    }

    public static void putGCMToken(String token) {
        pmanager.putString("gcm:token", token);
    }

    public static void putGooglePlayServicesErrorDialogShown(boolean val) {
        pmanager.putBoolean("googleplay:errordialog", val);
    }

    public static Boolean isGooglePlayServicesErrorDialogShown() {
        return pmanager.getBoolean("googleplay:errordialog");
    }

}
