package com.lorlemex.loto.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.lorlemex.loto.util.beans.internal.UserProfile;

import org.json.simple.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import app.user.UserSession;
import standin.GameServer;
import standin.StandIn;

/**
 * The client pointed at the stand-in server, a user signed in on this device, and the screens the
 * start opens.
 */
public class FromStart {
    public static GameServer standIn() throws Exception {
        return StandIn.pointClientAt(RuntimeEnvironment.getApplication());
    }

    /** A new user of the stand-in whose profile and token this device keeps. */
    public static JSONObject signIn(GameServer server, String name) {
        JSONObject user = server.signUp(name, server.httpUrl() + "/assets/img/ava.png");
        UserSession.saveProfile(new UserProfile(user));
        return user;
    }

    /** Starts the program and taps the start screen's link to the given screen, once it is wired. */
    public static <T extends Activity> T open(int linkId, Class<T> screen) throws Exception {
        return controller(linkId, screen).get();
    }

    public static <T extends Activity> ActivityController<T> controller(int linkId, Class<T> screen) throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The start screen wires its links only after it has loaded, so a tap before that would do
        // nothing.
        waitFor(() -> start.findViewById(linkId).hasOnClickListeners());
        start.findViewById(linkId).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The intent is taken from the start screen; clearing the application's list keeps it out
        // of later looks at started screens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The screen is built from the very intent the link started, with its extras.
        return Robolectric.buildActivity(screen, next).setup();
    }

    public static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the click's handlers and what they post before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the image picker the screen started as the gallery does, with a picture from a file. */
    public static void pickImage(Activity screen) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A new URI each call, so a second picked image never meets an earlier registration.
        Uri image = Uri.parse("content://photos/" + System.nanoTime());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 320×480 PNG.
        ImageIO.write(new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(screen.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        // RESULT_OK with the image URI as data, as a gallery answers.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
