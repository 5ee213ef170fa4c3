package app.messaging;

import java.util.regex.Pattern;

public class UrlPatterns {

    /**
     * This is the only member. Loading the class still runs the static compile.
     */
    public static final int ZERO = 0;

    static {
        // The compiled pattern is not kept.
        Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    }
}
