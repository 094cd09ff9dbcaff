/*
 * Hosts the sound method channel: onCreate registers a NativeCallHandler for it, and that handler
 * stores its media players and wake lock in this activity's public fields. stopAllAlerts clears
 * the siren, vibration and wake lock. It runs when a new siren starts, when the siren is stopped,
 * and in onDestroy.
 */
package com.zaldanor.zaldanor_app;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;

import app.alerts.NativeCallHandler;

import e0.e_2;

public final class MainActivity extends e_2 {
    public final String soundChannelName = "com.zaldanor.app/sound";
    public MediaPlayer sirenPlayer;
    public MediaPlayer dingPlayer;

    public PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMethodCallHandler(soundChannelName, new NativeCallHandler(this));
    }

    @Override
    public final void onDestroy() {
        // Runs before super.onDestroy so the siren and wake lock do not outlive the activity.
        stopAllAlerts();
        super.onDestroy();
    }

    /**
     * Stops the siren, cancels vibration and releases the wake lock.
     */
    public final void stopAllAlerts() {
        try {
            if (sirenPlayer != null) {
                try {
                    if (sirenPlayer.isPlaying()) {
                        sirenPlayer.stop();
                    }
                } catch (IllegalStateException e) {
                    // The player was already released when its playback completed
                }
                // Release runs whether or not stop succeeded, so the player is freed even after
                // the caught exception.
                sirenPlayer.release();
            }
            sirenPlayer = null;
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) v.cancel();
            if (wakeLock != null) wakeLock.release();
            // Nulling after release means a later call skips the release instead of releasing the
            // same lock twice.
            wakeLock = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
