/*
 * Checks the settings screen for a user "Sam" whom @Before signs in at the GameServer. Each test
 * opens the screen through the start screen's settings link and waits until its client is
 * authenticated. It then changes one setting and checks three places where it lands: local storage
 * (UserSession or DeviceSettings), the server's user record or the commands it received, and the
 * views or static ApplicationWrapper state the screens show. The received helper scans every
 * message the server got for a command with a matching top-level value.
 */
package com.lorlemex.loto.ui.screen.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lorlemex.loto.ui.screen.FromStart.clickDialogButton;
import static com.lorlemex.loto.ui.screen.FromStart.pickImage;
import static standin.StandIn.waitFor;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.ui.screen.FromStart;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.ui.SoundManager;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.user.UserSession;
import config.AppConstants;
import settings.DeviceSettings;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private GameServer server;
    /**
     * The record FromStart.signIn returned; tests read its id and token from it.
     */
    private JSONObject user;

    @Before
    public void signIn() throws Exception {
        server = FromStart.standIn();
        user = FromStart.signIn(server, "Sam");
    }

    private SettingsScreen openSettings() throws Exception {
        SettingsScreen screen = FromStart.open(R.id.linkSettings, SettingsScreen.class);
        // Profile and config changes go out over the screen's client, so nothing is done before it
        // is authenticated.
        waitFor(() -> screen.client.isAuthenticated());
        return screen;
    }

    private boolean received(String cmd, String key, Object value) {
        // Calls value.equals, so value must not be null. It matches only keys at the top level of
        // a message.
        return server.received().stream().anyMatch(m -> cmd.equals(m.get("cmd")) && value.equals(m.get(key)));
    }

    /** Types a name and ends it with the keyboard's Done. */
    private SettingsScreen rename(String newName) throws Exception {
        SettingsScreen screen = openSettings();
        EditText name = screen.findViewById(R.id.settingsscreen_username_edittext);
        name.setText(newName);
        // Sends the keyboard's Done action, which is what submits the name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return screen;
    }

    @Test
    public void aNewNameIsSentAndShown() throws Exception {
        SettingsScreen screen = rename("Samuel");

        // Checked in order: the server's record, then the name shown on the screen, then the
        // stored profile.
        waitFor(() -> "Samuel".equals(server.user((Long) user.get("id")).get("name")));
        TextView shown = screen.findViewById(R.id.settingsscreenProfileView).findViewById(R.id.usernameTextView);
        waitFor(() -> "Samuel".equals(shown.getText().toString()));
        assertEquals("Samuel", UserSession.readProfile().name);
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        SettingsScreen screen = rename("");

        assertEquals(screen.getString(R.string.name_cannot_be_null), ShadowToast.getTextOfLatestToast());
        // The refused name must not reach the server, and the server's record keeps "Sam".
        assertFalse(received("profile_upd", "name", ""));
        assertEquals("Sam", server.user((Long) user.get("id")).get("name"));
    }

    @Test
    public void aNewPhotoIsUploadedAndSent() throws Exception {
        SettingsScreen screen = openSettings();
        screen.findViewById(R.id.settingsScreen_loadPhotoButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // gallery
        pickImage(screen);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // no crop

        // Waits for the avatar_upd command, then requires the stored profile, the server's record
        // and that command's data to hold the same uploaded URL.
        waitFor(() -> server.received().stream().anyMatch(m -> "avatar_upd".equals(m.get("cmd"))));
        String url = UserSession.readProfile().avatar;
        assertTrue(url.startsWith(server.httpUrl() + "/uploads/"));
        assertEquals(url, server.user((Long) user.get("id")).get("avatar"));
        assertTrue(received("avatar_upd", "data", url));
    }

    @Test
    public void withoutAGalleryAppThePhotoChoiceSaysSo() throws Exception {
        SettingsScreen screen = openSettings();
        // With checkActivities on, Robolectric makes startActivity throw when no activity resolves
        // the intent, so the gallery pick fails the way it does on a device without a gallery app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.findViewById(R.id.settingsScreen_loadPhotoButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // gallery

        assertEquals("Whoops - your device doesn't support image_pick action!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChosenLanguageIsStored() throws Exception {
        SettingsScreen screen = openSettings();
        screen.findViewById(R.id.settingsScreenLangButton).performClick();
        ListView locales = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.localesdialog_listview);
        // Item 1 of the locale list is Russian, as the stored and applied "ru" show.
        shadowOf(locales).performItemClick(1);

        assertEquals("ru", DeviceSettings.getLanguage());
        assertEquals("ru", screen.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void theStickerSizeIsStoredWhenTheDialogCloses() throws Exception {
        SettingsScreen screen = openSettings();
        screen.findViewById(R.id.textViewStickersSize).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(3);
        // Cancelling closes the dialog, and the size is stored then. Idling runs the close
        // handling before the read.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, UserSession.readStickerSize());
    }

    @Test
    public void pushesAreSwitchedOffAndOn() throws Exception {
        SettingsScreen screen = openSettings();
        CheckBox push = screen.findViewById(R.id.pushNotificationsEnabledCheckBox);
        // A freshly signed-in user starts with pushes on.
        assertTrue(push.isChecked());
        push.performClick();
        assertTrue(UserSession.isPushDisabled());
        push.performClick();
        assertFalse(UserSession.isPushDisabled());
    }

    @Test
    public void blockingFriendRequestsIsStoredAndSent() throws Exception {
        SettingsScreen screen = openSettings();
        screen.findViewById(R.id.disableFriendshipRequestsCheckBox).performClick();

        assertTrue(UserSession.readBoolean(AppConstants.DISABLE_FRIEND_REQUESTS));
        waitFor(() -> received("cfg_upd", "key", "friendshipDisabled") && received("cfg_upd", "value", true));
    }

    @Test
    public void soundSpeechAndMusicSwitchesReachThePlayer() throws Exception {
        SettingsScreen screen = openSettings();
        CheckBox sound = screen.findViewById(R.id.soundEnabledCheckBox);
        CheckBox speech = screen.findViewById(R.id.speechEnabledCheckBox);
        CheckBox music = screen.findViewById(R.id.musicEnabledCheckBox);
        // The start states are recorded because each click only flips them. A sound switch that
        // was on leaves sound muted and the player's sound off.
        boolean soundWasOn = sound.isChecked();
        boolean speechWasOn = speech.isChecked();
        boolean musicWasOn = music.isChecked();
        sound.performClick();
        speech.performClick();
        music.performClick();

        assertEquals(soundWasOn, UserSession.isSoundMuted());
        assertEquals(!soundWasOn, SoundManager.getInstance().isSoundOn());
        assertEquals(!speechWasOn, UserSession.isSpeechOn());
        assertEquals(!musicWasOn, UserSession.isMusicOn());
        assertEquals(!musicWasOn, SoundManager.getInstance().isMusicOn());
    }

    @Test
    public void theIdIsCopied() throws Exception {
        SettingsScreen screen = openSettings();
        screen.findViewById(R.id.copyTokenButton).performClick();

        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the user's token on the clipboard.
        assertEquals(user.get("token"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(screen.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    private static android.graphics.drawable.Drawable menuBackground() {
        // Builds a new StartActivity and returns the background of its content view, so it
        // reflects the current ApplicationWrapper state.
        return Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(android.R.id.content).getBackground();
    }

    @Test
    public void aBackgroundIsChosenAndRemoved() throws Exception {
        SettingsScreen screen = openSettings();
        screen.findViewById(R.id.textViewChooseBackgroundFromFile).performClick();
        pickImage(screen);
        View remove = screen.findViewById(R.id.buttonRemoveCustomBackground);

        // The stored "common:bg" value is the path of the copied image file, which must exist.
        assertTrue(new java.io.File(UserSession.readString("common:bg")).exists());
        assertEquals(ApplicationWrapper.backgroundDrawable, screen.findViewById(android.R.id.content).getBackground());
        assertEquals(ApplicationWrapper.backgroundDrawable, menuBackground());

        // The application starts anew: it loads the stored background, which the screens show.
        ApplicationWrapper.backgroundDrawable = null;
        // Running onCreate again loads the stored background into
        // ApplicationWrapper.backgroundDrawable.
        RuntimeEnvironment.getApplication().onCreate();
        assertNotNull(ApplicationWrapper.backgroundDrawable);
        assertEquals(ApplicationWrapper.backgroundDrawable, menuBackground());
        screen = openSettings();
        assertEquals(ApplicationWrapper.backgroundDrawable, screen.findViewById(android.R.id.content).getBackground());
        remove = screen.findViewById(R.id.buttonRemoveCustomBackground);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // Removing clears the stored path and the static drawable, hides the button, and leaves
        // the start screen without a background.
        remove.performClick();
        assertNull(UserSession.readString("common:bg"));
        assertNull(ApplicationWrapper.backgroundDrawable);
        assertEquals(View.GONE, remove.getVisibility());
        assertNull(menuBackground());
    }

    @Test
    public void theServerListIsShownOnlyToTheDevelopersIds() throws Exception {
        assertEquals(View.GONE, openSettings().findViewById(R.id.rlChooseServer).getVisibility());

        // A copy of the profile with id 7418 is stored, and with it the screen shows the server
        // chooser.
        UserProfile developer = new UserProfile(user);
        developer.id = 7418L;
        UserSession.saveProfile(developer);
        // Opened without waiting for authentication; only visibility and the spinner's adapter are
        // checked.
        SettingsScreen screen = FromStart.open(R.id.linkSettings, SettingsScreen.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlChooseServer).getVisibility());
        Spinner servers = screen.findViewById(R.id.spinner);
        // The current server, the six fixed ones, then the directory's.
        waitFor(() -> servers.getAdapter().getCount() == 8);
        // Item 7 is the last of the eight, the one the directory lists. It equals this server's ws
        // URL, which is also the one selected.
        assertEquals(server.wsUrl(), servers.getAdapter().getItem(7));
        assertEquals(server.wsUrl(), servers.getSelectedItem());
    }
}
