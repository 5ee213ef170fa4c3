package com.lorlemex.util;

import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import androidx.annotation.StringRes;
import android.widget.Toast;

import com.lorlemex.loto.R;

public class EmailUtil {

    /**
     * The recipient address comes from a string resource; a chooser is always shown.
     */
    public static void sendEmail(Context activity, String subject, @StringRes int emailRes) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(emailRes)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.sending_message)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, R.string.no_email_clients_installed, Toast.LENGTH_SHORT).show();
        }
    }
}
