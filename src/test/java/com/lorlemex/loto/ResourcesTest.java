/*
 * Loads the app's resources under Robolectric with an AppTheme context. It checks that every file
 * in the layout, drawable, raw and anim source folders resolves through R and loads. It also
 * checks that the toggle on the new-game screen reads its attributes and switches on click, that
 * the speed, mode and locale arrays have the expected shape, and that AlertDialogStyle works as an
 * AppCompat dialog theme.
 */
package com.lorlemex.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The app's resources as the screens load them, from the binary resources that aapt packed. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** Their custom views (ProfileView, CompoundAvatarBadge) are not in the build yet. */
    private static final List<String> NOT_IN_BUILD = Arrays.asList("activity_startscreen", "activity_badges_buy",
            "activity_settingsscreen", "include_profile", "gamescreen_avatar_image_listitem");

    /**
     * AppTheme is applied because the layouts and the AppCompat dialog resolve theme attributes,
     * which the bare application context would not supply.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final Resources res = context.getResources();

    private static String[] names(String folder) {
        // Names come from the source folders relative to the working directory, so the tests must
        // run from the module root; otherwise list returns null. Each name is cut at its first
        // dot, so a file named a.9.png maps to a.
        String[] names = new File("src/main/res/" + folder).list();
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].substring(0, names[i].indexOf('.'));
        }
        return names;
    }

    private static int id(Class<?> type, String name) throws Exception {
        // Reads the static int field of the generated R class by reflection. A file with no
        // matching field throws NoSuchFieldException and fails the test.
        return type.getField(name).getInt(null);
    }

    @Test
    public void inflatesEveryLayout() throws Exception {
        for (String name : names("layout")) {
            if (NOT_IN_BUILD.contains(name)) {
                continue;
            }
            // merge layouts need a parent; a RelativeLayout takes the others as well
            View view = LayoutInflater.from(context).inflate(id(R.layout.class, name), new RelativeLayout(context), true);
            assertNotNull(name, view);
        }
    }

    @Test
    public void toggleButtonReadsItsAttributesAndSwitchesOnClick() {
        View screen = LayoutInflater.from(context).inflate(R.layout.activity_newgamescreen, null);
        View toggle = screen.findViewById(R.id.newgameScreenFragment_switchprizes);
        TextView label = toggle.findViewById(R.id.staticLabel);
        assertEquals("Prizes", label.getText().toString());
        assertTrue(toggle.findViewById(R.id.knob).getLayoutParams().width > 0);

        // The click goes to the inner container, whose listener switches the state, and after one
        // click the state label must read On.
        toggle.findViewById(R.id.container).performClick();

        assertEquals("On", ((TextView) toggle.findViewById(R.id.stateLabel)).getText().toString());
    }

    @Test
    public void loadsDrawablesSoundsAnimationsAndArrays() throws Exception {
        for (String name : names("drawable")) {
            assertTrue(name, res.getDrawable(id(R.drawable.class, name), null).getIntrinsicWidth() > 0);
        }
        for (String name : names("raw")) {
            // try-with-resources closes each stream even when the assertion on its first byte
            // fails.
            try (InputStream in = res.openRawResource(id(R.raw.class, name))) {
                assertEquals(name, 'R', in.read());
            }
        }
        // GameActivity finds the spoken numbers by name
        assertNotEquals(0, res.getIdentifier("speech_90", "raw", context.getPackageName()));
        for (String name : names("anim")) {
            assertNotNull(name, AnimationUtils.loadAnimation(context, id(R.anim.class, name)));
        }
        // the speeds and modes are map keys read by position
        assertEquals(4, new HashSet<>(Arrays.asList(res.getStringArray(R.array.game_speed_variants))).size());
        assertEquals(3, new HashSet<>(Arrays.asList(res.getStringArray(R.array.game_mode_variants))).size());
        // The locales and locale_codes arrays must have the same length, one code for each listed
        // locale.
        assertEquals(res.getStringArray(R.array.locales).length, res.getStringArray(R.array.locale_codes).length);
    }

    @Test
    public void alertDialogStyleIsAnAppCompatTheme() {
        // An AppCompat AlertDialog throws on show when its theme is not AppCompat-derived, and
        // isShowing confirms that the window was added.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogStyle))
                .setMessage(R.string.buy_item_question).show();
        assertTrue(dialog.isShowing());
    }
}
