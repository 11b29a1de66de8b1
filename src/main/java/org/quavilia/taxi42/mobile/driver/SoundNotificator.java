/*
 * Plays queued sound cues, with optional vibration, for driver events. Each play method appends
 * sound keys to a shared queue; if nothing was playing, one MediaPlayer starts on the head, and
 * its completion listener releases it, drops the head and starts the next, so cues play one after
 * another instead of overlapping. Volume and the vibration switch come from SettingsManager, and
 * the listener set by setSoundCompleteListener is told when the queue runs dry or playback fails.
 */
package org.quavilia.taxi42.mobile.driver;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoundNotificator {
    private static final String SOUND_ALERT = "ALERT";
    private static final String SOUND_ORDER = "ORDER";
    private static final String SOUND_ORDER_RESERVED = "ORDER_RESERVED";
    private static final String SOUND_DC = "DC";
    private static final String SOUND_DC_FOR = "DC_FOR";
    private static final String SOUND_ERROR = "ERROR";
    private static final String SOUND_STARTUP = "STARTUP";
    private static final String SOUND_SHUTDOWN = "SHUTDOWN";
    private static final String SOUND_PAGER = "PAGER";
    private static final String SOUND_HURRIED = "HURRIED";
    private static final String SOUND_MISCALL = "MISCALL";
    private static final String SOUND_SOS = "SOS";
    private static final String SOUND_PUSH = "PUSH";

    private static final String SOUND_WINNER = "WINNER";
    private static final String SOUND_PRIZE = "PRIZE";
    /**
     * Insertion-ordered map from sound key to raw resource; keys missing here are silently skipped
     * by playSounds.
     */
    private static final Map<String, Integer> SOUND_MAPPINGS = new LinkedHashMap<>();
    static {
        SOUND_MAPPINGS.put(SOUND_ORDER, R.raw.your_order);
        SOUND_MAPPINGS.put(SOUND_ORDER_RESERVED, R.raw.your_order_reserved);
        SOUND_MAPPINGS.put(SOUND_ALERT, R.raw.alert);
        SOUND_MAPPINGS.put(SOUND_PRIZE, R.raw.prize);
        SOUND_MAPPINGS.put(SOUND_WINNER, R.raw.winner);
        SOUND_MAPPINGS.put(SOUND_SOS, R.raw.sos);
        SOUND_MAPPINGS.put(SOUND_DC, R.raw.dc);
        SOUND_MAPPINGS.put(SOUND_DC_FOR, R.raw.dc_for);
        SOUND_MAPPINGS.put(SOUND_MISCALL, R.raw.nedozvon);
        SOUND_MAPPINGS.put(SOUND_STARTUP, R.raw.startup);
        SOUND_MAPPINGS.put(SOUND_SHUTDOWN, R.raw.shutdown);
        SOUND_MAPPINGS.put(SOUND_PAGER, R.raw.pager);
        SOUND_MAPPINGS.put(SOUND_HURRIED, R.raw.potoropili);
        SOUND_MAPPINGS.put(SOUND_PUSH, R.raw.push);
        SOUND_MAPPINGS.put(SOUND_ERROR, R.raw.noconn);
    }

    private SettingsManager settingsManager;
    private MediaPlayer mediaPlayer;
    private Context context;
    private OnSoundCompleteListener soundCompleteListener;
    /**
     * Pending queue; index 0 is the sound playing now and stays in the list until its completion
     * callback removes it.
     */
    private List<String> sounds = new ArrayList<>();

    void playPushNotification() {
        playSounds(SOUND_PUSH);
        vibrate(1000L);
    }
    void playSosNotification() {
        playSounds(SOUND_SOS);
        vibrate(new long[]{0, 200, 200, 200, 200, 200, 500, 500, 200, 500, 200, 500, 500, 200, 200, 200, 200, 200, 1000});
    }



    void playCommonAlertNotification() {
        playSounds(SOUND_ALERT);
        vibrate(2000L);
    }

    void playTextChangedNotification() {
        playSounds(SOUND_PAGER);
        vibrate(1000L);
    }

    void playClientNotAvailableNotification() {
        playSounds(SOUND_MISCALL);
        vibrate(2000L);
    }

    void playClientHurriedNotification() {
        playSounds(SOUND_HURRIED);
        vibrate(2000L);
    }

    public void  setSoundCompleteListener(OnSoundCompleteListener soundCompleteListener) {
        this.soundCompleteListener = soundCompleteListener;
    }

    SoundNotificator(Context context, SettingsManager settingsManager) {
        this.context = context;
        this.settingsManager = settingsManager;
    }

    private void playSounds(String... soundsIdsToPlay) {
        if (soundsIdsToPlay==null||soundsIdsToPlay.length==0)
            return;
        // Must be read before appending: a non-empty queue means a player is already running and
        // will pick up the new keys. Example: during [ALERT, ORDER] a push call makes it [ALERT,
        // ORDER, PUSH] and returns below without starting a second player.
        boolean needPlay=sounds.isEmpty();
        for (String s: soundsIdsToPlay) {
            if (SOUND_MAPPINGS.containsKey(s))
               sounds.add(s);
        }
        if (sounds==null ||sounds.isEmpty()||!needPlay)
            return;

        // Settings are read once, so every sound chained from this start uses the volume in effect
        // now.
        Settings settings = settingsManager.getSettings();
        MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log42.e(String.format("Ошибка воспроизведения звука. What: %d, extra: %d",what,extra));
                // An error drops all queued sounds, releases the player and notifies the listener
                // once, then clears it so it is not called again.
                sounds.clear();
                mediaPlayer.reset();
                mediaPlayer.release();
                if (soundCompleteListener != null){
                    soundCompleteListener.soundPlayed();
                    soundCompleteListener = null;
                }
                mediaPlayer = null;
                return true;
            }
        };
        MediaPlayer.OnCompletionListener mediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Removes the sound that just finished; the head is removed only here, not when it
                // starts.
                if (!sounds.isEmpty()) {
                    sounds.remove(0);
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                if (sounds.isEmpty()) {
                    if (soundCompleteListener != null)
                        soundCompleteListener.soundPlayed();
                    mediaPlayer = null;
                }else {
                    // Chains the next sound with this same listener, so the queue drains without
                    // further playSounds calls.
                    mediaPlayer = MediaPlayer.create(context, SOUND_MAPPINGS.get(sounds.get(0)));
                    mediaPlayer.setVolume(settings.getSoundVolume(), settings.getSoundVolume());
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnErrorListener(errorListener);
                    mediaPlayer.start();
                }
            }
        };

        mediaPlayer =MediaPlayer.create(context, SOUND_MAPPINGS.get(sounds.get(0)));
        mediaPlayer.setVolume(settings.getSoundVolume(),settings.getSoundVolume());
        mediaPlayer.setOnCompletionListener(mediaPlayerCompletionListener);

        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.start();
    }

    public void playNewOrderNotification(boolean isReserved) {
        // Queues two sounds: the alert first, then the order or reserved-order announcement.
        playSounds(SOUND_ALERT,isReserved? SOUND_ORDER_RESERVED:SOUND_ORDER);
        // Vibration starts at once, independent of the queue, so it may run while an earlier sound
        // is still playing.
        vibrate(2000L);
    }

    public void playStartupNotification() {
        playSounds(SOUND_STARTUP);
    }

    public void playShutdownNotification() {
        playSounds(SOUND_SHUTDOWN);
    }

    public  void  playDcNotification(){
        vibrate(200L);
        playSounds(SOUND_DC);
    }
    public  void  playDcForNotification(){
        vibrate(200L);
        playSounds(SOUND_DC_FOR);
    }
    public void playErrorNotification() {
        playSounds(SOUND_ERROR);
        vibrate(1000L);
    }

    private void  vibrate(long millis) {
        Settings settings= settingsManager.getSettings();
        // Vibration is skipped entirely when it is disabled in settings.
        if (settings.isVibrationEnabled()) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null)
                return;
            vibrator.vibrate(millis);
        }
    }
    private void  vibrate(long millis[]) {
        Settings settings= settingsManager.getSettings();
        if (settings.isVibrationEnabled()) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null)
                return;
            // Plays the pattern once, since -1 gives no repeat index; the array alternates pause
            // and vibration durations in milliseconds, starting with a pause.
            vibrator.vibrate(millis, -1);
        }
    }

    /**
     * Receives soundPlayed when the queue empties or an error stops playback.
     */
    public interface OnSoundCompleteListener{
        void soundPlayed();
    }

}
