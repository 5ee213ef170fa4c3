/*
 * Lets the user set an avatar from the gallery (optionally cropped) or the camera, uploads it, and
 * then goes to StartActivity; a skip button goes there without uploading. The gallery and camera
 * buttons launch pickers whose results come back to onActivityResult, keyed by request code. Each
 * result branch turns its image into a file path and passes it to makeAvatarUploadCall. The
 * profile loaded in onCreate is shared by onResume, the skip handler and the upload callback,
 * which re-authenticate with its token.
 */
package com.lorlemex.loto.ui.screen.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.loto.R;
import com.lorlemex.loto.net.http.AvatarUploader;
import com.lorlemex.loto.ui.ProActivity;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.net.http.HttpBaseCommand;
import com.lorlemex.util.Analytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.http.ApiCaller;

import java.io.File;
import java.util.Locale;

public class AvatarSettingScreen extends ProActivity {

	UserProfile userProfile;
	ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatarsetting);
		// Read once here; later changes to the stored profile are not seen until the activity is
		// recreated.
		userProfile = BeanStoreManager.getUserProfile();
		findViewById(R.id.avatarSettingScreen_openGallery_Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openGalleryIntent();
			}
		});
		findViewById(R.id.settingsscreen_changeavatar_camera_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCameraIntent();
			}
		});
		findViewById(R.id.skip_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stored language choice is kept; only when none is stored is the device default
				// saved before re-authenticating.
				if (BeanStoreManager.getLanguage() == null) {
					BeanStoreManager.setLanguage(Locale.getDefault().getLanguage());
				}
				// onAuthorized below also switches to StartActivity when authorization reports
				// back.
				connector.auth(userProfile.token);
				Analytics.sendGAEvent("global", "skip");
				switchScreen(StartActivity.class);
			}
		});
		imageView = (ImageView) findViewById(R.id.settingsscreen_avatar_imageview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.textView2)).setText(userProfile.name);
		ImageLoader.getInstance().displayImage(userProfile.avatar, imageView);
		Log.i(LOG, "onResume");
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			Log.i(LOG, "onactivityresult:" + requestCode + " " + resultCode + " data=" + (data != null ? data.getExtras() : null));
			switch (requestCode) {
				// gallery
				case REQUESTCODE_GALLERY:
					// A cancelled pick or a result without data is ignored, leaving the screen
					// unchanged.
					if (resultCode == RESULT_OK && data != null) {
						handlePhotoFromGallery(data.getData());
					}
					break;
				// camera
				case REQUESTCODE_CAMERA:
					if (resultCode == RESULT_OK && data != null) {
						// The camera result carries a Bitmap under the "data" extra; it is turned
						// into a content Uri and then into a file path, because the uploader takes
						// a path.
						Bitmap bitmap = (Bitmap) data.getExtras().get("data");
						Log.i(LOG, "data==null " + (bitmap == null));
						Uri tempUri = getImageUri(getApplicationContext(), bitmap);
						makeAvatarUploadCall(getRealPathFromURI(tempUri));
					}
					break;

				// crop
				case REQUESTCODE_CROP:
					if (resultCode == RESULT_OK && data != null) {
						Bundle extras = data.getExtras();
						Log.i(LOG, "REQUESTCODE_CROP:" + extras.toString());
						// The cropped Bitmap is written to a new avatar file, and that file's
						// absolute path is uploaded.
						File file = saveToFile((Bitmap) extras.getParcelable("data"), createAvatarFile());
						makeAvatarUploadCall(file.getAbsolutePath());
					}
					break;
			}
		} catch (Exception e) {
			// Any exception in these branches, such as missing extras or a failed file write,
			// becomes a generic toast instead of a crash.
			Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	protected void handlePhotoFromGallery(final Uri selectedImage) {
		// Resolves the gallery content Uri to a file path through the DATA column, reading only
		// the first row of the query.
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		final String imgPath = cursor.getString(columnIndex);
		cursor.close();
		// "No" uploads the uncropped file; "Yes" opens the crop activity, whose result returns as
		// REQUESTCODE_CROP.
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogStyle))
				.setTitle(R.string.crop_image_question)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						makeAvatarUploadCall(imgPath);
					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openCropIntent(selectedImage);
					}
				}).setIcon(android.R.drawable.ic_dialog_info).show();
	}

	public void makeAvatarUploadCall(String absPathToImage) {
		// The progress popup stays open until one of the two callbacks closes it.
		showRotatingPopup(R.string.avatar_change_in_progress);
		new AvatarUploader(absPathToImage, new ApiCaller.ParseCallback<String, String>() {
			@Override
			public void handleResult(final String output) {
				closePopup();
				showToast(R.string.avatar_updated);
				// The returned string is passed to the image loader as the new avatar source.
				ImageLoader.getInstance().displayImage(output, imageView);
				connector.auth(userProfile.token);
				// The switch to StartActivity happens 1000 ms after success, so the toast and new
				// avatar stay on screen for that second.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						switchScreen(StartActivity.class);
					}
				}, 1000);
			}

			@Override
			public void handleSource(String code) {
				// On failure the user stays on this screen and can pick an image again.
				showToast(R.string.error_during_avatar_update);
				closePopup();
			}
		});
	}

	@Override
	protected void onAuthorized(UserProfile profile) {
		switchScreen(StartActivity.class);
	}

	@Override
	public void onBackPressed() {
		// Back always leads to StartActivity rather than the previous screen.
		switchScreen(StartActivity.class);
	}
}
