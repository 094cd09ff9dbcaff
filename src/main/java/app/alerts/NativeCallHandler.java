/*
 * The handler serves two roles, chosen by what target holds. In h, target is the MainActivity, and
 * the handler picks an action from the method name in call.g. It plays the alert sound with
 * vibration, holds a screen wake lock, starts or stops OrderWatcherService through intents,
 * reports paths and version data, and checks or launches APK installs. The sound branches read and
 * write the activity's dingPlayer, sirenPlayer and wakeLock fields, which stopAllAlerts also
 * clears. In m, target is another NativeCallHandler whose own target receives the handled flag.
 */
package app.alerts;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import audio.AlertAudio;

import com.zaldanor.zaldanor_app.MainActivity;
import com.zaldanor.zaldanor_app.OrderWatcherService;
import com.zaldanor.zaldanor_app.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the method calls sent to MainActivity from the Flutter side, and replies to key events.
 */
public final class NativeCallHandler implements p0.l_2, p0.c_2 {
    /**
     * Holds either a MainActivity, used by h, or another NativeCallHandler, used by m; each method
     * casts it, so using the wrong one throws ClassCastException.
     */
    public final Object target;

    public NativeCallHandler(Object target) {
        this.target = target;
    }

    @Override
    public void h(M.Q_2 call, o0.k_2 result) {
        MainActivity activity = (MainActivity) target;
        String method = (String) call.g;
        // A missing method name gets the same result.b() reply as an unrecognised one at the end
        // of the switch.
        if (method == null) {
            result.b();
            return;
        }
        switch (method) {
            case "playDing":
                try {
                    // Releases any earlier ding player before replacing it, so rapid repeated
                    // dings do not leak players.
                    if (activity.dingPlayer != null) activity.dingPlayer.release();
                    // MediaPlayer.create returns null when it cannot prepare the resource; then no
                    // sound plays, dingPlayer becomes null and the vibration still runs.
                    MediaPlayer player = android.media.MediaPlayer.create(activity, R.raw.alert);
                    if (player != null) {
                        player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                        player.setLooping(false);
                        player.setVolume(1.0f, 1.0f);
                        player.start();
                        // The completion listener releases the player, so after playback
                        // dingPlayer still refers to a released instance.
                        player.setOnCompletionListener(new CompletionReleaser(0));
                    }
                    activity.dingPlayer = player;
                    Vibrator v = (Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE);
                    // VibrationEffect exists only from API 26, so older devices use the
                    // millisecond overload with the same 350 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (v != null) v.vibrate(AlertHelper.createDingVibration());
                    } else {
                        if (v != null) v.vibrate(350);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached even when playback or vibration threw, because the catch only logs, so
                // the caller always gets true.
                result.d(true);
                return;
                
            case "playSiren":
                // Stops any siren still playing and drops the previous wake lock before a new one
                // is taken, so sirens never overlap.
                activity.stopAllAlerts();
                // Wake the screen with a wake lock that times out after 30 seconds
                try {
                    PowerManager pm = (PowerManager) activity.getSystemService(android.content.Context.POWER_SERVICE);
                    if (pm != null) {
                        if (activity.wakeLock != null) activity.wakeLock.release();
                        activity.wakeLock = pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                            PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                            PowerManager.ON_AFTER_RELEASE,
                            "Orderly:InAppWakeLock"
                        );
                        if (activity.wakeLock != null) activity.wakeLock.acquire(30000);
                    }
                } catch (Exception e) { e.printStackTrace(); }

                try {
                    MediaPlayer player = android.media.MediaPlayer.create(activity, R.raw.alert);
                    if (player != null) {
                        // Unlike the ding, which uses USAGE_ALARM, the siren plays as a
                        // notification sound, so its loudness follows the notification volume.
                        player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                        player.setLooping(false);
                        player.setVolume(1.0f, 1.0f);
                        player.start();
                        player.setOnCompletionListener(new CompletionReleaser(1));
                    }
                    // Kept so stopAllAlerts can stop it; because the completion listener may
                    // already have released it, stopAllAlerts catches IllegalStateException.
                    activity.sirenPlayer = player;
                    Vibrator v = (Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            v.vibrate(AlertHelper.createChimeVibration());
                        } else {
                            v.vibrate(400);
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); }
                result.d(true);
                return;

            case "stopSiren":
                activity.stopAllAlerts();
                // Native OrderWatcherService might be running alarm player in the background
                AlertAudio.stopServiceAlarm(activity);
                result.d(true);
                return;

            case "startBackgroundWatcher":
                // Missing arguments default to an empty key and order id 0, so the service always
                // receives both extras.
                String apiKey = (String) call.x("apiKey");
                if (apiKey == null) apiKey = "";
                Integer lastId = (Integer) call.x("lastOrderId");
                int lastOrderId = (lastId != null) ? lastId.intValue() : 0;

                Intent startIntent = new Intent(activity, OrderWatcherService.class);
                startIntent.setAction("ACTION_START");
                startIntent.putExtra("apiKey", apiKey);
                startIntent.putExtra("lastOrderId", lastOrderId);

                // From Android O a background-capable start must go through
                // startForegroundService, reached through the helper; older versions use
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AlertHelper.startForegroundWatcher(activity, startIntent);
                } else {
                    activity.startService(startIntent);
                }
                result.d(true);
                return;

            case "stopBackgroundWatcher":
                Intent stopIntent = new Intent(activity, OrderWatcherService.class);
                stopIntent.setAction("ACTION_STOP");
                // Stopping is sent as an ACTION_STOP intent through startService, not stopService.
                activity.startService(stopIntent);
                result.d(true);
                return;

            case "getDownloadDirectory":
                // getExternalFilesDir returns null when shared storage is unavailable, so the
                // internal cache directory is used instead.
                File dir = activity.getExternalFilesDir(null);
                if (dir == null) dir = activity.getCacheDir();
                result.d(dir.getAbsolutePath());
                return;

            case "getAppVersion":
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    result.d(pInfo.versionName);
                } catch (Exception e) {
                    // Any failure in the package lookup reports a fixed version string rather than
                    // an error.
                    result.d("1.0.29");
                }
                return;

            case "canInstallApk":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
                    result.d(canInstall);
                } else {
                    // Before O there is no per-app install permission to query, so installs are
                    // reported as allowed.
                    result.d(true);
                }
                return;

            case "requestInstallPermission":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(android.net.Uri.parse("package:" + activity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
                // On versions before O no settings screen opens, but true is still returned.
                result.d(true);
                return;

            case "installApk":
                String filePath = (String) call.x("filePath");
                if (filePath == null) {
                    result.a("INVALID_ARGUMENT", "filePath is required", null);
                    return;
                }
                File apkFile = new File(filePath);
                if (!apkFile.exists()) {
                    result.a("FILE_NOT_FOUND", "APK file does not exist at " + filePath, null);
                    return;
                }
                try {
                    android.content.Context appContext = activity.getApplicationContext();
                    // FileProvider.getUriForFile throws if no provider with this authority covers
                    // the file; that lands in the INSTALL_ERROR branch.
                    String authority = appContext.getPackageName() + ".fileprovider";
                    android.net.Uri contentUri = androidx.core.content.FileProvider.getUriForFile(activity, authority, apkFile);
                    
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    // The installer runs in another app and can read the content URI only through
                    // this granted permission.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(installIntent);
                    result.d(true);
                } catch (Exception e) {
                    result.a("INSTALL_ERROR", e.getMessage(), null);
                }
                return;
        }
        // Only names not matched by any case reach this line, since every case returns.
        result.b();
    }

    @Override
    public void m(Object message) {
        // The target is another handler, which holds the key event callback
        NativeCallHandler outer = (NativeCallHandler) target;
        // Stays false when the message is null or the JSON has no readable handled boolean; the
        // value is then passed to a on the outer handler's target.
        boolean handled = false;
        if (null != message) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                android.util.Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((e0.y_2) outer.target).a(handled);
    }
}
