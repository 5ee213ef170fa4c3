/*
 * Wraps one Asset for the asset grid, keeping its item code and choosing the drawable that its
 * grid cell shows.
 */
package com.lorlemex.loto.ui.controls;

import androidx.annotation.DrawableRes;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.user.Asset;

class Item {
    /**
     * Drawable resource set in the constructor and applied by the adapter as the cell background.
     */
    @DrawableRes
    public int res;
    public long uid;
    public int code;

    /**
     * Codes 1 to 12 each select the matching numbered smile drawable. Any other code, such as 0 or
     * 13, falls back to smile_1, so every Item gets a drawable.
     */
    public Item(Asset userAsset) {
        code = userAsset.item;
        switch (code) {
            case 1:
                res = R.drawable.smile_1;
                break;
            case 2:
                res = R.drawable.smile_2;
                break;
            case 3:
                res = R.drawable.smile_3;
                break;
            case 4:
                res = R.drawable.smile_4;
                break;
            case 5:
                res = R.drawable.smile_5;
                break;
            case 6:
                res = R.drawable.smile_6;
                break;
            case 7:
                res = R.drawable.smile_7;
                break;
            case 8:
                res = R.drawable.smile_8;
                break;
            case 9:
                res = R.drawable.smile_9;
                break;
            case 10:
                res = R.drawable.smile_10;
                break;
            case 11:
                res = R.drawable.smile_11;
                break;
            case 12:
                res = R.drawable.smile_12;
                break;
            default:
                res = R.drawable.smile_1;
                break;
        }
    }
}
