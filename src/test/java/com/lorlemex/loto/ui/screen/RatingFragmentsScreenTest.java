/*
 * Seeds the server with two players whose games differ in number, coins and recency, opens the
 * rating screen from the start screen and checks the order and text of its rows by games and by
 * coins, all time and weekly. rows() polls the grid's adapter while idling the main looper.
 * assertSameAfterComingBack cycles the activity through restart and expects the progress view to
 * show, hide again and leave the same rows.
 */
package com.lorlemex.loto.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.user.PlayerGamesCount;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.GameServer;
import standin.Played;

@RunWith(RobolectricTestRunner.class)
public class RatingFragmentsScreenTest {
    private GameServer server;
    private String steady;
    private String recent;

    /** Steady played five games long ago and one this week; Recent three this week. */
    @Before
    public void playedGames() throws Exception {
        server = FromStart.standIn();
        JSONObject me = FromStart.signIn(server, "Me");
        // Both names carry the signed-in user's id, so rows can be matched by exact text.
        steady = "Steady " + me.get("id");
        recent = "Recent " + me.get("id");
        long steadyId = (Long) server.signUp(steady, null).get("id");
        long recentId = (Long) server.signUp(recent, null).get("id");
        for (int i = 0; i < 5; i++) {
            Played.game(server, steadyId, 1_000_000, 30);
        }
        Played.game(server, steadyId, -100, 1);
        for (int i = 0; i < 3; i++) {
            Played.game(server, recentId, 1_500, 0);
        }
    }

    /** The shown rows, name and count, once the list has loaded. */
    private static List<String> rows(RatingFragmentsScreen screen) throws Exception {
        List<String> rows = new ArrayList<>();
        waitFor(() -> {
            // Idled on each poll so that adapter updates posted to the main looper are applied
            // before the grid is read.
            shadowOf(Looper.getMainLooper()).idle();
            GridView grid = screen.findViewById(R.id.gridview1);
            ListAdapter adapter = grid == null ? null : grid.getAdapter();
            // Cleared on each attempt; otherwise rows from failed polls would pile up.
            rows.clear();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                PlayerGamesCount row = (PlayerGamesCount) adapter.getItem(i);
                rows.add(row.name + ": " + row.cnt);
            }
            return !rows.isEmpty();
        });
        return rows;
    }

    /** Back on the screen from another one (a player's profile): the list loads anew and shows each row once. */
    private static void assertSameAfterComingBack(ActivityController<RatingFragmentsScreen> controller) throws Exception {
        RatingFragmentsScreen screen = controller.get();
        List<String> shown = rows(screen);
        // Takes the activity through the calls it gets when left for another screen and then shown
        // again.
        controller.pause().stop().restart().start().resume();
        // Right after resuming, the progress view must be visible, showing that a reload began.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_view).getVisibility());
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return screen.findViewById(R.id.progress_view).getVisibility() == View.GONE;
        });
        // Equal lists mean the reload replaced the rows rather than appending a second copy.
        assertEquals(shown, rows(screen));
    }

    private void assertBefore(List<String> rows, String first, String second) {
        // indexOf(first) >= 0 requires first to be present; a missing second gives -1 and fails
        // the check. The list is the failure message.
        assertTrue(rows.toString(), rows.indexOf(first) >= 0 && rows.indexOf(first) < rows.indexOf(second));
    }

    @Test
    public void byGamesAllTimeAndWeekly() throws Exception {
        ActivityController<RatingFragmentsScreen> controller = FromStart.controller(R.id.linkLeaderBoard, RatingFragmentsScreen.class);
        RatingFragmentsScreen screen = controller.get();
        // All time by games: six games against three.
        assertBefore(rows(screen), steady + ": 6", recent + ": 3");
        assertSameAfterComingBack(controller);
        // The games button stays disabled while its mode is the selected one.
        assertFalse(screen.findViewById(R.id.ratingByGamesButton).isEnabled());

        ((Spinner) screen.findViewById(R.id.checkBoxRatingMode)).setSelection(1);
        // Idling runs the spinner's selection listener, which switches the list to the weekly one.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.findViewById(R.id.ratingByGamesButton).isEnabled());
        assertBefore(rows(screen), recent + ": 3", steady + ": 1");

        screen.findViewById(R.id.buttonInfo).performClick();
        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.animatedpopup_textView);
        assertEquals(screen.getString(R.string.about_ratings), info.getText().toString());
    }

    @Test
    public void byCoinsAllTimeAndWeeklyShortened() throws Exception {
        ActivityController<RatingFragmentsScreen> controller = FromStart.controller(R.id.linkLeaderBoard, RatingFragmentsScreen.class);
        RatingFragmentsScreen screen = controller.get();
        screen.findViewById(R.id.ratingByCoinsButton).performClick();
        // Taking the third argument of Played.game as each game's coins, 5 × 1,000,000 − 100 =
        // 4,999,900 is shown as 4M and 3 × 1,500 = 4,500 as 4K.
        assertBefore(rows(screen), steady + ": 4M", recent + ": 4K");
        assertSameAfterComingBack(controller);

        ((Spinner) screen.findViewById(R.id.checkBoxRatingMode)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Weekly, only the recent game counts for Steady, so its raw −100 is shown unshortened.
        assertBefore(rows(screen), recent + ": 4K", steady + ": -100");
    }

    @Test
    public void aTappedPlayersProfileIsAskedFor() throws Exception {
        RatingFragmentsScreen screen = FromStart.open(R.id.linkLeaderBoard, RatingFragmentsScreen.class);
        screen.findViewById(R.id.ratingByCoinsButton).performClick();
        rows(screen);
        GridView grid = screen.findViewById(R.id.gridview1);
        // Read before the click, so the request can be matched against this row's id.
        PlayerGamesCount first = (PlayerGamesCount) grid.getAdapter().getItem(0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        waitFor(() -> server.received().stream().anyMatch(m -> "user_profile".equals(m.get("cmd"))
                && first.id.equals(m.get("id"))));
    }
}
