/*
 * Event for an action code, optionally tied to a user id, that turns the code into a drawable
 * resource id through a static table filled once when the class loads. Codes 1 through 44 map to
 * the smile drawable with the same number. Any other code falls back to the drawable for code 1,
 * so res is set for every code.
 */
package com.lorlemex.loto.events.game;

import androidx.annotation.DrawableRes;

import com.lorlemex.loto.R;

import java.util.HashMap;

public class GameAction {

    /**
     * Filled only by the static block below. It is package-private and mutable, so a put from this
     * package would change the lookup for every later action.
     */
    static HashMap<Integer, Integer> resIdByCode = new HashMap<Integer, Integer>();

    /**
     * Stays zero when the one-argument constructor is used.
     */
    public long uid;
    public int code;
    public @DrawableRes int res;

    static {
        resIdByCode.put(1, R.drawable.smile_1);
        resIdByCode.put(2, R.drawable.smile_2);
        resIdByCode.put(3, R.drawable.smile_3);
        resIdByCode.put(4, R.drawable.smile_4);
        resIdByCode.put(5, R.drawable.smile_5);
        resIdByCode.put(6, R.drawable.smile_6);
        resIdByCode.put(7, R.drawable.smile_7);
        resIdByCode.put(8, R.drawable.smile_8);
        resIdByCode.put(9, R.drawable.smile_9);
        resIdByCode.put(10, R.drawable.smile_10);
        resIdByCode.put(11, R.drawable.smile_11);
        resIdByCode.put(12, R.drawable.smile_12);
        resIdByCode.put(13, R.drawable.smile_13);
        resIdByCode.put(14, R.drawable.smile_14);
        resIdByCode.put(15, R.drawable.smile_15);
        resIdByCode.put(16, R.drawable.smile_16);
        resIdByCode.put(17, R.drawable.smile_17);
        resIdByCode.put(18, R.drawable.smile_18);
        resIdByCode.put(19, R.drawable.smile_19);
        resIdByCode.put(20, R.drawable.smile_20);
        resIdByCode.put(21, R.drawable.smile_21);
        resIdByCode.put(22, R.drawable.smile_22);
        resIdByCode.put(23, R.drawable.smile_23);
        resIdByCode.put(24, R.drawable.smile_24);
        resIdByCode.put(25, R.drawable.smile_25);
        resIdByCode.put(26, R.drawable.smile_26);
        resIdByCode.put(27, R.drawable.smile_27);
        resIdByCode.put(28, R.drawable.smile_28);
        resIdByCode.put(29, R.drawable.smile_29);
        resIdByCode.put(30, R.drawable.smile_30);
        resIdByCode.put(31, R.drawable.smile_31);
        resIdByCode.put(32, R.drawable.smile_32);
        resIdByCode.put(33, R.drawable.smile_33);
        resIdByCode.put(34, R.drawable.smile_34);
        resIdByCode.put(35, R.drawable.smile_35);
        resIdByCode.put(36, R.drawable.smile_36);
        resIdByCode.put(37, R.drawable.smile_37);
        resIdByCode.put(38, R.drawable.smile_38);
        resIdByCode.put(39, R.drawable.smile_39);
        resIdByCode.put(40, R.drawable.smile_40);
        resIdByCode.put(41, R.drawable.smile_41);
        resIdByCode.put(42, R.drawable.smile_42);
        resIdByCode.put(43, R.drawable.smile_43);
        resIdByCode.put(44, R.drawable.smile_44);

    }

    /**
     * Looks the code up and returns the entry for 1 when none is found; for example, code 0 or 45
     * yields smile_1. Unboxing the fallback needs key 1 to be present in the map.
     */
    public static int resIdByCode(int code) {
        Integer resId = resIdByCode.get(code);
        return resId != null ? resId : resIdByCode.get(1);
    }

    /**
     * res is resolved once here, so a later change to code does not update it.
     */
    public GameAction(int code) {
        this.code = code;
        this.res = resIdByCode(code);
    }

    /**
     * Chains to the one-argument constructor first, so res is resolved before uid is set.
     */
    public GameAction(int code, long uid) {
        this(code);
        this.uid = uid;
    }


}
