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
     * The setting that blocks friend requests: stored under this key and sent in cfg_upd; other
     * users see it as the profile's friendshipDisabled.
     */
    public static final String DISABLE_FRIEND_REQUESTS = "friendshipDisabled";
}
