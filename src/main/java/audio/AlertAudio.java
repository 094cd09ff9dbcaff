package audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.zaldanor.zaldanor_app.R;

/**
 * The alarm player of OrderWatcherService: plays the raw alert sound as an alarm for each new order.
 */
public final class AlertAudio {
    public static MediaPlayer servicePlayer;

    public static synchronized void playServiceAlarm(Context ctx) {
        // Only one alarm plays at a time; a new order restarts it.
        stopServiceAlarm(ctx);
        MediaPlayer player = MediaPlayer.create(ctx, R.raw.alert);
        if (player != null) {
            player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            player.start();
        }
        servicePlayer = player;
    }

    /** Stops and releases the service's alarm; does nothing when none plays. */
    public static synchronized void stopServiceAlarm(Context ctx) {
        if (servicePlayer == null) return;
        if (servicePlayer.isPlaying()) servicePlayer.stop();
        servicePlayer.release();
        servicePlayer = null;
    }
}
