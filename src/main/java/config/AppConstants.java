package config;

/**
 * Constants shared by the current generation's screens and client.
 */
public class AppConstants {
    /**
     * The partner "lines" game; its install is rewarded like the uno one (Const.partnerAppUnoPackageId).
     */
    public static final String LINES_PACKAGE = "com.lorlemex.lines";
}
