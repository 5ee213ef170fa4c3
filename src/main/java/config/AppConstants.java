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
    public static float density = -1;
    /** Pixels per 2.52 diagonal inches, set with density. */
    public static float uiScale;
}
