/*
 * Keeps one shared sound player that loads short effects into a SoundPool by resource id and plays
 * them when sound is on, and plays one looping background track at a time through a MediaPlayer
 * when music is on. The pool can be released and then rebuilt by attach, which reloads every id
 * loaded so far; play and speech need the id to have been passed to loadSound first.
 */
package com.lorlemex.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class SoundManager {
    private static SoundManager instance = new SoundManager();

    private boolean isSoundOn;
    private boolean isMusicOn;

    MediaPlayer backgroundMediaPlayer;

    private int currentBackgroundRes = 0;

    /**
     * Maps each raw resource id to the sample id the current pool returned for it; attach reloads
     * from these keys.
     */
    private HashMap<Integer, Integer> sampleIds = new HashMap<>();

    private int[] backgroundMusicDescriptors = null;

    Random random = new Random();

    private SoundPool soundPool;

    private boolean released = false;

    public static SoundManager getInstance() {
        return instance;
    }

    {
        // Runs for the single eager instance, so a pool exists before the first load.
        soundPool = createSoundPool();
    }

    public void loadSound(Context ctx, int id) {
        // SoundPool loads asynchronously, so a play right after this may be silent.
        int result = soundPool.load(ctx, id, 0);
        Log.i("SoundManager", "loadSound: "+result);
        // A reload overwrites the old sample id with the one from the new pool.
        sampleIds.put(id, result);
    }

    /**
     * Until attach, later load or play calls go to a released pool.
     */
    public void release() {
        soundPool.release();
        released = true;
    }

    /**
     * Makes the sounds playable again after release: a new pool with every sound loaded so far.
     */
    public void attach(Activity activity) {
        // Only rebuilds after release, so calling attach again while the pool is live does
        // nothing.
        if (released) {
            soundPool = createSoundPool();
            released = false;
            // Iterates a copy of the keys because loadSound writes back into sampleIds inside the
            // loop.
            for (Integer id : new ArrayList<>(sampleIds.keySet())) {
                loadSound(activity, id);
            }
        }
    }

    public void setSoundOn(boolean soundOn){
        this.isSoundOn = soundOn;
    }

    public void setMusicOn(boolean musicOn){
        this.isMusicOn = musicOn;

        // Turning music off stops the current track; turning it on does not start one.
        if( isMusicOn == false )
            stopBackground();
    }

    public boolean isSoundOn(){
        return isSoundOn;
    }

    public boolean isMusicOn(){
        return isMusicOn;
    }

    public void play(int id)
    {
        Log.i("SoundManager", "sounds enabled: " + isSoundOn);
        if( isSoundOn == true ){
            // Full volume on both channels, priority 100, no loop, normal rate.
            soundPool.play(sampleIds.get(id), 1.0f, 1.0f, 100, 0 ,1.0f);
        }
    }

    public void speech(int descriptor){
        // Unlike play, this ignores the sound-on flag.
        soundPool.play(sampleIds.get(descriptor), 1.0f, 1.0f, 100, 0 ,1.0f);
    }

    private void playBackground(Context ctx, int resId){
        Log.i("SoundManager", "play Background " + resId);
        if( isMusicOn == true ) {
            // Stops the previous track first so only one player ever runs.
            stopBackground();

            backgroundMediaPlayer = MediaPlayer.create(ctx, resId);
            backgroundMediaPlayer.setVolume(0.3f, 0.3f);
            backgroundMediaPlayer.setLooping(true);
            backgroundMediaPlayer.start();
        }
    }

    public void stopBackground(){
        if( backgroundMediaPlayer != null ) {
            backgroundMediaPlayer.stop();
            backgroundMediaPlayer.release();
            // Cleared so stopBackground can be called again safely and playBackground starts
            // fresh.
            backgroundMediaPlayer = null;
        }
    }

    public void playRandomBackgroundSound(Context ctx){
        if( backgroundMusicDescriptors != null && backgroundMusicDescriptors.length != 0 ){
            // Uniform pick: with three tracks, nextInt(3) yields index 0, 1 or 2.
            currentBackgroundRes = backgroundMusicDescriptors[random.nextInt(backgroundMusicDescriptors.length)];
            playBackground(ctx, currentBackgroundRes);
        }
     }

    protected SoundPool createSoundPool() {
        // SoundPool.Builder only exists from Lollipop, so older devices use the deprecated
        // constructor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? createNewSoundPool() : createOldSoundPool();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected SoundPool createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        return new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
    }

    protected SoundPool createOldSoundPool(){
        // Up to 5 simultaneous streams on the music stream; the quality argument is 0.
        return new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    public void setBackgroundSounds(int[] musics) {
        // Keeps the caller's array itself, so later changes to it change which tracks can be
        // picked.
        this.backgroundMusicDescriptors = musics;
        Log.i("SoundManager", "background sounds are loaded");
    }
}
