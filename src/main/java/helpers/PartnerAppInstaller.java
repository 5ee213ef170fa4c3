/*
 * Sends plain text to one named app through an ACTION_SEND intent fixed to that package. When no
 * activity there takes the intent, the user is sent to that package's store page instead. The
 * store page opens through the market: scheme and falls back to the web store address when no app
 * handles that scheme.
 */
package helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares text through a given social app, and opens an app's store page (which offers to install
 * the app when sharing finds it missing).
 */
public class PartnerAppInstaller {

    public static void shareToFacebook(Context context, String text) {
        share(context, "com.facebook.katana", text);
    }

    public static void shareToVkontakte(Context context, String text) {
        share(context, "com.vkontakte.android", text);
    }

    public static void shareToTelegram(Context context, String text) {
        share(context, "org.telegram.messenger", text);
    }

    public static void shareToWhatsApp(Context context, String text) {
        share(context, "com.whatsapp", text);
    }

    public static void shareToOdnoklassniki(Context context, String text) {
        share(context, "ru.ok.android", text);
    }

    /**
     * If the web fallback also has no handler, its ActivityNotFoundException is not caught here
     * and reaches the caller.
     */
    public static void openStorePage(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static void share(Context context, String packageName, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Fixing the package means the system chooser never appears. A missing or disabled app
        // shows up as the ActivityNotFoundException caught below.
        intent.setPackage(packageName);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openStorePage(context, packageName);
        }
    }
}
