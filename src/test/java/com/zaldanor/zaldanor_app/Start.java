/*
 * Reads the script line by line, either letting time pass or sending the line as a method call
 * whose result, error or not-implemented answer is printed. After every line it feeds each service
 * intent the activity started to one OrderWatcherService controller, created on the first intent,
 * prints each activity intent, and prints every notification not printed before. At the end it
 * reports whether the service stopped itself.
 */
package com.zaldanor.zaldanor_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as the host would and plays the Flutter side's part: sends the method calls listed in
 * the file named by -Dcalls (one "method {json arguments}" a line; "wait N" lets N seconds pass).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Notifications already printed, so that each one is printed only once across all lines.
     */
    private final Set<Notification> shown = new HashSet<>();
    private ServiceController<OrderWatcherService> service;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert),
            new ShadowMediaPlayer.MediaInfo(300, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits at the first run of whitespace only, so "installApk {"filePath": "/x"}" gives
            // the method and the whole JSON text; a blank line gives [""] and is skipped.
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty()) continue;
            if (parts[0].equals("wait")) {
                // Real sleep lets the watcher's poll thread do its work, and idling the main
                // looper by the same number of seconds runs delayed main-thread tasks.
                Thread.sleep(Long.parseLong(parts[1]) * 1000);
                ShadowLooper.idleMainLooper(Long.parseLong(parts[1]), java.util.concurrent.TimeUnit.SECONDS);
            } else {
                activity.send(activity.soundChannelName, new M.Q_2(parts[0], parts.length > 1 ? new JSONObject(parts[1]) : null),
                    new o0.k_2() {
                        public void d(Object result) { System.out.println(parts[0] + " -> " + result); }
                        public void a(String code, String message, Object details) { System.out.println(parts[0] + " -> error " + code + ": " + message); }
                        public void b() { System.out.println(parts[0] + " -> not implemented"); }
                    });
            }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // One controller serves the whole script, so a later ACTION_STOP reaches the same
                // service that ACTION_START started; startId is always 1.
                if (service == null) service = Robolectric.buildService(OrderWatcherService.class, i).create();
                System.out.println("service " + i.getAction());
                service.withIntent(i).startCommand(0, 1);
            }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("opens " + i);
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
                if (shown.add(n)) System.out.println("notification [" + n.getChannelId() + "] " + n.extras.get(Notification.EXTRA_TITLE)
                    + (n.extras.get(Notification.EXTRA_TEXT) == null ? "" : ": " + n.extras.get(Notification.EXTRA_TEXT)));
            }
        }
        if (service != null) System.out.println("service stopped: " + shadowOf(service.get()).isStoppedBySelf());
    }
}
