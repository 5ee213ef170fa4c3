package common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * Tells whether this app's process is the one the user sees.
 */
public class ForegroundCheck {
    public static boolean isInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // The platform may return null; that counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named like the package counts, so a separately named process of
            // this app never matches.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /** A push with no notification part only carries data for the app. */
    public static boolean isSilentMessage(Bundle extras) {
        // extras must not be null.
        return extras.getString("gcm.notification.body") == null;
    }
}
