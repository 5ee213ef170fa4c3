package analytics;

import android.os.Bundle;

/**
 * The parameters of a logged event, from alternating names and values.
 */
public class EventParams {
    private final Bundle params = new Bundle();

    /**
     * Expects an even count with every name a String; each value is stored as its String.valueOf
     * text.
     */
    public static EventParams of(Object... namesAndValues) {
        EventParams eventParams = new EventParams();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            eventParams.params.putString((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        }
        return eventParams;
    }

    public Bundle build() {
        return params;
    }
}
