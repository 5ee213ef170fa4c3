/*
 * Holds app-wide constants: a partner package id, feature codes, the avatar image size, cell state
 * codes, a reward key and currency codes.
 */
package com.lorlemex.loto.util;

public class Const {

    /**
     * Not final, so it can be reassigned at runtime.
     */
    public static String partnerAppUnoPackageId = "com.lorlemex.gdxug";

    public static final int FEATURE_CODE_HIGHLIGHT = 0;
    public static final int FEATURE_CODE_AUTO_CLOSE_5 = 1;
    public static final int avatarImageSize = 256;

    public static final int CELL_STATE_NOT_CHECKED = 0;
    public static final int CELL_STATE_CHECKED = 1;
    public static final int CELL_STATE_MISSED = 2;
    public static final int CELL_STATE_UNCONFIRMED = 3;

    public static final String REWARD_FOR_INSTALL_UNO_ACQUIRED = "checkforinstall_uno";

    public static final int CURRENCY_COIN = 0;
    public static final int CURRENCY_RUBY = 1;
}
