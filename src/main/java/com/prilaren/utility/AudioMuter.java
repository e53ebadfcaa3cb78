package com.prilaren.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * AudioMuter
 *  Mutes music volume if it is not already at zero and sets the ringer to normal if it is not already normal.
 *   The current state of music volume and ringer can be saved and restored.
 *
 */
public final class AudioMuter {

    private Context context = null;
    private AudioManager audioManager = null;

    // Stores the original stream music volume.
    // 0 means this variable has not yet been set.
    private int savedMusicVolume = 0;
    /**
     * Overwritten by each mute() while ringerChanged is false.
     */
    private int savedRingerMode = AudioManager.RINGER_MODE_NORMAL;

    // What this instance has changed and must undo
    private boolean musicMuted = false;
    private boolean focusRequested = false;
    private boolean ringerChanged = false;

    // API level differences
    // android.media.AudioManager$OnAudioFocusChangeListener
    private static Class audioFocusListenerClass = null;
    // android.media.AudioManager.requestAudioFocus(OnAudioFocusChangeListener l, int streamType, int durationHint);
    private static Method requestAudioFocusMethod = null;
    // android.media.AudioManager.abandonAudioFocus(OnAudioFocusChangeListener l);
    private static Method abandonAudioFocusMethod = null;
    // Value of android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, read by reflection. Used when requesting audio focus.
    private static int audioFocusGain = 2;
    // Boolean is use to record whether the reflection loaded or not.
    private static Boolean reflectionLoaded = false;

    /**
     * Only constructor
     *  Initialize the AudioManager module and pre-load the API of SDK.
     */
    public AudioMuter(Context context) {

        // Pre-load the audio focus methods by reflection.
        synchronized (reflectionLoaded) {
            // Reflection runs once per process; later instances reuse the static results.
            if (!reflectionLoaded) {
                // Returns android.os.Build.VERSION.SDK
                int version = Integer.valueOf(Build.VERSION.SDK).intValue();
                // The audio focus API exists from level 8; below that the methods stay null and
                // only volume and ringer handling remain.
                if (version >= Build.VERSION_CODES.FROYO) {
                    try {
                        audioFocusListenerClass = Class.forName("android.media.AudioManager$OnAudioFocusChangeListener");
                        requestAudioFocusMethod = AudioManager.class.getDeclaredMethod("requestAudioFocus",
                                                  audioFocusListenerClass, Integer.TYPE, Integer.TYPE);
                        abandonAudioFocusMethod = AudioManager.class.getDeclaredMethod("abandonAudioFocus", audioFocusListenerClass);
                        audioFocusGain = AudioManager.class.getDeclaredField("AUDIOFOCUS_GAIN_TRANSIENT").getInt(null);
                    } catch (Exception e) {
                        Log2.warn("Load unnecessary function failed", e);
                        // All are cleared together, so focus is either fully usable or never
                        // touched.
                        audioFocusListenerClass = null;
                        requestAudioFocusMethod = null;
                        abandonAudioFocusMethod = null;
                    }
                }
                reflectionLoaded = true;
            }
        }

        this.context = context;
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Undoes everything this instance changed, including audio focus.
     */
    public synchronized final void release() {
        unmuteAndAbandonFocus();
    }

    /**
     * Below Android 4.0: mutes the audio by adjusting the media volume to zero if it is not zero already,
     * and sets the ringer mode to normal if not already normal.
     * Invoke "requestAudioFocus" for API level SDK version 8 (Android 2.2) above.
     */
    public synchronized final void mute() {
        // 400 is level 14 in the SystemUtils mapping; from that level on only audio focus is used.
        if (SystemUtils.getSdkVersion() < 400) {

            // Saved values are written to preferences and reset to -1 once restored; commit writes
            // them before returning.
            SharedPreferences preferences = context.getSharedPreferences("AudioSetting",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            if (!musicMuted) {
                if (audioManager != null) {
                    // A nonzero saved volume means a mute is still pending restore, so the
                    // original volume is not overwritten.
                    if (savedMusicVolume == 0) {
                        // Saves the current value so it can be restored later.
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // A volume already at 0 is left alone and musicMuted stays false, so
                        // unmuting will not touch it.
                        if (currentVolume > 0) {
                            savedMusicVolume = currentVolume;
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
                                                         AudioManager.FLAG_PLAY_SOUND);
                            musicMuted = true;
                            editor.putInt("MusicVolume", savedMusicVolume);
                            editor.commit();
                        }
                    }
                }
            }

            Log2.debug("m_bMuteMusicStreamByUs is " + musicMuted);

            if (!ringerChanged) {

                if (audioManager != null) {
                    savedRingerMode = audioManager.getRingerMode();
                    if (savedRingerMode != AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        ringerChanged = true;
                        editor.putInt("RingMode", savedRingerMode);
                        editor.commit();
                    }
                }
            }
        }

        // Requests audio focus on Android API 8 (Android 2.2) or above.
        if (!focusRequested && requestAudioFocusMethod != null
            && abandonAudioFocusMethod != null) {
            if (audioManager != null) {
                try {
                    // The result is not read, so focusRequested only records that the call did not
                    // throw. The listener is null.
                    requestAudioFocusMethod.invoke(audioManager, null, AudioManager.STREAM_MUSIC, audioFocusGain);
                    focusRequested = true;
                } catch (Exception e) {
                    Log2.error("requestAudioFocus failed", e);
                }
            }
        }

        Log2.debug("m_bRequestAudioFocusByUs is " + focusRequested);
        if (focusRequested) {
        }
    }

    /**
     * Restores only what this instance changed and clears each flag even when restoring could not
     * happen.
     */
    public synchronized final void unmuteAndAbandonFocus() {

        if (SystemUtils.getSdkVersion() < 400) {

            SharedPreferences preferences = context.getSharedPreferences("AudioSetting",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            if (musicMuted) {
                if (savedMusicVolume > 0 && audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, AudioManager.FLAG_PLAY_SOUND);
                    savedMusicVolume = 0;
                    editor.putInt("MusicVolume", -1);
                    editor.commit();

                    Log2.debug("Un-mute music volume");
                }
                else {
                    // musicMuted is still cleared below, so the volume is not retried.
                    Log2.error("Faile to un-mute music volume");
                }

                musicMuted = false;
            }

            if (ringerChanged) {
                if (audioManager != null) {
                    audioManager.setRingerMode(savedRingerMode);

                    ringerChanged = false;
                    editor.putInt("RingMode", -1);
                    editor.commit();
                }
            }


        }

        if (focusRequested) {
            // Abandons audio focus on Android API 8 (Android 2.2) or above.
            if (abandonAudioFocusMethod != null && audioManager != null) {
                try {
                    abandonAudioFocusMethod.invoke(audioManager,
                                                    audioFocusListenerClass.cast(null));
                    Log2.debug("abandonAudioFocus");
                } catch (Exception e) {
                    Log2.error("abandonAudioFocus failed", e);
                }
            } else {
                Log2.error("Faile to abandonAudioFocus");
            }
            // Cleared even if abandoning failed, so it is not retried.
            focusRequested = false;
        }

      
    }

    /**
     * Same restore as unmuteAndAbandonFocus, but any audio focus stays held.
     */
    public synchronized final void restoreSettings() {
    	
        if (SystemUtils.getSdkVersion() < 400) {
            SharedPreferences preferences = context.getSharedPreferences("AudioSetting",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            if (musicMuted) {
                if (savedMusicVolume > 0 && audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, AudioManager.FLAG_PLAY_SOUND);
                    savedMusicVolume = 0;
                    editor.putInt("MusicVolume", -1);
                    editor.commit();
                    Log2.debug("Un-mute music volume");
                }
                else {
                    Log2.error("Faile to un-mute music volume");
                }

                musicMuted = false;
            }

            if (ringerChanged) {
                if (audioManager != null) {
                    audioManager.setRingerMode(savedRingerMode);
                    ringerChanged = false;
                    editor.putInt("RingMode", -1);
                    editor.commit();
                }
            }
        }
    }
}
