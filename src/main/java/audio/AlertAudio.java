package audio;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The alarm player of OrderWatcherService: plays the raw alert sound as an alarm for each new order.
 */
public final class AlertAudio {
    public static MediaPlayer servicePlayer;

    public static synchronized void playServiceAlarm(Context ctx) {
        // Only one alarm plays at a time; a new order restarts it.
        stopServiceAlarm(ctx);
        // Raw alert sound resource
        MediaPlayer player = MediaPlayer.create(ctx, 2131558400);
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
