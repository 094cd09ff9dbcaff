package app.alerts;

/**
 * Releases a media player once it has finished playing.
 */
public final class CompletionReleaser implements android.media.MediaPlayer.OnCompletionListener {
    /** Tells which caller created this listener; every variant releases the player. */
    public final int variant;

    public CompletionReleaser(int variant) {
        this.variant = variant;
    }

    @Override
    public final void onCompletion(android.media.MediaPlayer mp) {
        // Releases whatever the variant; a released player cannot be started again.
        mp.release();
    }
}
