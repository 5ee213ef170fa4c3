/*
 * Drives the register screen under Robolectric against the GameServer from FromStart.standIn(),
 * and reaches the screen the same way StartActivity launches it when no token is stored. Each test
 * follows one way in: a built-in avatar, a gallery photo, Google, VK, or a typed id token. A
 * successful test ends in assertLandsOnTheStartShowing, which waits for the new-game screen to be
 * started and then for a fresh StartActivity to show the signed-in name. A refused attempt is
 * checked through a toast or the status popup, and through UserSession.readToken() staying null.
 * Before each test VKSdk is logged out, so no VK session is carried from one test into the next.
 */
package com.lorlemex.loto.ui.screen.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lorlemex.loto.ui.screen.FromStart.clickDialogButton;
import static com.lorlemex.loto.ui.screen.FromStart.pickImage;
import static standin.StandIn.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.FromStart;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.user.UserSession;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterScreenTest {
    private GameServer server;

    @Before
    public void pointAtStandIn() throws Exception {
        server = FromStart.standIn();
        VKSdk.logout();
    }

    /** The start without a token opens the register screen, as StartActivity starts it. */
    private RegisterScreen openRegisterScreen() {
        return registerScreen().get();
    }

    /**
     * Builds StartActivity, takes the activity it started, and builds RegisterScreen from that
     * same intent so any extras the start put in are kept. The controller is returned so tests can
     * pause, resume or recreate the screen.
     */
    private ActivityController<RegisterScreen> registerScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        // Fails at once if the start opened something other than the register screen, for instance
        // because a token is already stored.
        assertEquals(RegisterScreen.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterScreen.class, next).setup();
    }

    /**
     * Opens the no-social path first, then writes the name into the field that path uses.
     */
    private void typeName(RegisterScreen screen, String name) {
        screen.findViewById(R.id.registerScreenLoginNoSocialButton).performClick();
        ((EditText) screen.findViewById(R.id.registerScreenNameEditText)).setText(name);
    }

    private RegisterScreen signUpWithBuiltInAvatar(String name, int avatar) {
        RegisterScreen screen = openRegisterScreen();
        typeName(screen, name);
        GridView grid = screen.findViewById(R.id.registerScreenAvatarChooseGridView);
        // Clicks the grid cell at the given position with the adapter's own view for it. Position
        // 2 ends up on the server as avatar_3.png, so grid positions are one lower than the
        // numbers in the file names.
        grid.performItemClick(grid.getAdapter().getView(avatar, null, grid), avatar, 0);
        screen.findViewById(R.id.registerScreenLoginNoSocialNextBtn).performClick();
        return screen;
    }

    /** After the welcome the new-game screen opens; the start now shows the signed-in user. */
    private void assertLandsOnTheStartShowing(Activity screen, String name) throws Exception {
        // Each poll advances the main looper by 100 ms, so delayed work such as the welcome can
        // finish. filterEquals compares action, component and data but not extras.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(screen).getNextStartedActivity();
            return next != null && new Intent(screen, NewGameScreenActivity.class).filterEquals(next);
        });
        // A freshly built StartActivity reads whatever the sign-in stored, so the name it shows
        // proves the session was saved.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView shownName = start.findViewById(R.id.userProfileView).findViewById(R.id.usernameTextView);
        waitFor(() -> name.equals(shownName.getText().toString()));
    }

    private JSONObject signedInUser() {
        // Looks up the server's own record for the id in the stored profile, which shows what the
        // sign-in actually sent.
        return server.user(UserSession.readProfile().id);
    }

    @Test
    public void aGuestWithABuiltInAvatarSignsUp() throws Exception {
        RegisterScreen screen = signUpWithBuiltInAvatar("Guest Ann", 2);

        assertLandsOnTheStartShowing(screen, "Guest Ann");
        // Built-in avatar 2 is stored on the server as a full URL under its /uploads/loto/ path.
        assertEquals(server.httpUrl() + "/uploads/loto/avatar_3.png", signedInUser().get("avatar"));
    }

    @Test
    public void aGuestWithAPhotoFromAFileSignsUp() throws Exception {
        RegisterScreen screen = openRegisterScreen();
        typeName(screen, "Guest Pia");
        // The photo path goes through two dialogs: first the source, then the crop offer. Both are
        // answered with the negative button.
        screen.findViewById(R.id.registerScreenLoginNoSocialChoosePhotoBtn).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // gallery
        pickImage(screen);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // no crop
        screen.findViewById(R.id.registerScreenLoginNoSocialNextBtn).performClick();

        assertLandsOnTheStartShowing(screen, "Guest Pia");
        // The uploaded file's name can't be predicted, so only the upload prefix is checked.
        assertTrue(((String) signedInUser().get("avatar")).startsWith(server.httpUrl() + "/uploads/"));
    }

    @Test
    public void anEmptyNicknameIsRefused() throws Exception {
        RegisterScreen screen = signUpWithBuiltInAvatar("", 0);
        // Lets two seconds pass on the main looper, so any delayed navigation would already have
        // happened before the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertTrue(ShadowToast.showedToast(screen.getString(R.string.name_cannot_be_null)));
        assertNull(UserSession.readToken());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Accepts the policy dialog that every social sign-in passes first. */
    private static void acceptPolicy() {
        // The latest dialog is the policy dialog. Idling afterwards lets the sign-in that waits
        // behind it start its activity.
        Dialog policy = ShadowDialog.getLatestDialog();
        policy.findViewById(R.id.buttonAccept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googleSignInTradesTheAccountsIdTokenWithTheServer() throws Exception {
        RegisterScreen screen = openRegisterScreen();
        screen.findViewById(R.id.googlePlus_SigninBtn).performClick();
        acceptPolicy();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // 123 is the request code the screen uses for Google's sign-in activity.
        assertEquals(123, signIn.requestCode);

        // The tokenId is one the server issued for "Gina", so trading it with the server signs
        // Gina in.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"tokenId\":\"" + server.issueSocialToken("google", "Gina")
                + "\",\"obfuscatedIdentifier\":\"g1\",\"expirationTime\":0,\"grantedScopes\":[]}");
        // The result carries the account and the status under the extra names that Google
        // Sign-In's result parsing reads.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        assertLandsOnTheStartShowing(screen, "Gina");
    }

    /** A Google sign-in whose result can't be read is over: back on the screen, no progress is shown. */
    @Test
    public void aFailedGoogleSignInLeavesNoProgressBehind() throws Exception {
        ActivityController<RegisterScreen> controller = registerScreen();
        RegisterScreen screen = controller.get();
        screen.findViewById(R.id.googlePlus_SigninBtn).performClick();
        acceptPolicy();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // Pausing before the result and resuming after it follows the real order when Google's
        // activity has been in front.
        controller.pause();

        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.NETWORK_ERROR)));
        controller.resume();

        assertFalse(screen.statusPopup.isShowing());
    }

    /** The screen made anew while Google's was in front hears that the server refused the sign-in. */
    @Test
    public void aRefusedGoogleSignInReachesTheScreenMadeAnew() throws Exception {
        ActivityController<RegisterScreen> controller = registerScreen();
        controller.get().findViewById(R.id.googlePlus_SigninBtn).performClick();
        acceptPolicy();
        ShadowActivity.IntentForResult signIn = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Recreating drops the first instance, so the result below is delivered to a new
        // RegisterScreen that did not start the sign-in.
        controller.recreate();
        RegisterScreen screen = controller.get();

        // This tokenId was never issued by the server, so the server refuses it.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"tokenId\":\"google-expired\",\"obfuscatedIdentifier\":\"g1\","
                + "\"expirationTime\":0,\"grantedScopes\":[]}");
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        // statusPopup can still be null on the new instance, so it is checked before its text is
        // read.
        waitFor(() -> screen.statusPopup != null && screen.getString(R.string.an_error_occurred_try_again)
                .equals(((TextView) screen.statusPopup.getContentView().findViewById(R.id.animatedpopup_textView)).getText().toString()));
        assertNull(UserSession.readToken());
    }

    /** VK's login activity keeps the token its login page gave, as the SDK does, and answers OK. */
    private static void vkLoginAnswers(RegisterScreen screen, ShadowActivity.IntentForResult login, String token) {
        // Parses the token from a URL-style parameter string and saves it where the SDK looks for
        // it. The OK result itself is empty, because the screen takes the token from the SDK.
        VKAccessToken.tokenFromUrlString("access_token=" + token + "&user_id=77&expires_in=0").save();
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void vkSignInTradesTheSdksTokenWithTheServer() throws Exception {
        RegisterScreen screen = openRegisterScreen();
        screen.findViewById(R.id.Vk_SigninBtn).performClick();
        acceptPolicy();
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        // 10485 is the request code of VK's login activity.
        assertEquals(10485, login.requestCode);

        vkLoginAnswers(screen, login, server.issueSocialToken("vk", "Vera"));

        assertLandsOnTheStartShowing(screen, "Vera");
    }

    @Test
    public void aSocialTokenTheServerDidNotIssueIsRefused() throws Exception {
        RegisterScreen screen = openRegisterScreen();
        screen.findViewById(R.id.Vk_SigninBtn).performClick();
        acceptPolicy();
        // "forged" was never issued by the server, so the trade is refused.
        vkLoginAnswers(screen, shadowOf(screen).getNextStartedActivityForResult(), "forged");

        TextView status = screen.statusPopup.getContentView().findViewById(R.id.animatedpopup_textView);
        waitFor(() -> screen.getString(R.string.an_error_occurred_try_again).equals(status.getText().toString()));
        assertNull(UserSession.readToken());
    }

    @Test
    public void loginByIdTokenSignsInTheUserItNames() throws Exception {
        // Creates the user on the server first; the returned record holds the token typed below.
        JSONObject user = server.signUp("Ida", null);
        RegisterScreen screen = openRegisterScreen();
        screen.findViewById(R.id.registerScreenLoginNoSocialButton).performClick();
        screen.findViewById(R.id.buttonUseTokenAuth).performClick();
        ((EditText) screen.findViewById(R.id.tokenEditText)).setText((String) user.get("token"));
        // The login button sends over the screen's client, so the test waits for the connection
        // before clicking.
        waitFor(() -> screen.client.isConnected());
        screen.findViewById(R.id.buttonLoginWithID).performClick();

        assertLandsOnTheStartShowing(screen, "Ida");
    }

    @Test
    public void anUnknownIdSignsNobodyInAndFiveTriesAreAll() throws Exception {
        RegisterScreen screen = openRegisterScreen();
        screen.findViewById(R.id.registerScreenLoginNoSocialButton).performClick();
        screen.findViewById(R.id.buttonUseTokenAuth).performClick();
        // Clicked with the field still empty, which only shows the empty_id toast.
        screen.findViewById(R.id.buttonLoginWithID).performClick();
        assertEquals(screen.getString(R.string.empty_id), ShadowToast.getTextOfLatestToast());

        // nanoTime makes an id that no user on the server has.
        String id = "unknown-" + System.nanoTime();
        ((EditText) screen.findViewById(R.id.tokenEditText)).setText(id);
        waitFor(() -> screen.client.isConnected());
        // Six clicks, but only five auth commands with this id reach the server, and the latest
        // toast asks for an account to be created first.
        for (int i = 0; i < 6; i++) {
            screen.findViewById(R.id.buttonLoginWithID).performClick();
        }
        assertEquals(screen.getString(R.string.please_create_account_first), ShadowToast.getTextOfLatestToast());
        waitFor(() -> server.received().stream().filter(m -> "auth".equals(m.get("cmd"))
                && id.equals(((JSONObject) m.get("data")).get("token"))).count() == 5);
        // Runs pending main-thread work so any late reply is handled before checking that no token
        // was stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UserSession.readToken());
    }
}
