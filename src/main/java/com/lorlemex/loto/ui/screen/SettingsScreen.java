/*
 * Shows the signed-in user's profile settings: name, avatar from the gallery or the camera,
 * interface language, push notifications, a version line and a feedback email. onCreate loads the
 * stored UserProfile and picks a layout. prepareView wires every control, and setLocale inflates
 * the layout again and calls prepareView again, so listeners belong there rather than in onCreate.
 * Avatar picks return through onActivityResult, which resolves a file path into imgPath and hands
 * it to makeHTTPCall for upload. The screen listens on the EventBus only between onResume and
 * onPause.
 */
package com.lorlemex.loto.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlemex.lemon.android.ToggleButton;
import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.events.ProfileChange;
import com.lorlemex.loto.net.http.AvatarUploader;
import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.loto.ui.ProActivity;
import com.lorlemex.loto.ui.dialog.ModalDialogManager;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.http.ApiCaller;
import com.lorlemex.util.Analytics;
import com.lorlemex.util.EmailUtil;
import com.lorlemex.util.Version;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;

public class SettingsScreen extends ProActivity {

    /**
     * Log tag taken from the runtime simple class name.
     */
    private String LOG = getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userProfile = BeanStoreManager.getUserProfile();

        // For two fixed profile ids the layout with a server spinner is used; all other profiles
        // get the plain layout.
        if (userProfile.id==7418 || userProfile.id==8448) {
            setContentView(R.layout.activity_settingsscreen_dev);

            final Spinner spinner=(Spinner) findViewById(R.id.spinner);

            List<String> lista = Arrays.asList("ws://server2.example:8000/", "ws://192.168.56.1:3000/",
                    "ws://192.168.1.159:3000/","ws://203.0.113.23:8005/",
            "ws://203.0.113.23:8008/","ws://server3.example:8000/","ws://m1.example:8000/",
            "ws://gs1.example:8000","ws://myapp.example:8000/",
                            "ws://testing.example:8000/","ws://staging.example:8000/",
                            "ws://cloud1.example/","ws://cloud2.example/");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.speed_spinner_item, lista);
            spinner.setAdapter(adapter);
            // Preselects the entry whose text equals ServerChooseUtil's current WebSocket URI.
            spinner.setSelection(adapter.getPosition(ServerChooseUtil.getCurrentWsUri()));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected entry's text is used as the URL for the Protocol's
                    // manualReconnect.
                    String url = (String) parent.getAdapter().getItem(position);

                    ApplicationWrapper.getInstance().getProtocol().manualReconnect(url);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            setContentView(R.layout.activity_settingsscreen);
        }

        // Parallel arrays: index i of the display names shown by showModal maps to localeCodes[i].
        locales=getResources().getStringArray(R.array.locales);
        localeCodes=getResources().getStringArray(R.array.locale_codes);

        prepareView();
    }


    private void sendReport() {
        Analytics.sendGAEvent("global", "feedback");
        // The version string is followed by maker, model and API level joined by "/". If reading
        // the Build fields throws, only the version is kept.
        String devInfo = Version.get();
        try {
            devInfo += "/" + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.SDK_INT;
        } catch (Exception e) {
        }
        // The mail subject joins the package name, the report subject, the device info and the
        // stored profile id with "/".
        EmailUtil.sendEmail(this, getPackageName() + "/" + getString(R.string.report_problem_subj) + "/" + devInfo + "/" + BeanStoreManager.getUserProfile().id, R.string.reports_email);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Its onEventMainThread handlers take the Protocol's events while it is in front, and the
        // Protocol it talks to runs from here on.
        EventBus.getDefault().register(this);
        ApplicationWrapper.getInstance().getProtocol();
        findViewById(R.id.mainLL).requestFocus();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }


    private void showModal() {

        // The dialog lists the display names, and tapping item i hides it and applies
        // localeCodes[i].
        ModalDialogManager.createModalDialog(this, locales, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ModalDialogManager.hideModalDialog();
                setLocale(localeCodes[i]);
            }
        }).show();
    }

    private String[] locales;
    private String[] localeCodes;

    /**
     * Builds a locale with lang as the language and upper-cased lang as the country, so "ru"
     * becomes ru_RU. It sets that locale as the JVM default and on both the activity and
     * base-context resources, then stores lang. The screen is inflated again from the plain layout
     * and rewired through prepareView, so the server spinner is not shown after a change of
     * language.
     */
    public void setLocale(String lang) {

        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = new Locale(lang, lang.toUpperCase());

        Locale.setDefault(config.locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        Log.w(LOG, getResources().getConfiguration().locale.toString());

        BeanStoreManager.setLanguage(lang);
        setContentView(R.layout.activity_settingsscreen);
        prepareView();
    }


    /**
     * Fills the name field and avatar from the userProfile field and attaches every listener. It
     * runs after each setContentView, because inflating again replaces all the views.
     */
    private void prepareView() {
        final EditText userNameField = (EditText) findViewById(R.id.settingsscreen_username_edittext);
        userNameField.setText(userProfile.name);
        ImageLoader.getInstance().displayImage(userProfile.avatar, (ImageView) findViewById(R.id.settingsscreen_avatar_imageview));

        findViewById(R.id.settingsscreen_lang_dialob_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showModal();
            }
        });

        findViewById(R.id.settingsscreen_renameuser_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty name updates the in-memory profile and posts ProfileChange; an empty
                // one only shows a toast. A name of only spaces such as " " has length 1 and is
                // accepted.
                String userName=userNameField.getText().toString();
                if (userName.length()>0) {
                    userProfile.name = userName;
                    EventBus.getDefault().post(new ProfileChange(userProfile.name));
                } else {
                    showToast(getString(R.string.name_cannot_be_null));
                }
            }
        });

        findViewById(R.id.settingsscreen_changeavatar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Gallery picks return to onActivityResult under request code 1, and camera shots
                // under code 2.
                startActivityForResult(i, 1);
            }
        });

        findViewById(R.id.settingsscreen_changeavatar_camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(i, 2);
            }
        });

        //control events
        CompoundButton checkBox = (CompoundButton) findViewById(R.id.pushNotificationsEnabledCheckBox);
        // The stored flag means "disabled", so the checkbox shows its inverse and each change
        // writes the inverse back.
        checkBox.setChecked(!BeanStoreManager.arePushNotificationsDisabled());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                BeanStoreManager.setPushNotificationsDisabled(!b);
            }
        });


        ((TextView)findViewById(R.id.versionTextView)).setText(getString(R.string.version)+" "+ Version.get());

        findViewById(R.id.settingsScreen_reportBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReport();
            }
        });
    }


    /**
     * Loaded in onCreate, and read by prepareView, the rename handler and the report subject.
     */
    UserProfile userProfile;

    /**
     * imgPath is the file path of the chosen avatar; it is set in onActivityResult and read by
     * makeHTTPCall. fileName is the last path segment, so "/sdcard/DCIM/a.jpg" gives "a.jpg", and
     * it is set only for gallery picks.
     */
    String imgPath, fileName;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The whole body is wrapped in a try, so any failure while resolving or showing the image
        // ends in the generic retry toast.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Log.i(LOG,"onactivityresult:"+requestCode+" "+resultCode);

            switch (requestCode) {
                // picked from gallery
                case 1:
                    if (resultCode == RESULT_OK && data != null) {

                        Uri selectedImage = data.getData();
                        // Asks the provider for the DATA column of the picked content URI and
                        // reads the file path from its first row.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);// Отправляет запрос provider'у. Первый параметр — путь к content provider'у.
                                                                                                                    // Второй параметр — колонки, которые надо вернуть. Если null — вернуть все.
                                                                                                                    // Третий параметр — фильтр. Если null, вернуть все.

                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        imgPath = cursor.getString(columnIndex);
                        cursor.close();

                        ImageView imgView = (ImageView) findViewById(R.id.settingsscreen_avatar_imageview);
                        imgView.setImageBitmap(BitmapFactory.decodeFile(imgPath));

                        String[] fileNameSegments = imgPath.split("/");
                        // Splits on "/" and keeps the last element as the bare file name.
                        fileName = fileNameSegments[fileNameSegments.length - 1];
                        makeHTTPCall();
                    }
                    break;

                // taken with camera
                case 2:
                    if (resultCode == RESULT_OK && data != null) {
                        Bitmap bmp;
                        data.getExtras();

                        ImageView imgView = (ImageView) findViewById(R.id.settingsscreen_avatar_imageview);
                        // The camera intent returns its bitmap in the "data" extra. It is shown,
                        // saved to the media store through getImageUri, resolved back to a file
                        // path and then uploaded.
                        bmp = (Bitmap) data.getExtras().get("data");
                        imgView.setImageBitmap(bmp);

                        Log.i(LOG,"data==null "+(bmp==null));

                        Uri tempUri = getImageUri(getApplicationContext(), bmp);
                        // CALL THIS METHOD TO GET THE ACTUAL PATH
                        imgPath = getRealPathFromURI(tempUri);

                        makeHTTPCall();
                    }
            }
        } catch (Exception e) {
            showToast(R.string.an_error_occured_try_again);
            e.printStackTrace();
        }
    }


    /**
     * MediaStore.insertImage stores the bitmap under the title "Title" and returns a content URI
     * string, which is parsed here.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column, the file path, from the first row that the provider returns for the
     * URI.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    /**
     * Shows a progress toast, then builds an AvatarUploader for imgPath. handleResult reports
     * success, and handleSource reports an error toast.
     */
    public void makeHTTPCall() {
        showToast(R.string.avatar_change_in_progress);

            new AvatarUploader(imgPath, new ApiCaller.ParseCallback<String, String>() {
                @Override
                public void handleResult(String output) {
                    showToast(R.string.avatar_updated);
                }

                @Override
                public void handleSource(String resCode) {
                    showToast(R.string.error_during_avatar_update);
                }
            });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the avatar view's background to the transparent colour once the screen is
        // destroyed.
        findViewById(R.id.settingsscreen_avatar_imageview).setBackgroundResource(R.color.transparent);
    }

    /**
     * Delivered on the main thread while the screen is registered, and it only shows the "username
     * updated" toast.
     */
    public void onEventMainThread(UserProfile profile) {
        showToast(R.string.username_updated);
    }

    @Override
    public void onBackPressed() {
        // Back always switches to StartActivity instead of the default finish.
        switchScreen(StartActivity.class);
    }
}
