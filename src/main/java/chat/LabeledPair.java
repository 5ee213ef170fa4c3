package chat;

/**
 * A value with the label shown for it in a list.
 */
public class LabeledPair<T> {
    public final T first;
    public final String second;

    public LabeledPair(T first, String second) {
        this.first = first;
        this.second = second;
    }
}
