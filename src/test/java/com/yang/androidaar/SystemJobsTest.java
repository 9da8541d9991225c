/*
 * Checks the system-facing bridge methods of MainActivity. These cover runtime permissions,
 * settings and location screens, notifications, clipboard, toast, links, mail, APK install, device
 * info, advertising id, method lookup, screen orientation and process restart. Each test calls
 * methods by name through UnityTestBase and reads the answers back by callback id. Robolectric
 * shadows set device state beforehand and expose the intents and alarms produced afterwards.
 * Permission requests stay pending until answerPermissions resolves them, so those answers are
 * asserted only after that step.
 */
package com.yang.androidaar;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

public class SystemJobsTest extends UnityTestBase {
    /**
     * Reads the code field of the latest answer under id; an answer must already exist.
     */
    private int code(String id) throws Exception {
        return new JSONObject(answer(id)).getInt("code");
    }

    /**
     * Pops the next plain started activity, or null when nothing was started, which several tests
     * assert.
     */
    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Registers a throwaway activity whose filter matches action, and optionally a data scheme, so
     * that implicit intents for it resolve. CATEGORY_DEFAULT is required because startActivity
     * resolves implicit intents only to filters that declare it.
     */
    private void handler(String action, String scheme) throws Exception {
        ComponentName c = new ComponentName("x.app", "x.app.A");
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) f.addDataScheme(scheme);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test
    public void permissions() throws Exception {
        // Camera is not yet granted, so CheckPerm answers false while ReqPerms waits for the user.
        call("CheckPerm", CAMERA, "p1");
        call("ReqPerms", "[\"" + CAMERA + "\",\"" + RECORD_AUDIO + "\"]", "p2");
        assertEquals("false", answer("p1"));
        assertNull(answer("p2"));
        // Granting both answers p2 with a JSON object keyed by each requested permission.
        answerPermissions(true);
        JSONObject j = new JSONObject(answer("p2"));
        assertTrue(j.length() == 2 && j.getBoolean(CAMERA) && j.getBoolean(RECORD_AUDIO));
        call("CheckPerm", CAMERA, "p3");
        // Tips01 on a permission already held answers an empty string at once, without a request.
        call("Tips01", CAMERA, "p4");
        assertEquals("true", answer("p3"));
        assertEquals("", answer("p4"));
        // For a permission not yet held, Tips01 requests it and answers an empty string even when
        // it is denied.
        call("Tips01", ACCESS_FINE_LOCATION, "p5");
        assertNull(answer("p5"));
        answerPermissions(false);
        assertEquals("", answer("p5"));
        // Tips03 reports the outcome as text: false after the denial here, and true after the
        // grant for p7. Each request is answered before the next one is made, because
        // answerPermissions clears the pending flag that would otherwise cancel the second
        // request.
        call("Tips03", ACCESS_FINE_LOCATION, "p6");
        assertNull(answer("p6"));
        answerPermissions(false);
        call("Tips03", ACCESS_COARSE_LOCATION, "p7");
        answerPermissions(true);
        assertEquals("false", answer("p6"));
        assertEquals("true", answer("p7"));
    }

    @Test
    public void settingsScreens() throws Exception {
        // Opens the app details screen for this package and answers true.
        call("AppSettings", "", "s1");
        Intent i = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.yang.androidaar", i.getDataString());
        assertEquals("true", answer("s1"));
        // No activity handles x.GO yet, so GotoAction answers false and starts nothing; once
        // handler registers one, it starts the action and answers true.
        call("GotoAction", "x.GO", "s2");
        assertEquals("false", answer("s2"));
        assertNull(next());
        handler("x.GO", null);
        call("GotoAction", "x.GO", "s3");
        assertEquals("x.GO", next().getAction());
        assertEquals("true", answer("s3"));
        // With both providers off, OpenLocSettions opens the location settings for result and
        // answers only when that screen returns.
        ShadowLocationManager lm = shadowOf(main.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        call("OpenLocSettions", "", "s4");
        assertNull(answer("s4"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, finishStarted(0, null).getAction());
        // Both providers are still off on return, which yields code 12; with the network provider
        // on, s5 gets code 0.
        assertEquals(12, code("s4"));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        call("OpenLocSettions", "", "s5");
        finishStarted(0, null);
        assertEquals(0, code("s5"));
    }

    @Test
    public void notificationsClipboardToast() throws Exception {
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        // CheckNotificationOpen answers the current enabled state as true or false.
        shadowOf(nm).setNotificationsEnabled(false);
        call("CheckNotificationOpen", "", "n1");
        shadowOf(nm).setNotificationsEnabled(true);
        call("CheckNotificationOpen", "", "n2");
        assertEquals("false", answer("n1"));
        assertEquals("true", answer("n2"));
        // The clipboard starts empty and answers an empty string; after CopyText it returns the
        // copied text.
        call("GetClipboardContent", "", "c1");
        call("CopyText", "hi", "c2");
        call("GetClipboardContent", "", "c3");
        assertEquals("", answer("c1"));
        assertEquals("hi", answer("c3"));
        call("Toast", "hey", "t1");
        assertEquals("hey", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksMailApk() throws Exception {
        call("OpenUrl", "https://x.org/a", "u1");
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://x.org/a", i.getDataString());
        // GoogleMarket opens a VIEW intent whose data ends in details?id= followed by the given
        // package name.
        call("GoogleMarket", "com.x", "u2");
        i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString().endsWith("details?id=com.x"));
        assertEquals("true", answer("u1"));
        assertEquals("true", answer("u2"));
        // GGSendEmail needs a SENDTO handler for mailto before it can start. Its intent carries
        // the to field as mailto data and as the EXTRA_EMAIL array, plus the subject and body.
        handler(Intent.ACTION_SENDTO, "mailto");
        call("GGSendEmail", "{\"to\":\"a@b.c\",\"subject\":\"S\",\"body\":\"B\"}", "m1");
        i = next();
        assertEquals("mailto:a@b.c", i.getDataString());
        assertArrayEquals(new String[] {"a@b.c"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("S", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("B", i.getStringExtra(Intent.EXTRA_TEXT));
        // Malformed JSON answers code 6, while the good request answered 0.
        call("GGSendEmail", "{", "m2");
        assertEquals(0, code("m1"));
        assertEquals(6, code("m2"));
        // The file must exist under getFilesDir, which the provider serves under the files path,
        // giving the content URI checked below.
        File f = new File(main.getFilesDir(), "g.apk");
        assertTrue(f.createNewFile());
        call("InstallApk", f.getPath(), "a1");
        i = next();
        assertEquals("content://com.yang.androidaar.fileprovider/files/g.apk", i.getDataString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // A path with no file answers code 7 and starts no install.
        call("InstallApk", f.getPath() + "x", "a2");
        assertEquals(0, code("a1"));
        assertEquals(7, code("a2"));
        assertNull(next());
    }

    @Test
    public void phoneInfoAdIdReflectOrient() throws Exception {
        // The player prefs value and the version name are both changed before a new activity is
        // built, so PhoneInfo runs on an activity created after both changes.
        main.getSharedPreferences(main.getPackageName() + ".v2.playerprefs", 0).edit().putInt(AppConstants.thirdSdkKey, 5).commit();
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.2";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        call("PhoneInfo", "", "i1");
        JSONObject j = new JSONObject(answer("i1"));
        assertEquals("0.0.1", j.getString("sdkVersion"));
        assertEquals(30, j.getInt("flags"));
        assertEquals(5, j.getInt("thirdSdk"));
        assertEquals("com.yang.androidaar", j.getString("package"));
        assertEquals("1.2", j.getString("appVersion"));
        assertEquals(Locale.getDefault().getLanguage(), j.getString("language"));
        assertEquals(TimeZone.getDefault().getID(), j.getString("timeZone"));
        // The advertising id is answered from background work, so awaitAnswer polls for it; a
        // second request returns the same id.
        call("GGAdid", "", "g1");
        String id = awaitAnswer("g1");
        call("GGAdid", "", "g2");
        assertFalse(id.isEmpty());
        assertEquals(id, awaitAnswer("g2"));
        // IsFuncExist looks up a method by name with the listed parameter types. A known name with
        // two strings answers true, while an unknown name or malformed JSON answers false.
        call("IsFuncExist", "{\"func\":\"CopyText\",\"typeArr\":[\"string\",\"string\"]}", "r1");
        call("IsFuncExist", "{\"func\":\"Nope\",\"typeArr\":[\"string\",\"string\"]}", "r2");
        call("IsFuncExist", "{", "r3");
        assertEquals("true", answer("r1"));
        assertEquals("false", answer("r2"));
        assertEquals("false", answer("r3"));
        // Orientation 0 leaves the activity's requested orientation at 0, and the call answers an
        // empty string.
        call("ScreenOrient", "0", "o1");
        assertEquals(0, main.getRequestedOrientation());
        assertEquals("", answer("o1"));
    }

    @Test
    public void killAndRestart() throws Exception {
        int pid = android.os.Process.myPid();
        ShadowAlarmManager am = shadowOf(main.getSystemService(AlarmManager.class));
        // Malformed JSON makes RestartApplication schedule no alarm and leave the process alive.
        call("RestartApplication", "{", "k1");
        assertNull(am.peekNextScheduledAlarm());
        assertFalse(ShadowProcess.wasKilled(pid));
        call("KillSelf", "", "k2");
        assertTrue(ShadowProcess.wasKilled(pid));
        // Clears the kill recorded by KillSelf, so the final assertion reflects only the restart.
        ShadowProcess.clearKilledProcesses();
        long now = System.currentTimeMillis();
        // A time of 100 schedules an alarm no earlier than 200 ms after now, whose pending intent
        // opens MainActivity, and then the process is killed.
        call("RestartApplication", "{\"time\":100}", "k3");
        ShadowAlarmManager.ScheduledAlarm a = am.getNextScheduledAlarm();
        assertTrue(a.triggerAtTime >= now + 200);
        assertEquals(MainActivity.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(pid));
    }
}
