/*
 * Static helpers for permissions, launching settings, store, browser, mail and installer screens,
 * clipboard, toasts and dialogs, restarting the app, and small file and string utilities. Flows
 * that wait on another screen register with ActivityHelper under a fixed request code and answer
 * through AppConstants callbacks, as a boolean or as an int code with text (0 success, 6 bad
 * input, 7 launch failure, 12 location off). Launches go through start, which returns the
 * exception instead of throwing, so each caller can map it to its own answer.
 */
package com.yang.androidaar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.yang.androidaar.analytics.FacebookEventLogger;
import com.yang.androidaar.analytics.PackDbOpener;
import com.yang.androidaar.oss.UriTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUtils {
    private static final String tag = "--- AndroidUtils";
    // Request codes routed through ActivityHelper (PhotoManager/PicTool/LocationHelper use 21003-21005, 31002-31004).
    private static final int REQ_PERM_RUN = 31005;
    private static final int REQ_PERM_RESULT = 31006;
    private static final int REQ_PERMS = 31007;
    /**
     * Same value as GenericLogin's sign-in code; because ActivityHelper keeps one callback per
     * code, whichever of the two registered last receives the result.
     */
    private static final int REQ_LOCATION_SETTINGS = 21006;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The runnable runs at once when the permission is held, otherwise after the user answers
     * whatever the answer, so it has to cope with a denied permission itself.
     */
    public static void checkPermissionAndRun(Activity activity, String permission, Runnable runnable) {
        if (hasPermission(activity, permission)) {
            runnable.run();
            return;
        }
        // All callers share REQ_PERM_RUN, so a second call before the first answer replaces the
        // first runnable.
        ActivityHelper.getInstance().requestPermissions(new String[]{permission}, REQ_PERM_RUN, result -> runnable.run());
    }

    public static void requestPermissionWithResult(Activity activity, String permission, AppConstants.BooleanCallback callback) {
        if (hasPermission(activity, permission)) {
            callback.onBoolean(true);
            return;
        }
        // True only when the first grant result is PERMISSION_GRANTED; an empty or null
        // grantResults counts as denied.
        ActivityHelper.getInstance().requestPermissions(new String[]{permission}, REQ_PERM_RESULT, result -> {
            int[] g = result.grantResults;
            callback.onBoolean(g != null && g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED);
        });
    }

    /**
     * Expects a JSON array of permission names and answers with a JSON object of name to granted,
     * or "{}" when the array can't be read.
     */
    public static void requestPermissions(Activity activity, String json, AppConstants.StringCallback callback) {
        String[] names;
        try {
            JSONArray arr = new JSONArray(json);
            names = new String[arr.length()];
            for (int i = 0; i < names.length; i++) {
                names[i] = arr.getString(i);
            }
        } catch (Exception e) {
            LogUtil.logError(tag, "requestPermissions bad json: %s", e.toString());
            callback.onString("{}");
            return;
        }
        // An empty array leaves allHeld true and answers "{}" without asking. For ["A","B"] with
        // only A held, both names are requested.
        boolean allHeld = true;
        for (String name : names) {
            allHeld &= hasPermission(activity, name);
        }
        if (allHeld) {
            callback.onString(grantJson(activity, names, null));
            return;
        }
        // Requests every name, held ones included, under the one shared REQ_PERMS code.
        ActivityHelper.getInstance().requestPermissions(names, REQ_PERMS, result -> callback.onString(grantJson(activity, names, result)));
    }

    // name -> granted: current state, overridden by the answer's grant results when present.
    private static String grantJson(Context context, String[] names, ActivityHelper.PermissionResultData result) {
        JSONObject json = new JSONObject();
        try {
            for (String name : names) {
                json.put(name, hasPermission(context, name));
            }
            // Example: names [A,B], A held, answer permissions [B] with grants [DENIED] gives
            // {"A":true,"B":false}. Names present only in the answer are added too.
            if (result != null && result.permissions != null && result.grantResults != null) {
                for (int i = 0; i < Math.min(result.permissions.length, result.grantResults.length); i++) {
                    json.put(result.permissions[i], result.grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    // Returns null when the activity started, else the exception.
    private static Exception start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return null;
        } catch (Exception e) {
            LogUtil.logError(tag, "startActivity fail: %s", e.toString());
            return e;
        }
    }

    /**
     * False when no installed app handles the intent; launching such an intent would throw.
     */
    private static boolean resolvable(Activity activity, Intent intent) {
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }

    /**
     * True only means the app-details screen was launched, not that anything was changed there.
     */
    public static void openAppSettings(Activity activity, AppConstants.BooleanCallback callback) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        callback.onBoolean(start(activity, intent) == null);
    }

    /**
     * The store app is tried only when an app resolves the market: link; if none does, or the
     * launch throws, the web page is opened instead.
     */
    public static void openMarket(Activity activity, String pkg, AppConstants.BooleanCallback callback) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        if (resolvable(activity, market) && start(activity, market) == null) {
            callback.onBoolean(true);
            return;
        }
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        // The answer then reflects only the web launch.
        callback.onBoolean(start(activity, web) == null);
    }

    public static void gotoAction(Activity activity, String action, AppConstants.BooleanCallback callback) {
        Intent intent = new Intent(action);
        // The action string is used as given, with no data; false when nothing resolves it or the
        // launch throws.
        callback.onBoolean(resolvable(activity, intent) && start(activity, intent) == null);
    }

    public static void openUrl(Activity activity, String url, AppConstants.BooleanCallback callback) {
        // A null url answers false without launching; Uri.parse accepts any text, so a bad url
        // fails only when the launch throws.
        callback.onBoolean(url != null && start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url))) == null);
    }

    // 0 when GPS or network location is on after returning from the settings screen, else 12.
    public static void openLocationSettings(AppConstants.IntStringCallback callback) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The callback also runs when the launch failed (ok false); either way it ignores the
        // result and reads the location state as it is now.
        ActivityHelper.getInstance().startActivityForResult(intent, REQ_LOCATION_SETTINGS, result -> {
            Activity activity = MainActivity.currentActivity;
            // With no current activity the state counts as off, answering 12.
            LocationManager lm = activity == null ? null : (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean on = lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            callback.onIntString(on ? 0 : 12, "");
        });
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void copyText(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        // "" when there is no clipboard service, the clip is empty, or its first item has no text.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static void showToast(Context context, String msg) {
        Runnable r = () -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        // Toasts are shown on the main thread: run directly when already on it, otherwise posted
        // through the activity or a main-looper Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(r);
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    public static void showAlertDialog(Activity activity, PackDbOpener.DialogParams params, DialogInterface.OnClickListener listener) {
        // A null activity is ignored and no dialog appears; otherwise the dialog with its single
        // button is built on the UI thread.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(params.title)
                .setMessage(params.message)
                .setPositiveButton(params.buttonText, listener)
                .show());
    }

    // json {"to","subject","body"}: 0 started, 6 bad json, 7 no mail app.
    public static void sendEmail(Activity activity, String json, AppConstants.IntStringCallback callback) {
        Intent intent;
        try {
            JSONObject data = new JSONObject(json);
            String to = data.optString("to");
            // A missing "to" gives "" and so a bare "mailto:" address.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            intent.putExtra(Intent.EXTRA_SUBJECT, data.optString("subject"));
            intent.putExtra(Intent.EXTRA_TEXT, data.optString("body"));
        } catch (Exception e) {
            callback.onIntString(6, e.toString());
            return;
        }
        // When no mail app resolves, an exception is made up so this case answers 7 like a failed
        // launch.
        Exception err = resolvable(activity, intent) ? start(activity, intent) : new ActivityNotFoundException("no mail app");
        callback.onIntString(err == null ? 0 : 7, err == null ? "" : err.toString());
    }

    public static void installApk(Activity activity, String path, AppConstants.IntStringCallback callback) {
        File file = path == null ? null : new File(path);
        // A null or missing path answers 7 at once, before any intent is built.
        if (file == null || !file.exists()) {
            callback.onIntString(7, "file not found: " + path);
            return;
        }
        Exception err;
        // The try also covers building the content Uri, so a failure there answers 7 with its
        // text.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(UriTools.getImageUriFromFile(activity, file),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            err = start(activity, intent);
        } catch (Exception e) {
            err = e;
        }
        callback.onIntString(err == null ? 0 : 7, err == null ? "" : err.toString());
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed,
            // which maps to false.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGooglePlayServicesAvailable() {
        // Only checks that the package is installed; false when there is no current activity.
        return MainActivity.currentActivity != null && isAppInstalled(MainActivity.currentActivity, "com.google.android.gms");
    }

    public static void runInBackground(Runnable runnable) {
        // Starts a new thread on every call; nothing waits for it or reports its errors.
        new Thread(runnable).start();
    }

    public static void killSelf() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void restartApplication(Activity activity, int delayMs) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // Without a launcher intent, the activity's own class is restarted instead.
        if (launch == null) {
            launch = new Intent(activity, activity.getClass());
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(activity, 0, launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm must be set before killSelf, because the process ends there. Example: delayMs
        // 500 fires the launch about half a second after now.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, pi);
        killSelf();
    }

    public static void runDeferredInit() {
        // Calls getInstance only for its side effect; the returned logger is not kept.
        FacebookEventLogger.getInstance();
    }

    /**
     * Trims before parsing; null or non-numeric text gives def. Example: " 42 " gives 42, "4x"
     * gives def.
     */
    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Whitespace-only counts as blank here but not in isNullOrEmpty: "  " is blank yet not empty.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // Reads Unity PlayerPrefs; "" when absent.
    public static String getPref(Context context, String key) {
        // Values stored as int or float throw ClassCastException from getString; the fallback
        // returns their text, so a stored 3 gives "3".
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        try {
            return sp.getString(key, "");
        } catch (ClassCastException e) {
            Object value = sp.getAll().get(key);
            return value == null ? "" : String.valueOf(value);
        }
    }

    public static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static String getFilePath(Context context, String name) {
        File file = getFile(context, name);
        // "" when the file doesn't exist, rather than a path to nothing.
        return file.exists() ? file.getAbsolutePath() : "";
    }

    /**
     * Overwrites any existing file; failures, including null text, are printed and swallowed, so
     * the caller is never told.
     */
    public static void writeTextFile(Context context, String name, String text) {
        FileOutputStream out = null;
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            out = new FileOutputStream(getFile(context, name));
            out.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeQuietly(out);
        }
    }

    public static String getDeviceInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("release", Build.VERSION.RELEASE);
            json.put("sdkInt", Build.VERSION.SDK_INT);
            // A null ANDROID_ID is stored as "" so the key is always present.
            json.put("androidId", androidId == null ? "" : androidId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    // Unity's persistentDataPath.
    public static File getTargetFile(Activity activity, String name) {
        return new File(activity.getExternalFilesDir(null), name);
    }

    public static Uri getContentUri(Activity activity, String name) {
        // Builds a content Uri through UriTools for the file under the external files directory.
        return UriTools.getImageUriFromFile(activity, getTargetFile(activity, name));
    }

    // Returns null on success, else the exception.
    public static Exception copyUri(Context context, Uri uri, File file) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream may return null, which becomes an exception so every failure yields
            // a non-null result.
            if (in == null) {
                throw new FileNotFoundException("cannot open " + uri);
            }
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        } finally {
            // Both streams are closed on every path, success or failure.
            IOUtil.closeQuietly(in);
            IOUtil.closeQuietly(out);
        }
    }
}
