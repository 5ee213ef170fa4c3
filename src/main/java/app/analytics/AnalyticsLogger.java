/*
 * Thin facade over an AnalyticsEngine: every instance method passes its arguments to the engine in
 * the single final field and returns the engine's result unchanged, with no state or checks of its
 * own. Instances come from the constructor with an engine supplied directly, or from the two
 * static factories, which get an engine through a static AnalyticsEngine call and then ask that
 * engine to build the logger.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import measurement.AnalyticsEngine;

public class AnalyticsLogger {
    private final AnalyticsEngine engine;

    public AnalyticsLogger(AnalyticsEngine engine) {
        this.engine = engine;
    }

    /**
     * Gets an engine from AnalyticsEngine.setAnalyticsCollectionEnabled with the context, the
     * three strings and the bundle, then lets that engine create the logger, so the result wraps
     * whatever engine that call returns.
     */
    public static AnalyticsLogger createLoggerWithParams(Context context, String str, String str2, String str3, Bundle bundle) {
        return AnalyticsEngine.setAnalyticsCollectionEnabled(context, str, str2, str3, bundle).createLogger();
    }

    public static AnalyticsLogger createLogger(Context context) {
        return AnalyticsEngine.getInstance(context).createLogger();
    }

    public void setUserId(String str) {
        this.engine.setUserId(str);
    }

    public void logEvent(String str, String str2, Bundle bundle) {
        this.engine.logEvent(str, str2, bundle);
    }

    public void setSessionId(String str) {
        this.engine.setSessionId(str);
    }

    public long getSessionTimeout() {
        return this.engine.getSessionTimeout();
    }

    public String getAppInstanceId() {
        return this.engine.getAppInstanceId();
    }

    public String getAppId() {
        return this.engine.getAppId();
    }

    public List<Bundle> getConditionalUserProperties(String str, String str2) {
        return this.engine.getConditionalUserProperties(str, str2);
    }

    public String getScreenClass() {
        return this.engine.getScreenClass();
    }

    public String getScreenName() {
        return this.engine.getScreenName();
    }

    public String getAppVersion() {
        return this.engine.getAppVersion();
    }

    public int getMaxUserProperties(String str) {
        return this.engine.getMaxUserProperties(str);
    }

    public Map<String, Object> getUserProperties(String str, String str2, boolean z) {
        return this.engine.getUserProperties(str, str2, z);
    }

    public void logEventOnly(String str, String str2, Bundle bundle) {
        this.engine.logEventOnly(str, str2, bundle);
    }

    /**
     * Makes the same engine call as preprocessParameters, but with false as the flag, and drops
     * the Bundle the engine returns.
     */
    public void setDefaultEventParameters(Bundle bundle) {
        this.engine.preprocessParameters(bundle, false);
    }

    /**
     * Passes true as the flag and hands the engine's returned Bundle back to the caller.
     */
    public Bundle preprocessParameters(Bundle bundle) {
        return this.engine.preprocessParameters(bundle, true);
    }

    public void setConsent(Bundle bundle) {
        this.engine.setConsent(bundle);
    }

    public void setCurrentScreen(Activity activity, String str, String str2) {
        this.engine.setCurrentScreen(activity, str, str2);
    }

    public void setUserProperty(String str, String str2, Object obj) {
        this.engine.setUserProperty(str, str2, obj);
    }
}
