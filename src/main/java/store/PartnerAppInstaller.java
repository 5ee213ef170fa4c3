package store;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an app's page in the store: the market app, or the store's web page where there is none.
 */
public class PartnerAppInstaller {

    public static void openStorePage(Context context, String packageName) {
        try {
            context.startActivity(storeIntent("market://details", packageName));
        } catch (ActivityNotFoundException e) {
            context.startActivity(storeIntent("http://play.google.com/store/apps/details", packageName));
        }
    }

    private static Intent storeIntent(String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }
}
