/*
 * Drives MainActivity through Robolectric to check launch behaviour, how replies are routed to
 * Unity, log levels, lifecycle messages, the launch report and its retries, pack.db handling and
 * Firebase pushes. Launch reports go to a local StubServer, whose recorded requests the tests read
 * back. pack.db is written AES-encrypted with the app key so the report code can find its host.
 * The report finishes on another thread, so the tests poll for up to about 30 s.
 */
package com.yang.androidaar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.yang.androidaar.analytics.PackDbOpener;
import com.yang.androidaar.firebase.MessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubserver.StubServer;

public class LaunchAndRoutingTest extends UnityTestBase {
    /**
     * The reply JSON for success with an empty message.
     */
    private static final String OK0 = "{\"code\":0,\"msg\":\"\"}";
    private final StubServer server = new StubServer();
    /**
     * One-element array so the lambda in report can store the code; -1 means no answer yet.
     */
    private final int[] code = {-1};

    @After
    public void stop() {
        server.end();
    }

    private File file(String name) {
        return new File(main.getFilesDir(), name);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
    }

    private void pack(int packId, String host) throws Exception {
        // A pack record with the given packId and host, plus the channel and subChannel that
        // launchReport expects echoed in the report.
        String json = "{\"status\":3,\"packId\":" + packId + ",\"channel\":\"google\",\"subChannel\":\"s1\",\"host\":\"" + host + "\"}";
        Files.write(file("pack.db").toPath(), CryptoUtils.encryptAes(json.getBytes("UTF-8"), AppConstants.packDbKey));
    }

    private int report() throws Exception {
        code[0] = -1;
        // Polls every 100 ms for up to 300 rounds, so a report that never answers returns -1 after
        // about 30 s.
        LaunchReporter.getInstance().report(main, null, (c, m) -> code[0] = c);
        for (int i = 0; i < 300 && code[0] < 0; i++) Thread.sleep(100);
        return code[0];
    }

    private boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void start() throws Exception {
        // The launch done in UnityTestBase leaves an alert titled Tips, and no token file exists
        // yet.
        assertEquals("Tips", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(file("firebaseId.txt").exists());
        // Prefs saved here must be read by the next launch: its_thirdsdk 5 shows up as thirdSdk in
        // PhoneInfo, and the launch writes nothing under the LaunchReport tag.
        main.getSharedPreferences(main.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putInt("its_loglevel", 2).putInt("its_thirdsdk", 5).commit();
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("--- LaunchReport").isEmpty());
        call("PhoneInfo", "", "p");
        assertEquals(5, new JSONObject(answer("p")).getInt("thirdSdk"));
    }

    @Test
    public void routing() throws Exception {
        // The reply to c1 goes to the target set by SetCallArgs, and the Pause event goes to the
        // target set by SetPersistCallArgs. Each message wraps method and param in JSON, and
        // Pause's param is OK0 as a quoted string.
        main.SetCallArgs("Obj", "M");
        main.SetPersistCallArgs("Obj2", "M2");
        call("SetLogLevel", "1", "c1");
        controller.pause();
        assertArrayEquals(new String[] {"Obj", "M", "{\"method\":\"c1\",\"param\":\"\"}"}, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[] {"Obj2", "M2", "{\"method\":\"Pause\",\"param\":" + JSONObject.quote(OK0) + "}"},
                UnityPlayer.messages.get(1));
    }

    @Test
    public void logLevel() throws Exception {
        // After level 3 a debug line is dropped. After 1 and then the non-numeric "x", only the
        // error line reaches tag T, and the bad value is answered with an empty string.
        call("SetLogLevel", "3", "l1");
        LogUtil.logDebug("T", "d");
        assertFalse(logged("T", "d"));
        call("SetLogLevel", "1", "l2");
        call("SetLogLevel", "x", "l3");
        LogUtil.logDebug("T", "d");
        LogUtil.logError("T", "e");
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertTrue(logged("T", "e"));
        assertEquals("", answer("l3"));
    }

    @Test
    public void lifecycle() throws Exception {
        // A deep link opened through SchemeActivity is forwarded to MainActivity. Its query a=1
        // arrives as the msg of the next Resume only once, and the following Resume has an empty
        // msg.
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("androidaar://h/p?a=1"))).setup().get();
        controller.newIntent(shadowOf(scheme).getNextStartedActivity());
        controller.pause().resume();
        assertEquals(OK0, answer("Pause"));
        assertEquals("{\"code\":0,\"msg\":\"a=1\"}", answer("Resume"));
        controller.pause().resume();
        assertEquals(OK0, answer("Resume"));
    }

    @Test
    public void launchReport() throws Exception {
        // The first launch sends one report carrying the pack fields plus deviceInfo and phoneInfo
        // as JSON strings, and it stores the server reply in reportRsp.db.
        server.begin();
        pack(1001, server.baseUrl() + "/report");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits on the log's success line rather than the server, up to about 30 s.
        for (int i = 0; i < 300 && !logged("--- LaunchReport", "doReport success"); i++) Thread.sleep(100);
        assertEquals(1, server.reports.size());
        JSONObject sent = new JSONObject(server.reports.get(0));
        assertEquals(1001, sent.getInt("packId"));
        assertEquals("google", sent.getString("channel"));
        assertEquals("s1", sent.getString("subChannel"));
        assertTrue(new JSONObject(sent.getString("deviceInfo")).has("sdkInt"));
        assertEquals(main.getPackageName(), new JSONObject(sent.getString("phoneInfo")).getString("package"));
        assertEquals("{\"code\":0,\"msg\":\"ok\"}", read("reportRsp.db"));
        // With the reply stored, a second launch and a direct report() both succeed with code 0,
        // and the server still holds only one request.
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(logged("--- LaunchReport", "doReport success, msg: --- already report"));
        assertEquals(0, report());
        assertEquals(1, server.reports.size());
    }

    @Test
    public void retries() throws Exception {
        server.begin();
        // With the server answering 500, one report makes 4 requests and ends with code 4. A
        // second report makes 4 more, and no reply file is written.
        server.reportStatus = 500;
        pack(1001, server.baseUrl() + "/report");
        assertEquals(4, report());
        assertEquals(4, server.reports.size());
        assertEquals(4, report());
        assertEquals(8, server.reports.size());
        assertFalse(file("reportRsp.db").exists());
    }

    @Test
    public void badPackDb() throws Exception {
        // Each case ends with code 6: no pack.db, bytes that PackDbOpener cannot open, packId 0,
        // or a blank host.
        assertEquals(6, report());
        Files.write(file("pack.db").toPath(), "junk".getBytes());
        assertNull(PackDbOpener.open(file("pack.db").getPath()));
        assertEquals(6, report());
        // cachedDatabase is set to null by reflection before the last case, so that case is not
        // answered from an earlier load.
        Field cache = PackDatabase.class.getDeclaredField("cachedDatabase");
        cache.setAccessible(true);
        pack(0, "http://h/report");
        assertEquals(6, report());
        cache.set(null, null);
        pack(7, " ");
        assertEquals(6, report());
    }

    @Test
    public void push() throws Exception {
        // A data-only message gives no FirebasePush answer. One with the gcm.n.* notification keys
        // gives title, body, imageURL and a data object holding only the plain keys. A new token
        // is written to firebaseId.txt.
        MessagingService service = Robolectric.setupService(MessagingService.class);
        Bundle data = new Bundle();
        data.putString("k", "v");
        service.onMessageReceived(new RemoteMessage(data));
        assertNull(answer("FirebasePush"));
        Bundle note = new Bundle(data);
        note.putString("gcm.n.e", "1");
        note.putString("gcm.n.title", "50% off");
        note.putString("gcm.n.body", "B");
        note.putString("gcm.n.image", "http://i/x.png");
        service.onMessageReceived(new RemoteMessage(note));
        JSONObject push = new JSONObject(answer("FirebasePush"));
        assertEquals("50% off", push.getString("title"));
        assertEquals("B", push.getString("body"));
        assertEquals("http://i/x.png", push.getString("imageURL"));
        assertEquals("{\"k\":\"v\"}", push.getJSONObject("data").toString());
        service.onNewToken("tok1");
        assertEquals("tok1", read("firebaseId.txt"));
    }
}
