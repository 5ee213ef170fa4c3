/*
 * Sets up the app's process-wide services once in onCreate: crash reporting, ads, analytics,
 * settings, storage, server choice, sounds, the image loader and the notification channel. It also
 * keeps static state that screens read directly, such as screen size, user lists and the chosen
 * background. getInstance exposes the object once onCreate has assigned it. getProtocol creates
 * the single Protocol on first use, and onTerminate unregisters and stops it. Messages reach the
 * user as toasts posted to the main looper, as dialogs through LotoGameConnector, or as
 * notifications on the channel made in onCreate.
 */
package com.lorlemex.loto.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import app.user.UserSession;

import com.lorlemex.loto.BuildConfig;
import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.lorlemex.loto.util.beans.internal.PickProfile;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import com.lorlemex.loto.util.HowTosUtility;

import com.lorlemex.loto.util.ads.AdManager;

import java.util.ArrayList;

import com.google.android.gms.ads.MobileAds;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.annotation.AcraToast;
import org.acra.sender.HttpSender;

import com.lorlemex.ui.SoundManager;
import com.lorlemex.util.Analytics;

import settings.DeviceSettings;

import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.net.websocket.Protocol;
import com.lorlemex.ui.UIToastCallback;
import com.lorlemex.util.beans.BaseGameBean;
import com.lorlemex.util.storage.BaseBeanStorage;

import app.ui.ToastWrapper;

import de.greenrobot.event.EventBus;

/**
 * ACRA sends crash reports by HTTP POST to the configured endpoint and shows the acra_toast string
 * to the user.
 */
@AcraCore(buildConfigClass = BuildConfig.class)
@AcraHttpSender(httpMethod = HttpSender.Method.POST, uri = "http://crash-reports.example/crash/android")
@AcraToast(resText = R.string.acra_toast)
public class ApplicationWrapper extends Application {

    private static String logTag = "ApplicationWrapper";

    /**
     * Null until onCreate reaches the assignment below ACRA.init, so getInstance called earlier
     * returns null.
     */
    private static ApplicationWrapper instance;

    /** The oldest screens' connection, Protocol over WebsocketEventRouter; see getProtocol. */
    private Protocol protocol;

    /** Toasts the messages of ServerChooseUtil and Protocol. */
    private final UIToastCallback toastCallback = new UIToastCallback() {
        @Override
        public boolean handleMessage(int msgId) {
            showMessage(msgId);
            return true;
        }
    };

    public static ArrayList<BaseUserProfile> userProfiles = new ArrayList<BaseUserProfile>();
    /** Friends offered in the older lobby's invite dialog, with whether each is in the room. */
    public static ArrayList<PickProfile> usersForPickForGame = new ArrayList<PickProfile>();
    /** Users seen in the shared chat, offered for invites from the players list; null before. */
    public static ArrayList<BaseUserProfile> usersFromChat;
    private static ArrayList<String> locales = new ArrayList<String>();

    public static boolean disableGameOnClient = false;

    /**
     * Volatile so that the value written in onCreate is visible to reads on other threads.
     */
    public static volatile Context appContext;

    public static int screenHeight;
    public static int screenWidth;
    /**
     * A literal equal to BuildConfig.VERSION_CODE, not read from it.
     */
    public static int versionCode = 173;

    public  static BitmapDrawable backgroundDrawable = null;
    
    /**
     * Uses the channel id that onCreate registers on API 26 and above. The light blinks green 600
     * ms on and 800 ms off. The vibration waits 0 ms, buzzes 200, pauses 50 and buzzes 250 ms. A
     * tap opens contentIntent and dismisses the notification.
     */
    private NotificationCompat.Builder buildNotification(String title, String text, PendingIntent contentIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
        return builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setLights(0xff00ff00, 600, 800)
                .setVibrate(new long[]{0, 200, 50, 250})
                .setContentIntent(contentIntent)
                .setTicker(text);
    }

    public static ApplicationWrapper getInstance() {
        return instance;
    }

    /**
     * The one Protocol of the application: made when the first of the oldest screens asks for it,
     * registered on EventBus (its onEvent handlers take those screens' commands) and started.
     */
    public synchronized Protocol getProtocol() {
        // synchronized makes concurrent first calls build, register and start only one Protocol.
        if (protocol == null) {
            protocol = new Protocol(toastCallback);
            EventBus.getDefault().register(protocol);
            protocol.startListening();
        }
        return protocol;
    }

    /** Toasts a message on the main thread; callers may be on a socket thread. */
    public void showMessage(final int msgId) {
        // A fresh Handler on the main looper per call lets this be called from any thread; the
        // toast shows on a later pass of the main loop.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastWrapper.makeTextResource(ApplicationWrapper.this, msgId).show();
            }
        });
    }

    public void showMessage(final String text) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastWrapper.makeText(ApplicationWrapper.this, text).show();
            }
        });
    }

    /** Hands the message to the older screen in front, which shows it in a dialog. */
    public void showDialog(int msgId) {
        LotoGameConnector.getDefault().handleObjectCommand("infoDialog", msgId);
    }

    public void sendNotificationFromResources(int titleId, int textId, PendingIntent contentIntent) {
        String title = getString(titleId);
        String text = getString(textId);
        sendNotification(title, text, contentIntent);
    }

    public void sendNotification(String title, String text, PendingIntent contentIntent) {

        Log.i(logTag, "sendNotification " + title + " " + text);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses the same id 181818, so a new one replaces the previous one if it
        // is still shown.
        notificationManager.notify(181818, buildNotification(title, text, contentIntent).build());
    }

    @Override
    public void onCreate() {
        // Read before super.onCreate; if that throws or gives null, the check after super.onCreate
        // tries again.
        try {
            appContext = getApplicationContext();
        } catch (Throwable ignored) {
        }
        super.onCreate();
        locales.add("ru");
        locales.add("en");
        Log.w(logTag, "onCreate");
        if (appContext == null) {
            appContext = this.getApplicationContext();
        }
        // ACRA is set up before the remaining services, so exceptions thrown while they initialise
        // are reported.
        ACRA.init(this);
        instance = this;

        //App init
        AdManager.getInstance().init(this);
        Analytics.init(this, R.xml.global_tracker);
        // DeviceSettings must be initialised before HowTosUtility, which receives its instance.
        DeviceSettings.init(this);
        // BaseBeanStorage goes first because its getPmanager result is handed to ServerChooseUtil
        // on the next call.
        BaseBeanStorage.init(this);
        // The oldest screens' server choice, read from the stored server lists.
        ServerChooseUtil.init(BaseBeanStorage.getPmanager(), toastCallback, new BaseGameBean());
        HowTosUtility.init(DeviceSettings.getInstance());
        SoundManager soundPlayer = SoundManager.getInstance();
        // Sound is on unless the session marks it muted, and music follows the session's music
        // flag.
        soundPlayer.setSoundOn(!UserSession.isSoundMuted());
        soundPlayer.setMusicOn(UserSession.isMusicOn());
        soundPlayer.loadSound(this, R.raw.barrel);
        soundPlayer.loadSound(this, R.raw.button_small_2);

        soundPlayer.loadSound(this, R.raw.sound_barrel);
        soundPlayer.loadSound(this, R.raw.sound_button);
        soundPlayer.loadSound(this, R.raw.sound_check);
        soundPlayer.loadSound(this, R.raw.sound_got_it);
        soundPlayer.loadSound(this, R.raw.sound_notification);

        SoundManager.getInstance().setBackgroundSounds(new int[]{R.raw.gamemusic, R.raw.japanfallmusic, R.raw.vdaymusic,
                R.raw.timekingdommus, R.raw.winter, R.raw.mainmusic});

        //ImageLoader
        final int memClass = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // getMemoryClass is in megabytes, so the cache gets an eighth of the app's heap limit in
        // bytes, e.g. a memory class of 192 gives 1024 * 1024 * 192 / 8 = 25,165,824 bytes, or 24
        // MB.
        final int memoryCacheSize= 1024 * 1024 * memClass / 8;

        final ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        // Loader threads run at priority 3, below the normal 5.
        builder.threadPriority(3);
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.diskCacheSize(20 * 1024 * 1024);
        // LIFO starts the most recently requested image first.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.memoryCache(new UsingFreqLimitedMemoryCache(memoryCacheSize));
        // Defaults for every display call that passes no options: a placeholder while loading,
        // RGB_565 at 2 bytes per pixel, integer subsampling, memory and disk caching, and corners
        // rounded with a 20-pixel radius.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_not_loaded)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
        builder.defaultDisplayImageOptions(defaultOptions);
        // Keeps one decoded size per image in the memory cache; caching a new size removes the
        // earlier one.
        builder.denyCacheImageMultipleSizesInMemory();

        ImageLoader.getInstance().init(builder.build());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Taken once at startup, in pixels; nothing here updates them on rotation.
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        // The background chosen in settings, shown by the current screens while it is set.
        String background = UserSession.readString("common:bg");
        // When no background is stored, nothing is decoded and backgroundDrawable stays null.
        if (background != null) {
            backgroundDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(background));
        }

        // The VK SDK is initialised only while no profile is saved in the session.
        if (UserSession.readProfile() == null) {
            com.vk.sdk.VKSdk.initialize(this);
        }

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        com.google.firebase.FirebaseApp.initializeApp(this);

        // NotificationChannel exists from API 26. Creating a channel whose id already exists does
        // not make a duplicate, so this runs at every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.notification_channel_id);
            String channelName = getString(R.string.app_name);

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }



    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Undoes getProtocol's register and start, and only when a Protocol was made.
        if (protocol != null) {
            EventBus.getDefault().unregister(protocol);
            protocol.stopListening();
        }
    }
}
