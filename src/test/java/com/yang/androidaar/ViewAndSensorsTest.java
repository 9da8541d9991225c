/*
 * Exercises the on-screen and sensor bridge methods: the splash overlay, network and cell-signal
 * watching, location fixes with timeouts, the in-app WebView with its back-key handling, and the
 * repeating task scheduler. Time-dependent paths advance the main looper clock with idle, so
 * timeouts fire without real waiting. The location tests check that each request ends with exactly
 * one answer and that its update listeners are removed, whichever comes first of fix, pause or
 * timeout.
 */
package com.yang.androidaar;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yang.androidaar.task.TaskScheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;

public class ViewAndSensorsTest extends UnityTestBase {
    /**
     * Root content view of the activity, which holds the player view as its first child and an
     * opened WebView as its last.
     */
    private ViewGroup content() {
        return main.findViewById(android.R.id.content);
    }

    private ShadowLocationManager loc() {
        return shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a fix for the given provider, stamped with the current wall-clock time.
     */
    private static Location fix(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Makes a connected network of the given ConnectivityManager type the active one.
     */
    private void net(int type) {
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
    }

    /**
     * Advances the main looper clock by the given seconds and runs every task that becomes due,
     * which is how timeouts are reached.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns the whole parsed answer, not only its code field.
     */
    private static JSONObject code(String cb) throws Exception {
        return new JSONObject(answer(cb));
    }

    @Test
    public void splash() throws Exception {
        // The overlay is the player view's last child; its child 0 is the progress bar and its
        // child 1 is the tip text.
        ViewGroup player = (ViewGroup) content().getChildAt(0);
        int n = player.getChildCount();
        ViewGroup overlay = (ViewGroup) player.getChildAt(n - 1);
        call("ProgressTips", "Loading", "");
        call("SetProgress", "40", "");
        assertEquals("Loading", ((TextView) overlay.getChildAt(1)).getText().toString());
        assertEquals(40, ((ProgressBar) overlay.getChildAt(0)).getProgress());
        // HideSplash detaches the overlay, leaving the player with one child fewer.
        call("HideSplash", "", "");
        assertEquals(n - 1, player.getChildCount());
        assertNull(overlay.getParent());
    }

    @Test
    public void netWatch() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        net(ConnectivityManager.TYPE_WIFI);
        // Starting the watch answers the current network at once and registers a connectivity
        // receiver on the application.
        call("NetCheckStart", "", "net");
        assertEquals(Collections.singletonList("{\"net_connect\":true,\"type\":\"Wifi\"}"), payloads("net"));
        assertTrue(shadowOf(main.getApplication()).hasReceiverForIntent(change));
        net(ConnectivityManager.TYPE_MOBILE);
        // A connectivity broadcast after the type changes sends a second payload under the first
        // id.
        main.sendBroadcast(change);
        settle();
        assertEquals("{\"net_connect\":true,\"type\":\"Mobile\"}", answer("net"));
        call("NetCheckStop", "", "");
        assertFalse(shadowOf(main.getApplication()).hasReceiverForIntent(change));
        // After a stop, starting again under a new id answers once with the current state. The
        // final broadcast after the second stop adds nothing to either id.
        call("NetCheckStart", "", "net2");
        assertEquals("{\"net_connect\":true,\"type\":\"Mobile\"}", answer("net2"));
        call("NetCheckStop", "", "");
        net(ConnectivityManager.TYPE_WIFI);
        main.sendBroadcast(change);
        settle();
        assertEquals(2, payloads("net").size());
        assertEquals(1, payloads("net2").size());
    }

    /**
     * Installs an LTE signal strength with the given RSRP in the shadow telephony manager.
     */
    private void level(int rsrp) {
        CellSignalStrength lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build();
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE))
                .setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(lte)).build());
    }

    @Test
    public void signal() throws Exception {
        // Before monitoring starts, the level answers 0.
        call("SigalCheck", "", "s0");
        assertEquals("0", answer("s0"));
        call("SigalStart", "", "");
        level(-80);
        call("SigalCheck", "", "s1");
        assertEquals("4", answer("s1"));
        // After stopping, the weaker signal is not picked up, and the last level, 4, is still
        // reported.
        call("SigalStop", "", "");
        level(-110);
        call("SigalCheck", "", "s2");
        assertEquals("4", answer("s2"));
    }

    @Test
    public void locationFixAnswersOnce() throws Exception {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // With permissions granted and a five-second timeout, the request registers location
        // update listeners.
        call("GoogleLoc", "{\"timeout\":5}", "g");
        assertFalse(loc().getLocationUpdateListeners().isEmpty());
        // A GPS fix answers code 0 with a one-element JSON array giving latitude, longitude and
        // type Gps, and the listeners are then removed.
        loc().simulateLocation(fix(GPS_PROVIDER, 1.5, 2.5));
        settle();
        JSONObject a = code("g");
        assertEquals(0, a.getInt("code"));
        JSONObject p = new JSONArray(a.getString("msg")).getJSONObject(0);
        assertEquals(1.5, p.getDouble("latitude"), 0);
        assertEquals(2.5, p.getDouble("longitude"), 0);
        assertEquals("Gps", p.getString("type"));
        assertTrue(loc().getLocationUpdateListeners().isEmpty());
        // Going past the timeout must neither log a timeout nor send a second payload.
        idle(6);
        assertFalse(ShadowLog.getLogsForTag("--- LocationHelper").stream().anyMatch(l -> l.msg.contains("timeout")));
        assertEquals(1, payloads("g").size());
    }

    @Test
    public void locationPausedFirstAnswersOnce() throws Exception {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        call("GoogleLoc", "{\"timeout\":5}", "g");
        // The activity is paused without settling after the fix. Once the timeout has passed, the
        // request still ends with a single answer of code 1 and no listeners.
        loc().simulateLocation(fix(GPS_PROVIDER, 1, 2));
        controller.pause();
        idle(6);
        assertEquals(1, payloads("g").size());
        assertEquals(1, code("g").getInt("code"));
        assertTrue(loc().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationErrors() throws Exception {
        // Without granted location permissions the call requests them, and a denial answers code
        // 11.
        call("GoogleLoc", "{\"timeout\":5}", "denied");
        answerPermissions(false);
        assertEquals(11, code("denied").getInt("code"));
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // With permissions held but both providers off, the call answers code 12 at once.
        loc().setProviderEnabled(GPS_PROVIDER, false);
        loc().setProviderEnabled(NETWORK_PROVIDER, false);
        call("GoogleLoc", "{\"timeout\":5}", "off");
        assertEquals(12, code("off").getInt("code"));
    }

    @Test
    public void locationTimeout() throws Exception {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // No fix arrives before the five-second timeout, so after six seconds the answer is code
        // 12.
        call("GoogleLoc", "{\"timeout\":5}", "none");
        idle(6);
        assertEquals(12, code("none").getInt("code"));
        // A network fix recorded before the next request is not answered at once. Nothing is
        // answered after four seconds, and at the timeout it comes back as code 0 with type
        // Timeout and that fix's coordinates.
        loc().simulateLocation(fix(NETWORK_PROVIDER, 3, 4));
        call("GoogleLoc", "{\"timeout\":5}", "last");
        idle(4);
        assertNull(answer("last"));
        idle(2);
        JSONObject p = new JSONArray(code("last").getString("msg")).getJSONObject(0);
        assertEquals(0, code("last").getInt("code"));
        assertEquals(3, p.getDouble("latitude"), 0);
        assertEquals("Timeout", p.getString("type"));
        // Idling past the timeout again adds no second payload.
        idle(6);
        assertEquals(1, payloads("last").size());
    }

    @Test
    public void webview() throws Exception {
        call("WebviewOpen", "https://example.com/a", "w");
        // The WebView is added as the last child of the content view and loads the given URL.
        WebView web = (WebView) content().getChildAt(content().getChildCount() - 1);
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page-finished callback answers code 0 with the URL, under the open call's id.
        client.onPageFinished(web, "https://example.com/a");
        assertEquals("https://example.com/a", code("w").getString("msg"));
        assertEquals(0, code("w").getInt("code"));
        // Every method of this proxied request returns true, so any boolean query on it, such as
        // isForMainFrame, answers true; the load error then answers code 7 under the same id.
        WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (o, m, a) -> true);
        client.onReceivedError(web, req, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR"; }
        });
        assertEquals(7, code("w").getInt("code"));
        // WebviewClose detaches the view and answers code 0.
        call("WebviewClose", "", "c");
        assertNull(web.getParent());
        assertEquals(0, code("c").getInt("code"));

        call("WebviewOpen", "https://example.com/b", "w2");
        web = (WebView) content().getChildAt(content().getChildCount() - 1);
        // While a WebView is open, the back key is consumed: onKeyDown returns true, the view is
        // closed, and the event is not marked for tracking.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        settle();
        assertNull(web.getParent());
        assertEquals(0, back.getFlags() & KeyEvent.FLAG_START_TRACKING);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue((back.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0); // went on to the activity (Unity)
    }

    @Test
    public void schedulerIgnoresUnknownIds() {
        int[] runs = {0};
        // Runs every 1000 ms; the returned id is the handle that cancel takes.
        int id = TaskScheduler.getInstance().scheduleRepeating(1000, () -> runs[0]++);
        // Cancelling 0 and an id never issued must leave the task running, so two seconds give two
        // runs.
        TaskScheduler.getInstance().cancel(0);
        TaskScheduler.getInstance().cancel(id + 1);
        idle(2);
        assertEquals(2, runs[0]);
        // Cancelling the real id stops any further runs.
        TaskScheduler.getInstance().cancel(id);
        idle(2);
        assertEquals(2, runs[0]);
    }
}
