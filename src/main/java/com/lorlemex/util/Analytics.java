/*
 * Wraps one Google Analytics tracker held in a static field: init builds it from a tracker
 * configuration resource, and the static send methods report screen views, events with a category,
 * action, optional label and optional value, and exceptions as events. init must run before any
 * send method, since each one uses the tracker it sets. The string constants are the category and
 * action names callers pass in.
 */
package com.lorlemex.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {
    /** categories */
    public static final String CAT_GLOBAL = "global";
    public static final String CAT_NET = "net";
    public static final String CAT_GAME_ACTIONS = "game";
    public static final String CAT_CHAT = "chat";
    public static final String CAT_HOWTO = "how_to";
    public static final String CAT_ADS = "ads";

    /** actions */
    public static final String ACTION_FEATURE_HIGHLIGHT = "highlight";
    public static final String ACTION_FEATURE_CLOSEMISSED = "close missed";
    public static final String ACTION_FEATURE_CLOSEMISSED_LONG_TAP = "close missed long";
    public static final String ACTION_CREATE = "create";
    public static final String ACTION_JOIN_OK = "join ok";
    public static final String ACTION_JOIN_ERROR = "join error";
    public static final String ACTION_INVITE_SEND = "invite send";
    public static final String ACTION_SKIP = "skip";
    public static final String ACTION_RESULTS = "results";
    public static final String ACTION_EXIT = "exit";
    public static final String ACTION_INVITE_RECEIVED = "invite received";

    public static final String ACTION_WRITE_MESSAGE = "write";
    public static final String ACTION_AVATAR = "avatar";

    private static Tracker tracker;

    private static Analytics ourInstance = new Analytics();

    public static Analytics getInstance() {
        return ourInstance;
    }

    /**
     * global_tracker is the XML resource id of the tracker configuration that newTracker reads.
     */
    public static void init(Context context, int global_tracker){
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        //debug mode disable
        analytics.setDryRun( false );
        // Set dispatch period.
        analytics.setLocalDispatchPeriod(2);

        tracker = analytics.newTracker(global_tracker);
        // 300 seconds, so five minutes without hits starts a new session.
        tracker.setSessionTimeout(300);
        // With automatic activity tracking off, screen views come only from sendScreenChangeEvent.
        tracker.enableAutoActivityTracking(false);// screen changes used
    }

    public static void sendScreenChangeEvent(String sname){
        // The screen name stays on the tracker, so later events are also tied to this screen.
        tracker.setScreenName(sname);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void sendGAEvent(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build()
        );
    }

    public static void sendGAEvent(String category, String action) {
        // Same as the three-argument form with a null label.
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(null)
                        .build()
        );
    }

    /**
     * Adds a numeric value to the event, such as a count or duration.
     */
    public static void sendGAEvent(String category, String action, String label, long val) {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(val)
                        .build()
        );
    }

    public static void sendException(Exception e) {
        // Sent under category "exception" with the message as the action; an exception without a
        // message gives a null action.
        sendGAEvent("exception",e.getMessage());
    }


}
