/*
 * Drives the app end to end for a person to read. It points the app at a GameServer from StandIn,
 * then opens StartActivity before and after saving a guest profile the server signed up. It then
 * clicks each main-menu entry and opens whatever screen that started. For every screen reached it
 * prints the class name, any url extra and the visible texts of its view tree.
 */
package com.lorlemex.loto;

import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.util.beans.internal.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.user.UserSession;
import standin.GameServer;
import standin.StandIn;

/**
 * Starts the program: the stand-in game server, the app's server setting pointed at it, then
 * ApplicationWrapper and StartActivity under Robolectric, printing what each screen it reaches shows.
 * Run with `mvn -q test -Dtest=AppLauncher`; surefire's default includes leave it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        GameServer server = StandIn.pointClientAt(ApplicationWrapper.getInstance());
        System.out.println("Stand-in game server: " + server.wsUrl() + " and " + server.httpUrl());

        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("No account on this device yet:");
        // With no saved account, the intent StartActivity starts first is opened and printed as
        // the screen such a device reaches.
        show(open(shadowOf(first).getNextStartedActivity()));

        UserSession.saveProfile(new UserProfile(server.signUp("Guest", null)));
        System.out.println("With the account of a guest the server signed up:");
        StartActivity menu = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The username is filled in asynchronously, so the menu is printed only once the name
        // field shows Guest.
        waitFor(() -> "Guest".equals(((TextView) menu.findViewById(R.id.usernameTextView)).getText().toString()));
        show(menu);

        int[] entries = {R.id.play, R.id.linkSettings, R.id.linkNews, R.id.about, R.id.linkLeaderBoard,
                R.id.linkFriends, R.id.linkShare, R.id.buttonAddCoins};
        for (int entry : entries) {
            // getNextStartedActivity returns and consumes the intent each click started, so every
            // entry's screen is read fresh. A click that starts nothing gives null and fails
            // inside open.
            menu.findViewById(entry).performClick();
            show(open(shadowOf(menu).getNextStartedActivity()));
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Robolectric does not launch started intents itself. The class is therefore loaded from
        // the explicit component name and built with the same intent so that its extras reach it.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        if (screen.getIntent().hasExtra("url")) {
            System.out.println("   " + screen.getIntent().getStringExtra("url"));
        }
        print(screen.getWindow().getDecorView());
    }

    /** The texts the screen shows, buttons in brackets. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            System.out.println("   " + (view instanceof Button ? "[" + text + "]" : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
