/*
 * Runs a started foreground service that watches an order server for new orders. An ACTION_START
 * intent sets apiKey and lastOrderId, shows the ongoing watcher notification, and starts one poll
 * thread if none runs. That thread asks the orders URL for orders after lastOrderId every two
 * seconds and, for each returned id above lastOrderId, posts a notification tagged "order" under
 * that id, restarts the shared AlertAudio alarm and moves lastOrderId up to the id. ACTION_STOP
 * clears the poller field, which is what ends the loop, then stops the alarm, the foreground state
 * and the service.
 */
package com.zaldanor.zaldanor_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.alerts.AlertHelper;

import audio.AlertAudio;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;

/**
 * Polls the order server in the background and alerts with a notification and the alarm for each
 * new order.
 */
public final class OrderWatcherService extends Service {
    static final int POLL_INTERVAL_MS = 2000;
    static final int WATCHER_NOTIFICATION_ID = 1;

    /**
     * The loop keeps running only while this field holds its own thread, so clearing or replacing
     * it stops that thread; volatile because the poll thread reads it while onStartCommand writes
     * it.
     */
    private volatile Thread poller;
    private volatile String apiKey;
    /**
     * Written by onStartCommand and by the poll thread; volatile so each side sees the other's
     * latest value.
     */
    private volatile int lastOrderId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches neither branch and only returns
        // START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if ("ACTION_START".equals(action)) {
            apiKey = intent.getStringExtra("apiKey");
            // A missing extra gives 0, so the first poll asks for every order after id 0.
            lastOrderId = intent.getIntExtra("lastOrderId", 0);
            // Channels exist only from API 26 on, and they are created before startForeground so
            // the watcher builder's channel is already registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannels();
            startForeground(WATCHER_NOTIFICATION_ID, builder(false)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Watching for new orders")
                .setOngoing(true)
                .build());
            // A second ACTION_START keeps the running thread, which picks up the new apiKey and
            // lastOrderId on its next request.
            if (poller == null) {
                poller = new Thread(this::poll, "OrderWatcher");
                poller.start();
            }
        } else if ("ACTION_STOP".equals(action)) {
            // The field is cleared before the interrupt so the loop condition fails even when the
            // interrupt lands during a request rather than in the sleep.
            Thread t = poller;
            poller = null;
            if (t != null) t.interrupt();
            // The alarm player is static in AlertAudio, so this also stops an alarm that was
            // started from anywhere else.
            AlertAudio.stopServiceAlarm(this);
            stopForeground(true);
            stopSelf();
        }
        // The system will not recreate the service after killing it; watching resumes only on a
        // new ACTION_START.
        return START_NOT_STICKY;
    }

    private void createChannels() {
        NotificationChannel watcher = AlertHelper.createWatcherChannel();
        AlertHelper.setWatcherChannelDescription(watcher);
        AlertHelper.hideChannelBadge(watcher);
        NotificationChannel order = AlertHelper.createOrderChannel();
        AlertHelper.setOrderChannelDescription(order);
        AlertHelper.enableChannelVibration(order);
        AlertHelper.enableChannelLights(order);
        AlertHelper.setChannelLockscreenVisibility(order);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(watcher);
        nm.createNotificationChannel(order);
    }

    private Notification.Builder builder(boolean order) {
        // Below API 26 the builder has no channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return new Notification.Builder(this);
        return order ? AlertHelper.createOrderAlertBuilder(this) : AlertHelper.createWatcherNotificationBuilder(this);
    }

    /** Asks the server for the orders after lastOrderId, once every POLL_INTERVAL_MS, until stopped. */
    private void poll() {
        String ordersUrl = getString(R.string.orders_url);
        while (poller == Thread.currentThread()) {
            try {
                // For example, with lastOrderId 5 the request goes to the orders URL with
                // "?after=5".
                HttpURLConnection c = (HttpURLConnection) new URL(ordersUrl + "?after=" + lastOrderId).openConnection();
                c.setRequestProperty("X-Api-Key", apiKey);
                try (InputStream in = c.getInputStream()) {
                    // The "\\A" delimiter makes the whole body a single token; an empty body
                    // throws, and the catch below handles it.
                    JSONArray orders = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    for (int i = 0; i < orders.length(); i++) {
                        int id = orders.getJSONObject(i).getInt("id");
                        // Ids at or below the last one seen are skipped, so a reply of [3, 2]
                        // alerts for 3, raises lastOrderId to 3 and then skips 2.
                        if (id <= lastOrderId) continue;
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify("order", id, builder(true)
                            .setSmallIcon(android.R.drawable.stat_notify_chat)
                            .setContentTitle("New order")
                            .setContentText("Order #" + id)
                            .setAutoCancel(true)
                            .build());
                        // Each order restarts the alarm, so when one reply holds several orders
                        // only the alarm for the last one keeps playing.
                        AlertAudio.playServiceAlarm(this);
                        // lastOrderId is raised only after the alert, so if a later entry throws,
                        // the orders already alerted stay counted.
                        lastOrderId = id;
                    }
                }
            } catch (Exception e) {
                // Any failure, such as no connection, an error status making getInputStream throw,
                // or malformed JSON, is only logged; the next round retries with the same
                // lastOrderId.
                android.util.Log.w("OrderWatcher", "Order poll failed: " + e);
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread at once.
                return;
            }
        }
    }
}
