/*
 * Robolectric tests that drive MainActivity by sending method calls through the stub embedding's
 * send on the activity's soundChannelName, with a Reply recording which result callback fired.
 * They cover the ding and siren players, vibration and wake lock, the install-related methods, the
 * key event reply, the AlertHelper wrappers, and the OrderWatcherService. For the service tests,
 * the activity's startBackgroundWatcher intent is fed to a ServiceController by hand, and a local
 * OrderServer listens on the port taken from orders_url. Each test gets its own activity from the
 * field initializers, while AlertAudio.servicePlayer is a static field shared with the service.
 */
package com.zaldanor.zaldanor_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alerts.AlertHelper;
import app.alerts.NativeCallHandler;

import audio.AlertAudio;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import server.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reply keeps the result value from d, only the error code from a, and a flag from b, so a
     * test can check which one the handler called.
     */
    static final class Reply implements o0.k_2 {
        Object value;
        String error;
        boolean notImplemented;

        public void d(Object result) { value = result; }
        public void a(String code, String message, Object details) { error = code; }
        public void b() { notImplemented = true; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() takes the activity through create, start and resume before any test sends a call.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @Before
    public void decodeAlertSound() {
        // Gives the shadow media player a 300 ms length and no preparation delay for the alert
        // resource's URI, so players created from R.raw.alert can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert),
            new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    private Reply call(String method, String arguments) throws Exception {
        Reply reply = new Reply();
        // Null arguments become a null JSONObject, so the stub's x() returns null for every key.
        activity.send(activity.soundChannelName, new M.Q_2(method, arguments == null ? null : new JSONObject(arguments)), reply);
        return reply;
    }

    private long vibration() {
        // Duration of the most recent vibration recorded by the shadow vibrator.
        return shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void startShowsFlutterViewAndAnswersAppVersion() throws Exception {
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof e0.r_2);
        assertEquals("1.0.29", call("getAppVersion", null).value);
    }

    @Test
    public void playDingPlaysOnceVibratesAndReleasesEarlierDing() throws Exception {
        assertEquals(true, call("playDing", null).value);
        MediaPlayer first = activity.dingPlayer;
        assertTrue(first.isPlaying());
        assertEquals(350, vibration());
        call("playDing", null);
        // The second playDing must have released the first player, which the END state shows, and
        // put a new playing one in dingPlayer.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(activity.dingPlayer.isPlaying());
    }

    @Test
    public void playSirenWakesScreenVibratesAndPlays() throws Exception {
        assertEquals(true, call("playSiren", null).value);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(400, vibration());
        assertTrue(activity.sirenPlayer.isPlaying());
    }

    @Test
    public void stopSirenReleasesSirenWakeLockAndServiceAlarm() throws Exception {
        call("playSiren", null);
        // The service alarm is started directly so that the test shows stopSiren also stops
        // AlertAudio's shared player.
        AlertAudio.playServiceAlarm(app);
        MediaPlayer alarm = AlertAudio.servicePlayer;
        assertEquals(true, call("stopSiren", null).value);
        assertNull(activity.sirenPlayer);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());
        assertNull(AlertAudio.servicePlayer);
    }

    @Test
    public void onDestroyStopsAlerts() throws Exception {
        call("playSiren", null);
        // Running the lifecycle through destroy must release the siren and its wake lock without a
        // stopSiren call.
        controller.pause().stop().destroy();
        assertNull(activity.sirenPlayer);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void getDownloadDirectoryIsExternalFilesDir() throws Exception {
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), call("getDownloadDirectory", null).value);
    }

    @Test
    public void canInstallApkAsksPackageManager() throws Exception {
        // The shadow package manager sets the answer, so each of the two calls must report the
        // value just set.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call("canInstallApk", null).value);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, call("canInstallApk", null).value);
    }

    @Test
    public void requestInstallPermissionOpensSettingsForThisPackage() throws Exception {
        assertEquals(true, call("requestInstallPermission", null).value);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.getAction());
        assertEquals("package:com.zaldanor.zaldanor_app", opened.getDataString());
    }

    @Test
    public void installApkOpensInstallerOnProviderUri() throws Exception {
        File apk = new File(app.getExternalFilesDir(null), "update.apk");
        assertTrue(apk.createNewFile());
        assertEquals(true, call("installApk", "{\"filePath\": \"" + apk + "\"}").value);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/vnd.android.package-archive", opened.getType());
        // The stub FileProvider strips the external files dir prefix, leaving "update.apk", and
        // puts it under the root name "downloads" from file_paths.xml.
        assertEquals("content://com.zaldanor.zaldanor_app.fileprovider/downloads/update.apk", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkErrors() throws Exception {
        // Covers three failures: no filePath, a path that does not exist, and a real file in the
        // temp dir, which lies outside every provider root and is therefore rejected by the stub
        // FileProvider.
        assertEquals("INVALID_ARGUMENT", call("installApk", "{}").error);
        assertEquals("FILE_NOT_FOUND", call("installApk", "{\"filePath\": \"/no/such.apk\"}").error);
        File outside = File.createTempFile("outside", ".apk");
        outside.deleteOnExit();
        assertEquals("INSTALL_ERROR", call("installApk", "{\"filePath\": \"" + outside + "\"}").error);
    }

    @Test
    public void unknownAndNullMethodsAreNotImplemented() throws Exception {
        assertTrue(call("playDong", null).notImplemented);
        // A null method name must be answered like an unknown one, not throw.
        assertTrue(call(null, null).notImplemented);
    }

    @Test
    public void keyEventReplyReachesCallback() throws Exception {
        Boolean[] handled = new Boolean[1];
        // Only a JSON boolean true under "handled" reaches the callback as true; a null message or
        // a non-boolean value gives false.
        NativeCallHandler reply = new NativeCallHandler(new NativeCallHandler((e0.y_2) h -> handled[0] = h));
        reply.m(new JSONObject("{\"handled\": true}"));
        assertTrue(handled[0]);
        reply.m(null);
        assertFalse(handled[0]);
        handled[0] = true;
        reply.m(new JSONObject("{\"handled\": \"maybe\"}"));
        assertFalse(handled[0]);
    }

    @Test
    public void alertHelperViewWrappers() {
        TextView text = new TextView(activity);
        AlertHelper.setUniformAutoSize(text, 10, 40, 2);
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, text.getAutoSizeTextType());
        // Only the maximum of the 10 to 40 range, with step 2, is checked.
        assertEquals(40, text.getAutoSizeMaxTextSize());
        AlertHelper.setAutoSizePresetSizes(text, new int[] {12, 24});
        assertEquals(24, text.getAutoSizeTextAvailableSizes()[1]);
        AlertHelper.setFontVariation(text, "'wght' 700");
        assertEquals("'wght' 700", text.getFontVariationSettings());
        AlertHelper.setTooltip("Stop", text);
        assertEquals("Stop", text.getTooltipText());
        e0.r_2 flutterView = new e0.r_2(activity);
        AlertHelper.markImportantForAutofill(flutterView);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, flutterView.getImportantForAutofill());
        assertTrue(AlertHelper.getSrgbColorSpace().isSrgb());
        AlertHelper.noOp();
    }

    private ServiceController<OrderWatcherService> startWatcher(String arguments) throws Exception {
        call("startBackgroundWatcher", arguments);
        // Robolectric does not run started services itself, so the intent the activity started is
        // taken and onStartCommand is run on a fresh service.
        return Robolectric.buildService(OrderWatcherService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    @Test
    public void watcherAlertsNewOrdersUntilStopped() throws Exception {
        // The server uses the port from orders_url so that the service's polls reach it, and it
        // expects the same key the watcher is given.
        OrderServer server = new OrderServer(new URL(app.getString(R.string.orders_url)).getPort(), "key");
        server.add();
        server.add();
        ServiceController<OrderWatcherService> service = startWatcher("{\"apiKey\": \"key\", \"lastOrderId\": 0}");
        // The poll thread runs in real time, so this waits up to 5 s (50 × 100 ms) for three
        // notifications: the foreground one plus orders 1 and 2.
        for (int i = 0; i < 50 && notifications().size() < 3; i++) Thread.sleep(100);
        // The server is stopped before the asserts so no further poll can add notifications.
        server.http.stop(0);
        assertEquals("zaldanor_watcher_service_channel", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        assertEquals(3, notifications().size());
        for (int id = 1; id <= 2; id++) {
            Notification order = notifications().getNotification("order", id);
            assertEquals("zaldanor_order_cash_alerts_v3", order.getChannelId());
            assertEquals("Order #" + id, order.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(AlertAudio.servicePlayer.isPlaying());
        call("stopBackgroundWatcher", null);
        // The stop intent is delivered to the same service controller, which ends the poll thread
        // and releases the alarm.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(AlertAudio.servicePlayer);
    }

    @Test
    public void watcherWithoutArgumentsPollsWithEmptyKeyAndPostsNothing() throws Exception {
        OrderServer server = new OrderServer(new URL(app.getString(R.string.orders_url)).getPort(), "key");
        server.add();
        ServiceController<OrderWatcherService> service = startWatcher("{}");
        Thread.sleep(1000);
        server.http.stop(0);
        // With "{}" the activity still puts an empty key and 0 into the intent; the server wants
        // "key", so every poll gets 401, and the only notification is the foreground one.
        assertEquals("", service.getIntent().getStringExtra("apiKey"));
        assertEquals(0, service.getIntent().getIntExtra("lastOrderId", -1));
        assertEquals(1, notifications().size());
        // Stops the poll thread so it does not keep running into later tests.
        service.withIntent(new Intent("ACTION_STOP")).startCommand(0, 2);
    }
}
