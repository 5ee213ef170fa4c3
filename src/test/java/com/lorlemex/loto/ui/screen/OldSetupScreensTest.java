/*
 * Drives the settings, avatar and register activities under Robolectric and checks what they
 * change in the server's user records and in the locally stored profile, language and push
 * settings. Most tests first sign a user in through the merged-screen test's helper and wait for
 * the protocol to authenticate. The photo tests share one helper that clicks the change-avatar
 * button, serves a temp file from a registered content provider and answers the pick intent. The
 * sign-in tests replace Google's SDK calls with shadows, or save a VK SDK token, so that tokens
 * the server issued reach the register screen.
 */
package com.lorlemex.loto.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.vk.sdk.VKAccessToken;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import app.user.UserSession;
import standin.Gallery;
import standin.GameServer;
import standin.StandIn;

/** The oldest register, avatar and settings screens, each started directly, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OldSetupScreensTest {
    /**
     * Obtained before each test; the helpers read users from it, and the sign-in tests get their
     * social tokens from it.
     */
    private GameServer server;

    @Before
    public void start() throws Exception {
        server = StandIn.server();
    }

    /** Signed in, with the Protocol authenticated. */
    private JSONObject signedIn() throws Exception {
        JSONObject user = MergedFragmentsScreenTest.signedIn(server, "Ann");
        // Blocks until the application's protocol reports isAuth, so each screen opened afterwards
        // starts on an authenticated connection.
        waitFor(ApplicationWrapper.getInstance().getProtocol()::isAuth);
        return user;
    }

    /**
     * The screen's gallery button, then a photo picked there: the stand-in holds it as the avatar
     * and the screen says so.
     */
    private <T extends Activity> T uploadAPickedPhoto(Class<T> screenClass) throws Exception {
        // The sign-up JSON holds the id as a Long, hence the cast before it is unboxed.
        long id = (Long) signedIn().get("id");
        return uploadAPickedPhoto(Robolectric.buildActivity(screenClass).setup().get(), id);
    }

    /** The same on that screen, open for that user. */
    private <T extends Activity> T uploadAPickedPhoto(T screen, long id) throws Exception {
        // This click is what starts the pick activity that is read back below, so it must come
        // before the result is delivered.
        screen.findViewById(R.id.settingsscreen_changeavatar_button).performClick();
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // The Gallery provider registered next reads this static path, so it serves this
        // three-byte file as the picked photo.
        Gallery.path = photo.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with RESULT_OK and the content Uri, as a gallery app would, which
        // starts the upload.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        // Both must hold: the server's avatar is now a URL under its own uploads path, and the
        // screen has shown the success toast.
        waitFor(() -> String.valueOf(server.user(id).get("avatar")).startsWith(server.httpUrl() + "/uploads/")
                && ShadowToast.showedToast(screen.getString(R.string.avatar_updated)));
        return screen;
    }

    @Test
    public void theSettingsChangeTheNameTheLanguageAndThePush() throws Exception {
        long id = (Long) signedIn().get("id");
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.settingsscreen_username_edittext)).setText("Annie");
        screen.findViewById(R.id.settingsscreen_renameuser_button).performClick();
        waitFor(() -> "Annie".equals(server.user(id).get("name"))
                && ShadowToast.showedToast(screen.getString(R.string.username_updated)));

        screen.findViewById(R.id.settingsscreen_lang_dialob_btn).performClick();
        ListView locales = ShadowDialog.getLatestDialog().findViewById(R.id.localesdialog_listview);
        // Position 1 is the second locale; the stored language must be the code at that same index
        // of locale_codes.
        locales.performItemClick(null, 1, 1);
        assertEquals(screen.getResources().getStringArray(R.array.locale_codes)[1], BeanStoreManager.getLanguage());

        ((CompoundButton) screen.findViewById(R.id.pushNotificationsEnabledCheckBox)).performClick();
        // One click from the screen's initial state leaves push notifications marked disabled.
        assertTrue(BeanStoreManager.arePushNotificationsDisabled());
    }

    /** The screen laid out anew in the picked language still sends feedback. */
    @Test
    public void theSettingsSendFeedbackAfterALanguageChange() throws Exception {
        signedIn();
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        screen.findViewById(R.id.settingsscreen_lang_dialob_btn).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.localesdialog_listview)).performItemClick(null, 1, 1);
        screen.findViewById(R.id.settingsScreen_reportBtn).performClick();
        // The started intent wraps the mail in EXTRA_INTENT, as a chooser does, so the ACTION_SEND
        // intent is read from that extra.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
    }

    /** The uploaded avatar is the stored profile's, which the oldest screens read. */
    @Test
    public void theSettingsUploadAPickedAvatar() throws Exception {
        uploadAPickedPhoto(SettingsScreen.class);
        // The server's avatar for the stored profile's id must equal the avatar in the stored
        // profile itself.
        assertEquals(server.user(BeanStoreManager.getUserProfile().id).get("avatar"), BeanStoreManager.getUserProfile().avatar);
    }

    @Test
    public void theAvatarScreenUploadsAPickedAvatarAndGoesToTheStart() throws Exception {
        AvatarSettingScreen screen = uploadAPickedPhoto(AvatarSettingScreen.class);
        // Advances the main looper by a second before looking for the next started activity, which
        // must be StartActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Google's SDK answers with a token the stand-in issued; Play services are there. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        /**
         * Static because the shadowed getToken is static; each test sets it before delivering the
         * account picker's result.
         */
        static String token;

        @Implementation
        public static String getToken(Context context, String account, String scope) {
            return token;
        }
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            // Reporting SUCCESS is what lets the register screen show the Google button that is
            // asserted visible.
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Listing com.google.android.gms as instrumented lets Robolectric apply these shadows to the
     * Play services classes.
     */
    @Test
    @Config(instrumentedPackages = "com.google.android.gms",
            shadows = {ShadowGoogleAuthUtil.class, ShadowGoogleApiAvailability.class})
    public void googleSignsInWithTheSdksToken() throws Exception {
        RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.googlePlus_SigninBtn).getVisibility());
        screen.findViewById(R.id.googlePlus_SigninBtn).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;

        // Set after the picker has started but before its result is delivered, since the token is
        // only asked for once an account is picked.
        ShadowGoogleAuthUtil.token = server.issueSocialToken("google", "Gina");
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gina@example.com"));
        waitFor(() -> BeanStoreManager.getUserProfile() != null && "Gina".equals(BeanStoreManager.getUserProfile().name));
    }

    /**
     * After another account in the same process (its photo changed in the settings), the photo
     * picked next goes to the account VK signed in, which stays the stored profile.
     */
    @Test
    public void vkSignsInWithTheSdksTokenAndAsksForAPhoto() throws Exception {
        uploadAPickedPhoto(SettingsScreen.class);
        RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class).setup().get();
        screen.findViewById(R.id.Vk_SigninBtn).performClick();
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;

        // The SDK's answer: the token it keeps, then the result of its login screen.
        String token = server.issueSocialToken("vk", "Vera");
        // Saves the token the way the VK SDK keeps it after its own login, with an access token
        // and a user id.
        VKAccessToken.tokenFromParameters(Map.of(VKAccessToken.ACCESS_TOKEN, token, VKAccessToken.USER_ID, "77"))
                .save();
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, new Intent());
        waitFor(() -> BeanStoreManager.getUserProfile() != null && "Vera".equals(BeanStoreManager.getUserProfile().name));
        // The issued token must not appear in any logged message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
        // The network's picture is no photo of the user's own: the avatar screen comes next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AvatarSettingScreen.class.getName(), next.getComponent().getClassName());

        long vera = BeanStoreManager.getUserProfile().id;
        uploadAPickedPhoto(Robolectric.buildActivity(AvatarSettingScreen.class, next).setup().get(), vera);
        // The profile read through UserSession is still the VK account's, not the account whose
        // photo changed at the start.
        assertEquals(Long.valueOf(vera), UserSession.readProfile().id);
    }
}
