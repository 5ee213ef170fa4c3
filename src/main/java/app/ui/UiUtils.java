/*
 * Static helpers for the game screens. They animate a view's height from zero, set HTML text on a
 * TextView, strip simple tags, and format long values in groups of three digits split by dots.
 * They also turn mode names, speed values and achievement type codes into string or drawable
 * resources. Each mapping has a fallback for inputs it does not know: mode and speed fall back to
 * a default entry, and achievements to a transparent colour or an empty string.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.lorlemex.loto.R;

public class UiUtils {

    /**
     * Always starts from 0, so the view collapses at once and then grows to height over duration
     * ms with deceleration. Each frame writes the height into the view's existing layout params
     * and requests layout, so the view needs layout params before this is called.
     */
    public static void animateHeight(final View view, int duration, int height) {
        ValueAnimator animator = ValueAnimator.ofInt(0, height);
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer)animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * API 24 and above use the legacy flag overload; older versions use the single-argument form.
     * If that throws Resources.NotFoundException, the raw markup string is shown instead.
     */
    public static void setHtmlText(String text, TextView controller) {
        try {
            if(Build.VERSION.SDK_INT >= 24) {
                controller.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                controller.setText(Html.fromHtml(text));
            }

        } catch (Resources.NotFoundException ignored) {
            controller.setText(text);
        }
    }

    /**
     * Null gives "". A tag is removed only when its inner text uses word characters, '=', quotes,
     * '#' or spaces; for example "<b>", "</b>" and "<font color=\"#fff\">" are removed. Tags
     * containing other characters, such as '-' or ':', stay in the text.
     */
    public static String stripTags(String text) {
        return text == null ? "" : text.replaceAll("<[\\\\/\\|>]*([\\w=\"'# ]+)[\\\\\\/\\| <]*>", "");
    }

    /**
     * Zero and negative values are returned as plain toString. Otherwise digits are taken from the
     * right, and a dot goes in after every third digit if more digits follow. Trace for 1234567:
     * 7,6,5 then ".", 4,3,2 then ".", then 1, giving "1.234.567". For 100 no dot is added, because
     * no digit follows the third.
     */
    public static String formatScaled(Long value) {
        if(value <= 0) return value.toString();
        StringBuilder b = new StringBuilder();
        int digits = value.toString().length();
        int i = 2;
        for(; digits > 0; digits--) {
            b.insert(0, value % 10);
            value /= 10;
            if(i-- == 0 && digits > 1) {
                b.insert(0, '.');
                i = 2;
            }
        }

        return b.toString();
    }

    /**
     * A negative value is formatted from its magnitude with a leading "-": -1500 gives "-1.500".
     */
    public static String formatSigned(Long scaled) {
        if(scaled < 0) {
            return "-" + formatScaled(-scaled);
        }
        return formatScaled(scaled);
    }

    /**
     * "long", "short" and "3for3" select entries 0, 1 and 2; any other type gets entry 1, the same
     * as "short".
     */
    public static String getModeName(String gameType, Context context) {
        String[] variants = context.getResources().getStringArray(R.array.game_mode_variants);
        switch (gameType) {
            case "short":
                return variants[1];
            case "long":
                return variants[0];
            case "3for3":
                return variants[2];
            default:
                return variants[1];
        }
    }

    /**
     * 7500, 5000, 3500 and 2300 select entries 0 to 3; any other value gets entry 2, the same as
     * 3500.
     */
    public static String getSpeedName(int gameSpeed, Context context) {
        String[] variants = context.getResources().getStringArray(R.array.game_speed_variants);
        switch (gameSpeed) {
            case 7500: return variants[0];
            case 5000: return variants[1];
            case 3500: return variants[2];
            case 2300: return variants[3];
            default: return variants[2];
        }
    }

    /**
     * Unknown types get the transparent colour resource, so the icon area shows nothing.
     */
    public static int achievementIcon(int type) {
        switch(type) {
            case 1 : return R.drawable.ach_medal_gold;
            case 2 : return R.drawable.ach_medal_silver;
            case 3 : return R.drawable.ach_medal_bronze;

            case 20: return R.drawable.ach_befriend_1;
            case 21: return R.drawable.ach_befriend_5;

            case 30: return R.drawable.ach_accumulate_100k;
            case 31: return R.drawable.ach_accumulate_100m;
            case 32: return R.drawable.ach_accumulate_10b;

            case 11: return R.drawable.ach_wins_pts_1000;
            case 12: return R.drawable.ach_wins_pts_10k;
            case 13: return R.drawable.ach_wins_pts_100k;
            case 14: return R.drawable.ach_wins_pts_1m;
            case 15: return R.drawable.ach_wins_pts_10m;
            case 16: return R.drawable.ach_wins_pts_100m;
            case 17: return R.drawable.ach_wins_pts_1b;

            case 40: return R.drawable.ach_wins_row_3;
            case 41: return R.drawable.ach_wins_row_5;
            case 42: return R.drawable.ach_wins_row_10;
            case 43: return R.drawable.ach_wins_row_25;

            case 50: return R.drawable.ach_wins_all_50;
            case 51: return R.drawable.ach_wins_all_250;
            case 52: return R.drawable.ach_wins_all_500;
            case 53: return R.drawable.ach_wins_all_1000;
        }
        return R.color.transparent;
    }

    /**
     * Unknown types get the empty string resource.
     */
    public static int achievementTitle(int type) {
        switch(type) {
            case 1 : return R.string.ach_medal_gold;
            case 2 : return R.string.ach_medal_silver;
            case 3 : return R.string.ach_medal_bronze;

            case 20: return R.string.ach_befriend_1;
            case 21: return R.string.ach_befriend_5;

            case 30: return R.string.ach_accumulate_100k;
            case 31: return R.string.ach_accumulate_100m;
            case 32: return R.string.ach_accumulate_10b;

            case 11: return R.string.ach_wins_pts_1000;
            case 12: return R.string.ach_wins_pts_10k;
            case 13: return R.string.ach_wins_pts_100k;
            case 14: return R.string.ach_wins_pts_1m;
            case 15: return R.string.ach_wins_pts_10m;
            case 16: return R.string.ach_wins_pts_100m;
            case 17: return R.string.ach_wins_pts_1b;

            case 40: return R.string.ach_wins_row_3;
            case 41: return R.string.ach_wins_row_5;
            case 42: return R.string.ach_wins_row_10;
            case 43: return R.string.ach_wins_row_25;

            case 50: return R.string.ach_wins_all_50;
            case 51: return R.string.ach_wins_all_250;
            case 52: return R.string.ach_wins_all_500;
            case 53: return R.string.ach_wins_all_1000;
        }
        return R.string.empty;
    }

    /**
     * Returns its argument unchanged.
     */
    public static String identity(String text) {
        return text;
    }
}
