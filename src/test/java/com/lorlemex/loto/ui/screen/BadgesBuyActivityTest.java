package com.lorlemex.loto.ui.screen;

import static com.lorlemex.loto.ui.screen.FromStart.clickDialogButton;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.loto.R;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BadgesBuyActivityTest {
    private GameServer server;
    private JSONObject user;
    private BadgesBuyActivity screen;
    private ListView list;

    /** The screen has no caller: it starts with a plain Intent; its list comes from the stand-in. */
    @Before
    public void openBadges() throws Exception {
        server = FromStart.standIn();
        user = FromStart.signIn(server, "Buyer");
        screen = Robolectric.buildActivity(BadgesBuyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BadgesBuyActivity.class)).setup().get();
        list = screen.findViewById(R.id.gridViewMain);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return list.getAdapter().getCount() == 3;
        });
    }

    private View row(int position) {
        // A new row view each call, so checks see the adapter's current data, not a stale view.
        return list.getAdapter().getView(position, null, list);
    }

    private void buy(int position) throws Exception {
        row(position).findViewById(R.id.button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> server.received().stream().anyMatch(m -> "buy_badge".equals(m.get("cmd"))));
    }

    private long coins() {
        return (Long) server.user((Long) user.get("id")).get("currency1");
    }

    @Test
    public void aBadgeBoughtWithEnoughCoinsIsMarked() throws Exception {
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.button).getVisibility());
        buy(0);

        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return row(0).findViewById(R.id.button).getVisibility() == View.GONE;
        });
        assertEquals(screen.getString(R.string.purchased), ((TextView) row(0).findViewById(R.id.detailsTextView)).getText());
        // The 1000 coins the other test finds unchanged drop to 500 for badge 0, and badge 1
        // becomes the user's badge.
        assertEquals(500, coins());
        assertEquals(1L, server.user((Long) user.get("id")).get("badgeid"));
    }

    @Test
    public void aBadgeCostingMoreThanTheCoinsIsNotBought() throws Exception {
        buy(1);
        // A refused purchase leaves no visible change to wait for, so a fixed half second passes
        // and posted work is run before checking.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, row(1).findViewById(R.id.button).getVisibility());
        assertEquals(1000, coins());
        assertEquals(null, server.user((Long) user.get("id")).get("badgeid"));
    }
}
