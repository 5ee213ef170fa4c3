/*
 * Static lookup and formatting helpers for the game screens. Two of them convert both ways between
 * the player-count radio buttons and counts from 2 to 5. Two more map achievement ids to their
 * drawable and label resources. The last formats numbers with dot separators.
 */
package com.lorlemex.loto.ui;

import com.lorlemex.loto.R;

public class UiTools {
    /**
     * Only the buttons for 2, 3 and 4 players are listed; any other id, including the 5-player
     * button, yields 5.
     */
    public static int radioButtonId2PlayersCount(int radioButtonId) {
        int playersCount = 5;
        switch (radioButtonId) {
            case R.id.players2:
                playersCount = 2;
                break;
            case R.id.players3:
                playersCount = 3;
                break;
            case R.id.players4:
                playersCount = 4;
                break;
        }
        return playersCount;
    }

    /**
     * Counts other than 2, 3 and 4 select the 5-player button, so a count of 7 maps to that button
     * and back to 5.
     */
    public static int playersCount2RadioButtonId(int playersCount) {
        int radioButtonId = R.id.players5;
        switch (playersCount) {
            case 2:
                radioButtonId = R.id.players2;
                break;
            case 3:
                radioButtonId = R.id.players3;
                break;
            case 4:
                radioButtonId = R.id.players4;
                break;
        }
        return radioButtonId;
    }

    /**
     * Ids come in groups (1-3, 11-17, 20-21, 30-32, 40-43, 50-53) and must match
     * achievementId2Label; an unknown id yields the transparent color resource, so nothing is
     * drawn.
     */
    public static int achievementId2Drawable(final int achievement_id) {
        switch (achievement_id) {
            case 1:
                return R.drawable.ach_medal_gold;
            case 2:
                return R.drawable.ach_medal_silver;
            case 3:
                return R.drawable.ach_medal_bronze;
            case 11:
                return R.drawable.ach_wins_pts_1000;
            case 12:
                return R.drawable.ach_wins_pts_10k;
            case 13:
                return R.drawable.ach_wins_pts_100k;
            case 14:
                return R.drawable.ach_wins_pts_1m;
            case 15:
                return R.drawable.ach_wins_pts_10m;
            case 16:
                return R.drawable.ach_wins_pts_100m;
            case 17:
                return R.drawable.ach_wins_pts_1b;
            case 20:
                return R.drawable.ach_befriend_1;
            case 21:
                return R.drawable.ach_befriend_5;
            case 30:
                return R.drawable.ach_accumulate_100k;
            case 31:
                return R.drawable.ach_accumulate_100m;
            case 32:
                return R.drawable.ach_accumulate_10b;
            case 40:
                return R.drawable.ach_wins_row_3;
            case 41:
                return R.drawable.ach_wins_row_5;
            case 42:
                return R.drawable.ach_wins_row_10;
            case 43:
                return R.drawable.ach_wins_row_25;
            case 50:
                return R.drawable.ach_wins_all_50;
            case 51:
                return R.drawable.ach_wins_all_250;
            case 52:
                return R.drawable.ach_wins_all_500;
            case 53:
                return R.drawable.ach_wins_all_1000;
        }
        return R.color.transparent;
    }

    /**
     * Uses the same ids as achievementId2Drawable; an unknown id yields the empty string resource.
     */
    public static int achievementId2Label(final int achievement_id) {
        switch (achievement_id) {
            case 1:
                return R.string.ach_medal_gold;
            case 2:
                return R.string.ach_medal_silver;
            case 3:
                return R.string.ach_medal_bronze;
            case 11:
                return R.string.ach_wins_pts_1000;
            case 12:
                return R.string.ach_wins_pts_10k;
            case 13:
                return R.string.ach_wins_pts_100k;
            case 14:
                return R.string.ach_wins_pts_1m;
            case 15:
                return R.string.ach_wins_pts_10m;
            case 16:
                return R.string.ach_wins_pts_100m;
            case 17:
                return R.string.ach_wins_pts_1b;
            case 20:
                return R.string.ach_befriend_1;
            case 21:
                return R.string.ach_befriend_5;
            case 30:
                return R.string.ach_accumulate_100k;
            case 31:
                return R.string.ach_accumulate_100m;
            case 32:
                return R.string.ach_accumulate_10b;
            case 40:
                return R.string.ach_wins_row_3;
            case 41:
                return R.string.ach_wins_row_5;
            case 42:
                return R.string.ach_wins_row_10;
            case 43:
                return R.string.ach_wins_row_25;
            case 50:
                return R.string.ach_wins_all_50;
            case 51:
                return R.string.ach_wins_all_250;
            case 52:
                return R.string.ach_wins_all_500;
            case 53:
                return R.string.ach_wins_all_1000;
        }
        return R.string.empty;
    }

    /**
     * Builds the string right to left, one digit at a time, and puts a dot before each full group
     * of three when more digits follow. 1234567 gives "1.234.567", while 123 stays "123" because
     * no digit is left after its third. A null value throws on toString.
     */
    public static String formatNumber(final Long value) {
        StringBuilder sb = new StringBuilder();
        Long number = value;
        int length = number.toString().length();
        int valuesBetweenSeparator = 2;
        while (length > 0) {
            sb.insert(0, number % 10);
            number = number / 10;
            // a separator goes before every group of three digits
            if ((valuesBetweenSeparator == 0) && (length > 1)) {
                valuesBetweenSeparator = 2;
                sb.insert(0, '.');
            } else
                valuesBetweenSeparator -= 1;
            length -= 1;
        }
        return sb.toString();
    }

    /**
     * Returns the text unchanged, so callers holding a String need no conversion.
     */
    public static String formatNumber(final String value) {
        return value;
    }

}
