/*
 * Holds a locale string and a sound flag; the locale can be changed later, the sound flag only
 * through the constructor.
 */
package com.lorlemex.util.beans;

public class AppSettings {
    private String locale;
    private boolean sound;

    public AppSettings(String locale, boolean sound) {
        this.locale = locale;
        this.sound = sound;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isSound() {
        return sound;
    }
}
