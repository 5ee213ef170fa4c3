/*
 * Asks the user to rate the app. Rate plays the button sound, increments the win count, dismisses
 * the dialog, logs the click, marks the user as rated and opens the store page for the app's own
 * package. Feedback also marks the user as rated, dismisses the dialog and opens an email built
 * from app and device details. Either button therefore records the user as rated.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import app.user.UserSession;
import com.lorlemex.loto.R;
import base.BaseDialog;
import helpers.PartnerAppInstaller;
import com.lorlemex.util.EmailUtil;
import util.Logger;
import util.VersionInfo;
import settings.DeviceSettings;

public class RatingDialog extends BaseDialog {

    public RatingDialog(final Context context) {
        super(context);
        View inflatedView = getLayoutInflater().inflate(R.layout.dialog_rating, null);
        inflatedView.findViewById(R.id.buttonRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                UserSession.incrementWinCount();
                dismiss();
                Logger.logInfo("global", "rating_click");
                UserSession.setRated(true);
                PartnerAppInstaller.openStorePage(context, context.getPackageName());
            }
        });
        inflatedView.findViewById(R.id.buttonFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                Logger.logInfo("global", "feedback");
                UserSession.setRated(true);
                dismiss();
                // The text passed to sendEmail has the form "<package>/feedback/<version
                // name>/<device info>", and the recipient comes from the reports_email resource.
                EmailUtil.sendEmail(context, (context.getPackageName() + "/feedback/" + VersionInfo.getVersionName())+"/"+ DeviceSettings.getDeviceInfo(), R.string.reports_email);
            }
        });
        setCancelable(true);
        setView(inflatedView);
    }
}
