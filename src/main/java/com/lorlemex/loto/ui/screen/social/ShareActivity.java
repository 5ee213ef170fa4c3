/*
 * Offers buttons that share a promotional text and store link to several social networks and
 * messengers, open the app's store page for a review, or start an email report. Each button plays
 * the click sound and logs its channel under the "sharing" tag before handing off to
 * PartnerAppInstaller or EmailUtil.
 */
package com.lorlemex.loto.ui.screen.social;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.user.UserSession;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.BaseScreenActivity;

import helpers.PartnerAppInstaller;

import com.lorlemex.util.EmailUtil;
import util.Logger;
import util.VersionInfo;

public class ShareActivity extends BaseScreenActivity {


    /**
     * The share_text string followed by a newline and the URL from getStoreUrl.
     */
    private String buildShareText() {
        return getString(R.string.share_text) + "\n" + getStoreUrl();
    }


    /**
     * Uses this app's own package name, so the store page opened is this app's page.
     */
    public void openReviewPage(){
        String appPackageName = getPackageName();
        PartnerAppInstaller.openStorePage(this, appPackageName);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        findViewById(R.id.linkFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                Logger.logInfo("sharing", "facebook");
                PartnerAppInstaller.shareToFacebook(ShareActivity.this, buildShareText() );
            }
        });

        findViewById(R.id.linkVkontakte).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                Logger.logInfo("sharing", "vkontakte");
                PartnerAppInstaller.shareToVkontakte(ShareActivity.this, buildShareText());
            }
        });


        findViewById(R.id.linkTelegram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                Logger.logInfo("sharing", "telegram");
                PartnerAppInstaller.shareToTelegram(ShareActivity.this,buildShareText());
            }
        });

        findViewById(R.id.linkWhatsApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                Logger.logInfo("sharing", "whatsapp");
                PartnerAppInstaller.shareToWhatsApp(ShareActivity.this,buildShareText());
            }
        });


        findViewById(R.id.linkOdnoklassniki).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                Logger.logInfo("sharing", "odnoklassniki");
                PartnerAppInstaller.shareToOdnoklassniki(ShareActivity.this, buildShareText());
            }
        });



        findViewById(R.id.linkReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                Logger.logInfo("sharing", "review");
                openReviewPage();
            }
        });

        findViewById(R.id.linkSendEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playSound(R.raw.sound_button);
                Logger.logInfo("sharing", "email");


                // The body starts with the version name. The device manufacturer, model and SDK
                // level are appended, separated by slashes.
                String body = VersionInfo.getVersionName();

                // If building the device part throws, the empty catch leaves the body as just the
                // version name.
                try {
                    body += "/"+Build.MANUFACTURER + "/" +Build.MODEL +  "/" + Build.VERSION.SDK_INT;
                } catch (Exception e){}

                // The subject reads package/report subject/version/manufacturer/model/SDK/user id,
                // and the recipient comes from the reports_email resource.
                EmailUtil.sendEmail(
                        ShareActivity.this,
                        getPackageName() + "/" + getString(R.string.report_improvement_subj) + "/" + body + "/" + UserSession.readProfile().id,
                        R.string.reports_email
                );
            }
        });
    }

}
