package config;

import com.lorlemex.loto.util.Const;

/**
 * Constants shared by the current generation's screens and client.
 */
public class AppConstants {
    /**
     * The partner "lines" game; its install is rewarded like the uno one (Const.partnerAppUnoPackageId).
     */
    public static final String LINES_PACKAGE = "com.lorlemex.lines";
    public static final String UNO_PACKAGE = Const.partnerAppUnoPackageId;

    /**
     * The screen diagonal in inches, computed once per process by the first screen; negative until
     * then, 0 when it could not be computed.
     */
    public static float screenInches = -1;
    /** Pixels per 2.52 diagonal inches, set with screenInches. */
    public static float uiScale;

    /**
     * The position of a barrel interval in game_speed_variants; unknown values get the third, as
     * in UiUtils.getSpeedName.
     */
    public static int getSpeedIndex(int speed) {
        switch (speed) {
            case 7500: return 0;
            case 5000: return 1;
            // 2300 maps to 3, and any unlisted interval such as 3000 maps to 2.
            case 2300: return 3;
            default: return 2;
        }
    }

    /**
     * The position of a mode in game_mode_variants: long, short, 3for3.
     */
    public static int getModeIndex(String mode) {
        // null and unknown modes get 1, the short mode.
        return "long".equals(mode) ? 0 : "3for3".equals(mode) ? 2 : 1;
    }

    /**
     * The setting that blocks friend requests: stored under this key and sent in cfg_upd; other
     * users see it as the profile's friendshipDisabled.
     */
    public static final String DISABLE_FRIEND_REQUESTS = "friendshipDisabled";
}
