/*
 * Shared base for the bridge tests. Before each test it clears static state left by earlier tests,
 * starts MainActivity under Robolectric, sets the callback object and method names, and empties
 * the recorded UnitySendMessage list. Tests invoke bridge methods by name with call, which idles
 * the main looper, and then read payloads back by callback id or event name. finishStarted and
 * answerPermissions play the user's side of the screens and permission dialogs that the activity
 * starts.
 */
package com.yang.androidaar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts MainActivity as Unity does and reads the answers at UnityPlayer.UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase {
    /**
     * Kept so tests can move the activity through lifecycle states, such as pause.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void startGame() throws Exception {
        // Must run before the activity is built, so that its creation makes new instances instead
        // of reusing ones left by the previous test.
        resetSingletons();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.SetCallArgs("Game", "OnCallback");
        main.SetPersistCallArgs("Game", "OnEvent");
        // Drops messages sent during setup, so payloads sees only what the test itself causes.
        UnityPlayer.messages.clear();
    }

    /** Singletons outlive a test in Robolectric's sandbox; the app builds them anew per process. */
    private static void resetSingletons() throws Exception {
        // Class.forName throws if a listed name does not exist, so this list must match the
        // package.
        for (String name : new String[] {"ActivityHelper", "LaunchReporter", "PackDatabase", "firebase.FirebaseInit",
                "network.NetworkChecker", "oss.PhotoManager", "oss.PicTool", "oss.AliyunOSSHelper", "share.FacebookManager",
                "share.GoogleManager", "analytics.FacebookEventLogger", "ui.ProgressOverlay", "signal.SignalStrengthMonitor",
                "task.TaskScheduler", "webview.WebviewManager", "paytm.PaytmHelper"}) {
            for (Field field : Class.forName("com.yang.androidaar." + name).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Only reassignable static reference fields are cleared; primitives, Strings and
                // finals keep their values.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive() && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // FileProvider keeps path roots per authority in a static map, which is cleared here for
        // the same reason.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Sign-in state in both SDKs is reset, so each test begins logged out.
        com.facebook.AccessToken.setCurrentAccessToken(null);
        new com.google.android.gms.auth.api.signin.GoogleSignInClient().signOut();
    }

    protected void call(String method, String param, String callbackId) throws Exception {
        // The target must be a public method taking two Strings; any exception inside it surfaces
        // as InvocationTargetException.
        main.getClass().getMethod(method, String.class, String.class).invoke(main, param, callbackId);
        settle();
    }

    protected static void settle() {
        // Runs the tasks already due on the main looper without moving its clock, so answers
        // posted there arrive before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every payload sent under that callback id or event name, oldest first. */
    protected static List<String> payloads(String name) throws Exception {
        List<String> found = new ArrayList<>();
        // The third element of each message is a JSON object whose method field holds the callback
        // id or event name and whose param field holds the payload.
        for (String[] message : UnityPlayer.messages.toArray(new String[0][])) {
            JSONObject json = new JSONObject(message[2]);
            if (name.equals(json.getString("method"))) {
                found.add(json.getString("param"));
            }
        }
        return found;
    }

    /** The last payload under that name, or null. */
    protected static String answer(String name) throws Exception {
        List<String> found = payloads(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Waits up to ten seconds for an answer that background work sends. */
    protected static String awaitAnswer(String name) throws Exception {
        // Polls up to 100 times at 100 ms intervals, settling each time so results posted to the
        // main thread get delivered; it returns null if none arrives.
        for (int i = 0; i < 100 && answer(name) == null; i++) {
            settle();
            Thread.sleep(100);
        }
        return answer(name);
    }

    protected void grant(String... permissions) {
        shadowOf(main.getApplication()).grantPermissions(permissions);
    }

    /** The user answers the last permission request. */
    protected void answerPermissions(boolean granted) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Every requested permission gets the same result.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application first means checks made inside the callback see the
        // permission as held.
        if (granted) {
            grant(request.requestedPermissions);
        }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
        // As the system's answer does, end the pending request so the next one is not cancelled.
        Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        pending.set(main, false);
    }

    /** The activity last started for result finishes with that result; returns what was started. */
    protected Intent finishStarted(int resultCode, Intent data) {
        // Requires an activity started for result; it is taken off the shadow's queue, so each
        // started screen is finished only once.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Routes the result to onActivityResult with the request code used when that intent was
        // started.
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        settle();
        return started.intent;
    }
}
