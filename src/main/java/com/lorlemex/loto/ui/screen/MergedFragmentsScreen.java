package com.lorlemex.loto.ui.screen;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lorlemex.events.ui.ProtocolState;
import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.events.billing.Gift;
import com.lorlemex.loto.events.game.IamInvited;
import com.lorlemex.loto.events.to_protocol.game.GameExit;
import com.lorlemex.loto.events.ui.FragmentSwitch;
import com.lorlemex.loto.ui.FragmentsProActivity;
import com.lorlemex.loto.ui.dialog.GameExitDialog;
import com.lorlemex.loto.ui.dialog.InfoDialogsManager;
import com.lorlemex.loto.ui.fragments.game.GamePlayersListFragment;
import com.lorlemex.loto.ui.fragments.game.GameResultsFragment;
import com.lorlemex.loto.ui.fragments.game.GameScreenFragment;
import com.lorlemex.loto.ui.fragments.game.NewgameScreenFragment;
import com.lorlemex.loto.ui.fragments.game.SharedChatFragment;
import com.lorlemex.loto.util.ads.AdManager;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.util.Analytics;
import com.lorlemex.util.beans.BaseGameBean;

import de.greenrobot.event.EventBus;

/**
 * Screen where fragments are changing: newgame, game, players list, chat, results.
 */
public class MergedFragmentsScreen extends FragmentsProActivity {
    private String LOG = getClass().getSimpleName();
    /**
     * The mode is static, so it is shared by every instance of this screen and outlives the
     * activity; it stays null until one of the show methods runs.
     */
    private static Mode mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentholder);

        Intent i = getIntent();

        String extrasType = i.getStringExtra(
                "type");
        if (extrasType != null) {
            Log.i(
                    LOG,
                    "extrasType " + extrasType);

            // A notification can launch this screen with a "type" extra and a serializable "data"
            // extra; the invite or gift dialog is shown before any fragment is set up.
            switch (extrasType) {
                case "game_invite":
                    IamInvited iamInvited = (IamInvited) i.getSerializableExtra(
                            "data");

                    Log.i(
                            LOG,
                            "data: " + iamInvited);

                    onEventMainThread(iamInvited);

                    break;
                case "gift":
                    Gift gift = (Gift) i.getSerializableExtra(
                            "data");

                    Log.i(
                            LOG,
                            "data: " + gift);

                    onEventMainThread(gift);
                    break;
            }
        }

        Log.i(
                LOG,
                "savedInstanceState " + savedInstanceState);

        CurrentGameBean gameBean = CurrentGameBean.getInstance();

        // A game room with state 2 is treated as already started, so the screen goes straight to
        // the game fragment.
        if (gameBean.getRoomType().equals(BaseGameBean.RoomType.GAME)
            && gameBean.state == 2) {// if already started
            showGameFragment();
        } else {
            showNewGameFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The current protocol state is replayed through the event handlers on every resume to
        // catch up on changes.
        onEventMainThread(ApplicationWrapper.getInstance().getProtocol().state);
    }

    public void showGameFragment() {
        setupFragment(new GameScreenFragment());

        Log.w(
                LOG,
                "showGameFragment");
        mode = Mode.GAME;
    }

    public void showPlayersListFragment() {
        setupFragment(new GamePlayersListFragment());
        Log.w(
                LOG,
                "showPlayersListFragment");

        mode = Mode.PLAYERSLIST;
    }

    public void showNewGameFragment() {
        setupFragment(new NewgameScreenFragment(), R.anim.alpha_0_to_1, R.anim.alpha_1_to_0);
        Log.w(
                LOG,
                "showNewGameFragment");

        mode = Mode.NEWGAME;
    }

    public void showResultsFragment() {
        setupFragment(new GameResultsFragment());
        Log.w(
                LOG,
                "showResultsFragment");
        mode = Mode.RESULTS;
    }

    public void showChatFragment() {
        setupFragment(new SharedChatFragment(), R.anim.alpha_0_to_1, R.anim.alpha_1_to_0);
        Log.w(
                LOG,
                "showChatFragment");
        mode = Mode.CHAT;
    }

    public void onEventMainThread(IamInvited event) {
        // Invites and gifts are announced only outside an active game or players list, and also
        // when no mode has been set yet.
        if (mode == null || Mode.NEWGAME.equals(mode) || Mode.RESULTS.equals(mode)
            || Mode.CHAT.equals(mode)) {
            soundNotification(R.raw.sound_got_it);
            InfoDialogsManager.gameInviteDialog(this, event);
        }
    }

    public void onEventMainThread(Gift gift) {
        Log.i(LOG, "onEventMainThread(Gift gift) ");

        if (mode == null || Mode.NEWGAME.equals(mode) || Mode.RESULTS.equals(mode)
                || Mode.CHAT.equals(mode)) {
            soundNotification(R.raw.sound_got_it);
            InfoDialogsManager.giftAcquiredDialog(this, gift);
        }
    }

    public void onEventMainThread(UserProfile event) {
    }

    /** The Protocol's connection state, shown in the top popup as the base shows the connector's. */
    public void onEventMainThread(ProtocolState state) {
        protocolStateChanged(com.lorlemex.loto.net.websocket.ProtocolState.valueOf(state.name()));
    }

    public void onEventMainThread(FragmentSwitch event) {
        closePopup();

        // A switch to the fragment type that is already shown is ignored, and a class not listed
        // below is ignored too.
        if (!event.fragmentClass.equals(getCurrentFragment().getClass())) {
            if (event.fragmentClass.equals(NewgameScreenFragment.class)) {
                showNewGameFragment();
            } else if (event.fragmentClass.equals(GameScreenFragment.class)) {
                showGameFragment();
            } else if (event.fragmentClass.equals(GamePlayersListFragment.class)) {
                showPlayersListFragment();
            } else if (event.fragmentClass.equals(GameResultsFragment.class)) {
                showResultsFragment();
            }
        }
    }

    public void onEventMainThread(AdManager.AdLoadResult event) {

        Log.i(
                LOG,
                "onadclosed " + event);
    }

    @Override
    public void onBackPressed() {
        soundNotification(R.raw.sound_button);

        // Back during a game or in the players list asks before leaving; in results or chat it
        // returns to the new-game fragment; only from new-game does it close the screen. A null
        // mode here would throw.
        switch (mode) {
            case NEWGAME:
                super.onBackPressed();
                break;
            case PLAYERSLIST:
                showGameExitDialog();
                break;
            case GAME:
                showGameExitDialog();
                break;
            case RESULTS:
                showNewGameFragment();
                break;
            case CHAT:
                showNewGameFragment();
                break;
        }
    }

    public void showGameExitDialog() {

        final GameExitDialog dialog = new GameExitDialog();

        AlertDialog alertDialog = dialog.createModalDialog(
                this,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // GameExit is posted to let the protocol layer leave the game; this screen
                        // does not switch fragments itself.
                        EventBus.getDefault().post(new GameExit());
                        dialog.hideModalDialog();
                        soundNotification(R.raw.sound_check);
                        Analytics.sendGAEvent(
                                "game", "exit");
                    }
                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        soundNotification(R.raw.sound_check);
                        dialog.hideModalDialog();
                    }
                });

        alertDialog.show();
    }

    enum Mode {
        NEWGAME,
        PLAYERSLIST,
        GAME,
        RESULTS,
        CHAT
    }
}
