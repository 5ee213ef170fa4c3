/*
 * Lets a screen's user choose a new avatar from the camera or the gallery, optionally crop it,
 * shrink it, write it to a cache file and upload it. pickSource opens a chooser that starts the
 * camera or the image picker. Their results, and that of the optional crop activity reached
 * through confirmCrop, come back to onActivityResult, which tells them apart by request code. Each
 * path ends in scaleAndSave and then uploadAvatar. Its success callback stores the returned URL in
 * the profile loaded at onCreate and hands it to the subclass through onAvatarChanged.
 */
package app.avatar;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorlemex.loto.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.http.ApiCaller;

import app.ui.BaseGameActivity;

import app.ui.ToastWrapper;

import app.user.UserSession;

import com.lorlemex.loto.net.http.AvatarUploader;

public abstract class AvatarPickerActivity extends BaseGameActivity {

    /**
     * Every avatar goes to the same file name, so each new pick overwrites the previous file
     * before it is uploaded.
     */
    protected File getAvatarFile() {
        return getCacheFile("avatar.png");
    }

    /**
     * getExternalCacheDir returns null when shared storage isn't available, so the app-private
     * cache directory is the fallback; the file itself is not created here.
     */
    protected File getCacheFile(String name) {

        File cacheDir = getExternalCacheDir();

        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }

        return new File(cacheDir.getAbsolutePath(), name);
    }

    /**
     * Reached only after a gallery pick. Choosing no decodes the full image at imageUri and
     * uploads it at once; choosing yes starts the crop activity, whose result comes back to
     * onActivityResult under REQUESTCODE_CROP.
     */
    protected void confirmCrop(final Uri imageUri) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogStyle)).setTitle(R.string.crop_image_question)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Bitmap b = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                            Log.i(tag, "bitmap " + (b == null));
                            File file = scaleAndSave(b, getAvatarFile());
                            uploadAvatar(file.getAbsolutePath());

                        } catch (IOException e) {
                            // An image that can't be read is only logged, so nothing is uploaded
                            // and no toast appears.
                            e.printStackTrace();
                        }
                    }
                }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cropImage(imageUri);
            }
        }).setIcon(android.R.drawable.ic_dialog_info).show();
    }

    /**
     * Shows a progress dialog that both callbacks dismiss. On success the returned avatar URL is
     * written into the inherited userProfile, persisted, sent to the client and passed to
     * onAvatarChanged, so userProfile must be non-null by then; readProfile in onCreate gives null
     * when no id or token is stored.
     */
    public void uploadAvatar(String filename) {
        showInfoDialog(R.string.avatar_change_in_progress);
        new AvatarUploader(filename, new ApiCaller.ParseCallback<String, String>() {
            @Override
            public void handleResult(String result) {
                dismissDialog();
                toastResource(R.string.avatar_updated);
                userProfile.avatar = result;
                UserSession.saveProfile(userProfile);
                client.updateAvatar(result);
                onAvatarChanged(result);
            }

            @Override
            public void handleSource(String errorCode) {

                // Each known error code maps to one toast; any other code shows nothing, but the
                // dialog below is still dismissed.
                switch (errorCode) {
                    case "resize":
                        toastResource(R.string.error_during_resize);
                        break;
                    case "crop":
                        toastResource(R.string.error_during_crop);
                        break;
                    case "fileserver_error":
                        toastResource(R.string.error_on_fileserver);
                        break;
                    case "not_image":
                        toastResource(R.string.cannot_recognize_image);
                        break;
                    case "no_inet":
                        toastResource(R.string.cannot_upload_avatar_image_check_internet_connection);
                        break;
                    case "no_link_responded":
                        toastResource(R.string.error_on_fileserver);
                        break;
                    case "no_server_url":
                        toastText("no_server_url");
                        break;
                }
                dismissDialog();
            };
        });
    }

    /**
     * The three request codes only need to differ from one another; onActivityResult uses them to
     * tell which activity answered.
     */
    static final int REQUESTCODE_CAMERALAUNCH = 2;

    /**
     * Started with no output Uri, so the camera app returns only a small bitmap under the "data"
     * extra, which onActivityResult reads.
     */
    protected void launchCamera() {

        try {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, REQUESTCODE_CAMERALAUNCH);

        } catch (ActivityNotFoundException anfe) {

            String errorMessage = "Whoops - your device doesn't support the camera action!";
            ToastWrapper.makeText(this, errorMessage).show();
        }
    }

    static final int REQUESTCODE_CROP = 3;

    /**
     * Asks an external crop activity for a square 256x256 crop returned inline as the "data"
     * parcelable instead of a file; devices with no handler for this action get a toast instead.
     */
    protected void cropImage(Uri imageUri) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(imageUri, "image/*");
            cropIntent.putExtra("crop", true);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("scaleUpIfNeeded", true);
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, REQUESTCODE_CROP);
        } catch (ActivityNotFoundException anfe) {
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            ToastWrapper.makeText(this, errorMessage).show();
        }
    }

    static final int REQUESTCODE_PICKIMAGE = 1;

    /**
     * The picked image comes back as a content Uri in the result Intent's data, which
     * onActivityResult passes to confirmCrop.
     */
    protected void pickImage() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUESTCODE_PICKIMAGE);
        } catch (ActivityNotFoundException anfe) {
            String errorMessage = "Whoops - your device doesn't support image_pick action!";
            ToastWrapper.makeText(this, errorMessage).show();
        }
    }

    /**
     * Scales bitmap for use as an avatar (limit 256x256) and writes it to <code>file</code>.
     * @param bitmap
     * @param file
     */
    protected File scaleAndSave(Bitmap bitmap, File file) {

        // Passes 256 as both limits; scaleBitmapTo decides what size actually results.
        return scaleBitmapTo(bitmap, 256, 256, file);
    }

    /**
     * Scales only when both sides exceed their limits, and then sets the shorter side to its limit
     * and keeps the aspect ratio, so the longer side can stay above its limit. For example
     * 512x1024 with limits 256x256 takes the w < h branch: newHeight = 256 * 1024 / 512 = 512 and
     * newWidth = 256, giving 256x512. A 300x200 bitmap keeps its size because its height is under
     * 256.
     */
    protected File scaleBitmapTo(Bitmap b, int maxWidth, int maxHeight, File file) {

        int w = b.getWidth();
        int h = b.getHeight();

        // scale only if larger than max size
        int newWidth=0, newHeight=0;

        if (h > maxHeight && w > maxWidth) {
            if (w < h) {
                // Integer arithmetic: the result is rounded down.
                newHeight = maxHeight * h / w;
                newWidth = maxWidth;
            } else {
                newWidth = maxWidth * w / h;
                newHeight = maxHeight;
            }
        } else {
            newWidth = w;
            newHeight = h;
        }

        Log.w(tag, "input bitmap " + w + "x" + h + " aspect ratio=" + (float)w / h);
        Log.w(tag, "resizing bitmap to " + newWidth + "x" + newHeight + " aspect ratio=" + (float)newWidth / newHeight);
        // The output is written as JPEG at this quality whatever extension the file name has.
        final int quality = 85;

        try {
            Bitmap loadedBitmap = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);

            FileOutputStream out = new FileOutputStream(file);
            loadedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            // On a failed scale or write the error is toasted but the file is still returned, so
            // callers go on to upload whatever the path holds.
            e.printStackTrace();
            toastResource(R.string.error_during_resize);
        }
        return file;

    }

    /**
     * The dialog's positive button opens the camera and its negative button the gallery.
     */
    protected void pickSource() {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogStyle)).setTitle(R.string.settingsscreen_setavatar_dialog_caption)
                .setPositiveButton(R.string.camera, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchCamera();
                    }
                }).setNegativeButton(R.string.gallery, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pickImage();
            }
        }).setIcon(android.R.drawable.ic_dialog_info).show();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {

            Log.i(tag, "onactivityresult:" + requestCode +  " " + resultCode + " data=" + (data != null ? data.getExtras(): null));
            // A cancelled activity, or one that returns no Intent, ends the flow without any
            // message.
            if (resultCode != RESULT_OK || data == null) return;

            if (requestCode == REQUESTCODE_PICKIMAGE) {

                //pick image callback
                Uri imageUri = data.getData();
                confirmCrop(imageUri);

            } else if (requestCode == REQUESTCODE_CAMERALAUNCH) {
                Bundle extras = data.getExtras();
                // Camera result: the thumbnail bitmap from the extras; a null bundle here throws
                // into the catch below.
                Bitmap b = (Bitmap) extras.get("data");
                Log.i(tag, "data==null " + (b == null));

                File file = getAvatarFile();
                file = scaleAndSave(b, file);
                uploadAvatar(file.getAbsolutePath());

            } else if (requestCode == REQUESTCODE_CROP) {
                // Crop result: the cropped bitmap still passes through scaleAndSave, which leaves
                // a 256x256 image at its size.
                Bundle extras = data.getExtras();
                Log.i(tag, "REQUESTCODE_CROP:" + extras.toString());
                Bitmap thePic = extras.getParcelable("data");
                File file = getAvatarFile();
                file = scaleAndSave(thePic, file);
                uploadAvatar(file.getAbsolutePath());
            }

        } catch (Exception e) {
            // Any failure in these branches, such as a missing extras bundle or bitmap, ends in
            // this generic toast instead of a crash.
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Called after a successful upload, once the profile has been saved, with the new avatar URL.
     */
    public abstract void onAvatarChanged(String url);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the profile that uploadAvatar's success callback updates; this is null when no
        // logged-in profile is stored.
        userProfile = UserSession.readProfile();
    }

}
