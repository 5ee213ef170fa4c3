/*
 * Maps a smiley index to a drawable resource id. A static table filled once at class load links
 * indexes 1 to 44 to their drawables. Each Smiley stores its index and the resolved icon, and any
 * index outside the table falls back to the first drawable.
 */
package game;

import com.lorlemex.loto.R;

import java.util.HashMap;

public class Smiley {
	public int icon;
	public int index;

	/**
	 * Filled once in the static block below, with keys running from 1 to 44 and no gaps.
	 */
	static HashMap<Integer, Integer> smileIconMap = new HashMap<Integer, Integer>();
	static {
		smileIconMap.put(1, R.drawable.smile_1);
		smileIconMap.put(2, R.drawable.smile_2);
		smileIconMap.put(3, R.drawable.smile_3);
		smileIconMap.put(4, R.drawable.smile_4);
		smileIconMap.put(5, R.drawable.smile_5);
		smileIconMap.put(6, R.drawable.smile_6);
		smileIconMap.put(7, R.drawable.smile_7);
		smileIconMap.put(8, R.drawable.smile_8);
		smileIconMap.put(9, R.drawable.smile_9);
		smileIconMap.put(10, R.drawable.smile_10);
		smileIconMap.put(11, R.drawable.smile_11);
		smileIconMap.put(12, R.drawable.smile_12);
		smileIconMap.put(13, R.drawable.smile_13);
		smileIconMap.put(14, R.drawable.smile_14);
		smileIconMap.put(15, R.drawable.smile_15);
		smileIconMap.put(16, R.drawable.smile_16);
		smileIconMap.put(17, R.drawable.smile_17);
		smileIconMap.put(18, R.drawable.smile_18);
		smileIconMap.put(19, R.drawable.smile_19);
		smileIconMap.put(20, R.drawable.smile_20);
		smileIconMap.put(21, R.drawable.smile_21);
		smileIconMap.put(22, R.drawable.smile_22);
		smileIconMap.put(23, R.drawable.smile_23);
		smileIconMap.put(24, R.drawable.smile_24);
		smileIconMap.put(25, R.drawable.smile_25);
		smileIconMap.put(26, R.drawable.smile_26);
		smileIconMap.put(27, R.drawable.smile_27);
		smileIconMap.put(28, R.drawable.smile_28);
		smileIconMap.put(29, R.drawable.smile_29);
		smileIconMap.put(30, R.drawable.smile_30);
		smileIconMap.put(31, R.drawable.smile_31);
		smileIconMap.put(32, R.drawable.smile_32);
		smileIconMap.put(33, R.drawable.smile_33);
		smileIconMap.put(34, R.drawable.smile_34);
		smileIconMap.put(35, R.drawable.smile_35);
		smileIconMap.put(36, R.drawable.smile_36);
		smileIconMap.put(37, R.drawable.smile_37);
		smileIconMap.put(38, R.drawable.smile_38);
		smileIconMap.put(39, R.drawable.smile_39);
		smileIconMap.put(40, R.drawable.smile_40);
		smileIconMap.put(41, R.drawable.smile_41);
		smileIconMap.put(42, R.drawable.smile_42);
		smileIconMap.put(43, R.drawable.smile_43);
		smileIconMap.put(44, R.drawable.smile_44);
	}

	/**
	 * The index is kept as passed even when the icon falls back, so for values outside 1 to 44 the
	 * index and the icon disagree.
	 */
	public Smiley(int index) {
		this.index = index;
		icon = getIconResource(index);
	}

	/**
	 * Looks up the index and unboxes the stored id; for example, 7 gives smile_7, while 0, 45 or
	 * any negative index misses the table.
	 */
	public static int getIconResource(int index) {
		Integer res = smileIconMap.get(index);
		if (res != null) {
			return res;
		}
		// Falls back to the entry for key 1, which the static block always adds, so this unboxing
		// never meets null.
		return smileIconMap.get(1);
	}

}
