/*
 * Lets the user replace their avatar with a gallery picture or a camera shot, or skip the step.
 * Both image sources end with a file path in imgPath, which makeHTTPCall hands to AvatarUploader.
 * On success it posts SendAuthMaster with the stored token and returns to StartActivity one second
 * later. Skip does the same without uploading, after saving the device language if none is stored.
 * While resumed the activity is on EventBus, and any UserProfile event, like the back key, leads
 * to StartActivity.
 */
package com.lorlemex.loto.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.events.SendAuthMaster;
import com.lorlemex.loto.net.http.AvatarUploader;
import com.lorlemex.loto.ui.ProActivity;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.http.ApiCaller;
import com.lorlemex.util.Analytics;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.json.simple.JSONArray;

public class AvatarSettingScreen extends ProActivity {

    /**
     * The Log tag.
     */
    private String LOG = getClass().getSimpleName();
    /**
     * The User profile.
     */
    UserProfile userProfile;
    /**
     * The Img path.
     */
    String imgPath,
    /**
     * The File name.
     */
    fileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatarsetting);

        // The stored profile supplies the avatar shown now, the name shown in onResume and the
        // token posted after skip or a successful upload.
        userProfile = BeanStoreManager.getUserProfile();

        ImageLoader.getInstance().displayImage(userProfile.avatar,
                (ImageView) findViewById(R.id.settingsscreen_avatar_imageview));

        findViewById(R.id.settingsscreen_changeavatar_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 1 marks a gallery pick and 2 below marks a camera shot;
                        // onActivityResult switches on these same numbers, so they must stay in
                        // step.
                        Intent galleryIntent = new Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Start the Intent
                        startActivityForResult(
                                galleryIntent, 1);
                    }
                }
        );
        findViewById(R.id.settingsscreen_changeavatar_camera_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(
                                cameraIntent, 2);
                    }
                }
        );

        findViewById(R.id.skip_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The language is filled from the device locale only when none is stored,
                        // so an earlier choice is kept.
                        if (BeanStoreManager.getLanguage() == null) {

                            BeanStoreManager.setLanguage(Locale.getDefault().getLanguage());
                        }

                        // Authorization is triggered by posting the token, as after a successful
                        // upload.
                        EventBus.getDefault().post(new SendAuthMaster(userProfile.getToken()));

                        Analytics.sendGAEvent("global", "skip");
                        switchScreen(StartActivity.class);
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Its onEventMainThread handlers take the Protocol's events while it is in front, and the
        // Protocol it talks to runs from here on.
        EventBus.getDefault().register(this);
        ApplicationWrapper.getInstance().getProtocol();
        ((TextView) findViewById(R.id.textView2)).setText(userProfile.name);
    }

    @Override
    protected void onPause() {
        // Unregistering here matches the register in onResume, so UserProfile events switch
        // screens only while this activity is in front.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {

            Log.i(LOG, "onactivityresult:" + requestCode + " " + resultCode);
            switch (requestCode) {
                // picked from gallery
                case 1:
                    // A cancelled pick or missing data does nothing, and the current avatar image
                    // stays.
                    if (resultCode == RESULT_OK && data != null) {


                        Uri selectedImage = data.getData();
                        // The picked content URI is resolved to a file path through the MediaStore
                        // DATA column of its first row, because the uploader is given a path
                        // string.
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        // Get the cursor
                        Cursor cursor = getContentResolver().query(
                                selectedImage, filePathColumn, null, null, null);
                        // Move to first row
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        imgPath = cursor.getString(columnIndex);
                        cursor.close();
                        ImageView imgView = (ImageView) findViewById(
                                R.id.settingsscreen_avatar_imageview);
                        imgView.setImageBitmap(BitmapFactory.decodeFile(imgPath));
                        // The name is the text after the last slash; for example,
                        // /sdcard/DCIM/a.jpg gives a.jpg.
                        String[] fileNameSegments = imgPath.split("/");
                        fileName = fileNameSegments[fileNameSegments.length - 1];
                        // The chosen image is already shown on screen before the upload starts, so
                        // it stays visible even if the upload fails.
                        makeHTTPCall();
                    }
                    break;
                // taken with the camera
                case 2:
                    if (resultCode == RESULT_OK && data != null) {
                        data.getExtras();
                        ImageView imgView = (ImageView) findViewById(
                                R.id.settingsscreen_avatar_imageview);
                        // The camera result carries only a Bitmap under the "data" extra, with no
                        // file, so it is first saved to MediaStore and then resolved to a path the
                        // same way as a gallery pick.
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        imgView.setImageBitmap(photo);
                        Log.i(LOG, "data==null " + (photo == null));
                        Uri tempUri = getImageUri(getApplicationContext(), photo);

                        imgPath = getRealPathFromURI(tempUri);
                        makeHTTPCall();
                    }
                    break;
            }

        } catch (Exception e) {
            // Any exception in either branch ends here with a generic toast and a stack trace, and
            // no upload is started.
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Gets the image uri.
     *
     * @param inContext the in context
     * @param inImage   the in image
     * @return the image uri
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage adds the bitmap to the shared MediaStore under the title "Title" and returns
        // its content URI as a string, which is parsed back into a Uri.
        String path = MediaStore.Images.Media.insertImage(
                inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Gets the real path from uri.
     *
     * @param uri the uri
     * @return the real path from uri
     */
    public String getRealPathFromURI(Uri uri) {
        // The cursor is positioned on its first row and read from there, then closed.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        // The DATA column holds the file path of the media row.
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    /**
     * Make http call.
     */
    public void makeHTTPCall() {
        // The progress toast appears before the uploader is created; the uploader object is not
        // kept, so the callback below is its only outlet.
        showToast(R.string.avatar_change_in_progress);

        new AvatarUploader(imgPath,
                           new ApiCaller.ParseCallback<String, String>() {

                               @Override
                               public void handleResult(String output) {
                                   // On success this repeats the skip button's language default
                                   // and auth post, then waits 1000 ms before switching to
                                   // StartActivity.
                                   showToast(R.string.avatar_updated);

                                   if (BeanStoreManager.getLanguage() == null) {
                                       BeanStoreManager.setLanguage(
                                               Locale.getDefault().getLanguage());
                                   }


                                   EventBus.getDefault().post(
                                           new SendAuthMaster(userProfile.getToken()));

                                   // switchscreens
                                   new Handler().postDelayed(
                                           new Runnable() {
                                               @Override
                                               public void run() {
                                                   switchScreen(StartActivity.class);
                                               }
                                           }, 1000);
                               }

                               @Override
                               public void handleSource(String message) {
                                   // On failure the user stays on this screen and can pick another
                                   // image.
                                   showToast(R.string.error_during_avatar_update);
                               }
                           });
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(UserProfile event) {
        switchScreen(StartActivity.class);
    }

    @Override
    public void onBackPressed() {
        // Back never just finishes this activity; it goes to StartActivity like skip, but without
        // posting auth or setting the language.
        switchScreen(StartActivity.class);
    }
}
