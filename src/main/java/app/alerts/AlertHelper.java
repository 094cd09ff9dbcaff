/*
 * Thin static wrappers, each making a single call into a notification, vibration, colour-space,
 * text-sizing or view API, so callers can keep those calls behind their own SDK level checks.
 * NativeCallHandler calls createDingVibration, createChimeVibration and startForegroundWatcher
 * only inside a Build.VERSION.SDK_INT >= O branch, and falls back to older APIs otherwise. The
 * channel factories and the builder factories share channel id strings, so a notification built by
 * one of the builders is posted to a channel that one of the factories creates.
 */
package app.alerts;

import com.zaldanor.zaldanor_app.MainActivity;
import com.zaldanor.zaldanor_app.OrderWatcherService;

/**
 * Wrappers around Android APIs that are newer than the app's minimum SDK level.
 */
public abstract class AlertHelper {

    public static void setOrderChannelDescription(android.app.NotificationChannel chan) {
        chan.setDescription("Crisp cash register order delivery chimes");
    }

    public static void enableChannelVibration(android.app.NotificationChannel chan) {
        chan.enableVibration(true);
    }

    public static void enableChannelLights(android.app.NotificationChannel chan) {
        chan.enableLights(true);
    }

    public static void setChannelLockscreenVisibility(android.app.NotificationChannel chan) {
        chan.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    }

    /**
     * The channel id here must stay identical to the id in createOrderChannel, or notifications
     * from this builder go to a channel that was never created.
     */
    public static android.app.Notification.Builder createOrderAlertBuilder(OrderWatcherService ctx) {
        return new android.app.Notification.Builder(ctx, "zaldanor_order_cash_alerts_v3");
    }

    public static android.app.NotificationChannel createWatcherChannel() {
        return new android.app.NotificationChannel(
            "zaldanor_watcher_service_channel",
            "Orderly Background Watcher",
            android.app.NotificationManager.IMPORTANCE_LOW
        );
    }

    public static android.graphics.ColorSpace getSrgbColorSpace() {
        return android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB);
    }

    /**
     * 350 ms at the default amplitude, the same length that the pre-O branch in NativeCallHandler
     * passes to the older vibrate overload, so both paths feel the same.
     */
    public static android.os.VibrationEffect createDingVibration() {
        return android.os.VibrationEffect.createOneShot(350, android.os.VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void noOp() {
        // No-op
    }

    public static void setWatcherChannelDescription(android.app.NotificationChannel chan) {
        chan.setDescription("Keeps real-time order alerts active while phone is idle or locked");
    }

    /**
     * All sizes are read as pixels because of COMPLEX_UNIT_PX, so callers must convert sp or dp
     * values before passing min, max and granularity.
     */
    public static void setUniformAutoSize(android.widget.TextView t, int min, int max, int granularity) {
        t.setAutoSizeTextTypeUniformWithConfiguration(min, max, granularity, android.util.TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariation(android.widget.TextView t, String variationSettings) {
        t.setFontVariationSettings(variationSettings);
    }

    public static void setAutoSizePresetSizes(android.widget.TextView t, int[] presets) {
        t.setAutoSizeTextTypeUniformWithPresetSizes(presets, android.util.TypedValue.COMPLEX_UNIT_PX);
    }

    public static void startForegroundWatcher(MainActivity activity, android.content.Intent intent) {
        activity.startForegroundService(intent);
    }

    public static void markImportantForAutofill(e0.r_2 view) {
        view.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void setTooltip(CharSequence text, android.view.View v) {
        v.setTooltipText(text);
    }

    /**
     * Uses the same channel id as createWatcherChannel, which has low importance, unlike the order
     * channel.
     */
    public static android.app.Notification.Builder createWatcherNotificationBuilder(OrderWatcherService ctx) {
        return new android.app.Notification.Builder(ctx, "zaldanor_watcher_service_channel");
    }

    /**
     * High importance lets order alerts interrupt the user, unlike the low-importance watcher
     * channel, whose id must match createWatcherNotificationBuilder.
     */
    public static android.app.NotificationChannel createOrderChannel() {
        return new android.app.NotificationChannel(
            "zaldanor_order_cash_alerts_v3",
            "Orderly Order Notifications",
            android.app.NotificationManager.IMPORTANCE_HIGH
        );
    }

    /**
     * 400 ms, matching the pre-O fallback used by the playSiren branch.
     */
    public static android.os.VibrationEffect createChimeVibration() {
        return android.os.VibrationEffect.createOneShot(400, android.os.VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void hideChannelBadge(android.app.NotificationChannel chan) {
        chan.setShowBadge(false);
    }
}
