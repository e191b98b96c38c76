/*
 * Plays call tones through one shared MediaPlayer. playSound picks ring back, ringing or hang up
 * by type. Each play method first sets the audio mode to normal, resets the player to idle, and
 * then loads, prepares and starts a new source. Ring back and ringing loop, trying the configured
 * ring name from RKCloudAVManager, then the bundled ring asset, then the system default ringtone;
 * hang up plays its bundled asset once. Because every tone uses the same player, starting one tone
 * replaces whatever was playing, and stop halts it.
 */
package com.calvodor.av.ringtone;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.text.TextUtils;

import com.calvodor.av.RKCloudAVManager;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.IOException;

/**
 * Plays the ring back, ringing and hang up tones of a call.
 */
public class RingtonePlayer {
    private static final String TAG = RingtonePlayer.class.getSimpleName();
    
    /**
     * The one player every tone reuses; each play method calls reset on it first so that a player
     * left started, stopped or in an error state can take a new data source.
     */
    private MediaPlayer player = null;
    private ToneGenerator toneGenerator = null;
    private int state = 0;
    private static RingtonePlayer instance = null;

    private RingtonePlayer() {
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        player = new MediaPlayer();
    }

    /**
     * Returns the shared instance, creating it on first use.
     * 
     * @return The ringtone player.
     */
    public static RingtonePlayer getInstance() {
        // The first call builds the player and tone generator; later calls return that same
        // object, so all callers share one MediaPlayer.
        if (instance == null) {
            instance = new RingtonePlayer();
        }

        return instance;
    }

    /**
     * Switches the audio mode back to normal.
     */
    private static void resetAudioMode() {
        Context context = RKCloud.getContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Called at the start of every play method, so each tone begins with the audio mode set to
        // normal whatever mode was set before.
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
    
    /**
     * Stops the player if it is playing.
     */
    public final void stop() {
        // Only a player that is currently playing is stopped; an idle or prepared player is left
        // alone, and the next play method's reset clears it anyway. Exceptions from stop are
        // logged, not thrown.
        if (player != null && player.isPlaying()) {
            try {
                player.stop();
            }
            catch (Exception exception) {
                RKCloudLog.d(TAG, "stopAudioPlayer--exception info:" + exception.getMessage());
            }
        }
    }

    /**
     * Asks the music service to stop, then plays the tone when the ringer mode is normal.
     * 
     * @param type
     *            1: ring back, 2: ringing, 3: hang up.
     */
    public final void playSound(int type) {
        // The stop broadcast goes out before the ringer check, so it is sent even when no tone
        // ends up playing.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "stop");
        RKCloud.getContext().sendBroadcast(intent);

        AudioManager audioManager = (AudioManager) RKCloud.getContext().getSystemService(Context.AUDIO_SERVICE);
        // In silent or vibrate mode the method returns here and nothing plays, including the hang
        // up tone.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }

        // Type 1 is ring back, 2 ringing and 3 hang up; any other value plays nothing.
        switch (type) {
            case 2: {
                playRinging();
            }
            break;

            case 1: {
                playRingBack();
            }
            break;

            case 3: {
                playHandup();
            }
            break;
            
            default: {
                //do nothing
            }
            break;
        }
    }

    /**
     * Plays the ring back tone of an outgoing call: the configured ring, else the bundled
     * ring, else the system default ringtone.
     */
    private void playRingBack() {
        RKCloudLog.d(TAG, "----------playRingBack--begin----------");

        Context context = RKCloud.getContext();

        resetAudioMode();
        // reset puts the player back to idle, which setDataSource requires, and stream type and
        // looping are set before prepare is called below.
        player.reset();

        player.setAudioStreamType(AudioManager.STREAM_RING);
        player.setLooping(true);
        
        AssetFileDescriptor fileDescriptor = null;
        boolean canplay = false;
        
        try {
            String ringback = RKCloudAVManager.getInstance().getOutCallRing();
            // A null or empty configured name skips straight to the bundled ring asset.
            if (!TextUtils.isEmpty(ringback)) {
            	fileDescriptor = context.getResources().getAssets().openFd(ringback);
                // A descriptor counts as usable only with a non-null file descriptor and a length
                // above zero; if openFd throws, canplay stays false and the error is only logged.
                if (fileDescriptor != null && fileDescriptor.getFileDescriptor() != null && fileDescriptor.getLength() > 0) {
                    canplay = true;
                }
            
            }
        }
        catch (Exception exception) {
            RKCloudLog.w(TAG, "playRingBack--1--exception, info=" + exception.getMessage());
        }
        
        try {
            if (!canplay) {
                // A configured ring that opened but failed the check is closed before the variable
                // is reused for the bundled asset.
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                }
            	fileDescriptor = context.getResources().getAssets().openFd("rkcloud_av_ring.mp3");
                if (fileDescriptor != null && fileDescriptor.getFileDescriptor() != null && fileDescriptor.getLength() > 0) {
                    canplay = true;
                }
            }
        }
        catch (Exception exception) {
            RKCloudLog.w(TAG, "playRingBack--2--exception, info=" + exception.getMessage());
        }
        
        try {
            // Asset data is passed as descriptor, start offset and length because an asset lies
            // inside the larger package file; when neither asset is usable, the system default
            // ringtone URI is played instead.
            if (canplay) {
                player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor
                        .getLength());
                // The descriptor may be closed as soon as setDataSource returns.
                fileDescriptor.close();
            }
            else {
                player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }

            // prepare runs synchronously, so playback has started by the time the method returns;
            // any failure in this block is logged and leaves the player silent.
            player.prepare();
		    player.start();
        }
        catch (Exception exception) {
            RKCloudLog.w(TAG, "playRingBack--3--exception, info=" + exception.getMessage());
        }

        RKCloudLog.d(TAG, "----------playRingBack--end----------");
    }

    /**
     * Plays the ringing tone of an incoming call: the configured ring, else the bundled
     * ring, else the system default ringtone.
     */
    private void playRinging() {
        Context context = RKCloud.getContext();

        AssetFileDescriptor fileDescriptor = null;
        // Same setup and three-step fallback as playRingBack, except that the first choice is the
        // incoming ring name.
        resetAudioMode();
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_RING);
        player.setLooping(true);
        
        boolean canplay = false;
        try {
            String ringring = RKCloudAVManager.getInstance().getInCallRing();
            if (!TextUtils.isEmpty(ringring)) {
            	fileDescriptor = context.getResources().getAssets().openFd(ringring);
                if (fileDescriptor != null && fileDescriptor.getFileDescriptor() != null && fileDescriptor.getLength() > 0) {
					canplay = true;
				}
            }
        }
        catch (Exception exception) {
            RKCloudLog.w(TAG, "playRinging--1--exception, info=" + exception.getMessage());
        }
        
        try {
            if (!canplay) {
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                }
                fileDescriptor = context.getResources().getAssets().openFd("rkcloud_av_ring.mp3");
                if (fileDescriptor != null && fileDescriptor.getFileDescriptor() != null && fileDescriptor.getLength() > 0) {
                    canplay = true;
                }
            }
        }
        catch (Exception exception) {
            RKCloudLog.w(TAG, "playRinging--2--exception, info=" + exception.getMessage());
        }
        
        try {
            if (canplay) {
                player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor
                        .getLength());
                // The descriptor may be closed as soon as setDataSource returns.
                fileDescriptor.close();
            }
            else {
                player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }

            player.prepare();
		    player.start();
        }
        catch (Exception exception) {
            RKCloudLog.w(TAG, "playRinging--3--exception, info=" + exception.getMessage());
        }
    }

    /**
     * Plays the bundled hang up tone once.
     */
    private void playHandup() {
        resetAudioMode();
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_RING);
        // Looping is off, so the hang up tone plays once and the player stays in its completed
        // state until the next reset.
        player.setLooping(false);

        // The descriptor is closed when the block ends; setDataSource no longer needs it then.
        try (AssetFileDescriptor fileDescriptor = RKCloud.getContext().getResources().getAssets().openFd("rkcloud_av_hangup.mp3")) {
            // Nothing plays if the asset has no descriptor or a zero length. Only IOException is
            // handled by the catch of this block.
            if (fileDescriptor != null && fileDescriptor.getFileDescriptor() != null && fileDescriptor.getLength() > 0) {
                player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                player.prepare();
                player.start();
            }
        }
        catch (IOException exception) {
            RKCloudLog.w(TAG, "playHandup--exception, info=" + exception.getMessage());
        }
    }
}
