package chat;

import android.util.Pair;

/**
 * A value with the label shown for it in a list.
 */
public class LabeledPair<T> extends Pair<T, String> {

    /**
     * first is the value and second the label the list shows, as with chat ban reasons.
     */
    public LabeledPair(T first, String second) {
        super(first, second);
    }
}
