package com.yang.androidaar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Launched by ExampleMain (not a test: its name doesn't end in Test). Starts the server stand-in,
 * writes pack.db, starts MainActivity as Unity does and calls its methods by name, one a line of
 * the calls file: Method, param and callbackId separated by tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        server.begin();
        String pack = "{\"status\":3,\"packId\":1001,\"channel\":\"google\",\"subChannel\":\"s1\",\"host\":\"" + server.baseUrl() + "/report\"}";
        File packDb = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pack.db");
        // Written with the key PackDbOpener.open decrypts with, and before the activity is built.
        Files.write(packDb.toPath(), CryptoUtils.encryptAes(pack.getBytes(StandardCharsets.UTF_8), AppConstants.packDbKey));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.SetCallArgs("GameRoot", "OnCallback");
        main.SetPersistCallArgs("GameRoot", "OnEvent");
        settle();
        for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath(), StandardCharsets.UTF_8)) {
            // The -1 limit keeps trailing empty fields, so "Method\tparam\t" still yields an empty
            // callbackId.
            String[] call = line.replace("${server}", server.baseUrl()).split("\t", -1);
            // Lines with fewer than three fields and lines starting with # are skipped.
            if (call.length < 3 || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + call[0] + "(" + call[1] + ", " + call[2] + ")");
            // The method must be public and take two Strings; otherwise the lookup throws and
            // fails the run.
            main.getClass().getMethod(call[0], String.class, String.class).invoke(main, call[1], call[2]);
            settle();
        }
        System.out.println("reports received by the server stand-in: " + server.reports);
        server.end();
    }

    /** Runs the main looper until no new message has reached Unity for a second (ten at most). */
    private static void settle() throws InterruptedException {
        int quiet = 0;
        // Stops after ten quiet 100 ms rounds, or after 100 rounds (about ten seconds) in any
        // case.
        for (int i = 0; i < 100 && quiet < 10; i++) {
            int before = UnityPlayer.messages.size();
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post to the looper.
            Thread.sleep(100);
            quiet = UnityPlayer.messages.size() == before ? quiet + 1 : 0;
        }
    }
}
