/*
 * Tests the Unity-facing photo calls (camera, gallery and their Ext forms) and OSS upload and
 * download. Robolectric's record of started activities stands in for the camera, picker and crop
 * apps. Each test finds the file an intent should write, writes a PNG there itself, then finishes
 * the activity with a result code and checks the JSON answered to the call id. Uploads and
 * downloads go to a local StubServer that keeps objects in memory, keyed by bucket/object.
 */
package com.yang.androidaar;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;


import com.yang.androidaar.oss.UriTools;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import stubserver.StubServer;

public class PhotoAndOssTest extends UnityTestBase {
    /**
     * Writes a blank ARGB PNG of the given size, creating parent folders first, and returns the
     * same file so calls can be chained.
     */
    private static File png(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Peeks without removing, so repeated calls return the same pending intent.
     */
    private Intent next() {
        return shadowOf(main).peekNextStartedActivityForResult().intent;
    }

    private File out(Intent i) {
        // Turns the intent's EXTRA_OUTPUT URI back into a file through UriTools, the place the
        // camera or crop app would write.
        return new File(UriTools.getPathFromUri(main, i.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
    }

    private File pic(String name) {
        return new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
    }

    // Sizes are read with ImageDecoder, which Robolectric's legacy graphics decodes as 100x100.
    private void image(String id, String name, boolean croped, int size) throws Exception {
        JSONObject a = new JSONObject(answer(id));
        assertEquals(pic(name).getPath(), a.getString("image_path"));
        assertEquals(croped, a.getBoolean("croped"));
        assertEquals(size, a.getInt("width"));
        assertEquals(size, a.getInt("height"));
    }

    @Test
    public void camera() throws Exception {
        grant(CAMERA); // storage write can't be granted from Android 13 on
        // Without crop, the photo written to avatar_tmp.jpg is copied byte for byte to avatar.jpg.
        call("ImageFromCamera", "{\"image\":\"avatar\",\"crop\":false}", "c1");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next().getAction());
        File tmp = png(out(next()), 40, 30);
        assertEquals(pic("avatar_tmp.jpg"), tmp);
        finishStarted(RESULT_OK, null);
        image("c1", "avatar.jpg", false, 100);
        assertArrayEquals(bytes(tmp), bytes(pic("avatar.jpg")));

        // With crop, finishing the camera starts a CROP intent carrying outputX 50. The 200x200
        // file written for it ends up as a 50-pixel-wide avatar.jpg with croped true.
        call("ImageFromCamera", "{\"image\":\"avatar\",\"crop\":true,\"outX\":50,\"outY\":50,\"aspX\":1,\"aspY\":1}", "c2");
        finishStarted(RESULT_OK, null);
        Intent crop = next();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(50, crop.getIntExtra("outputX", 0));
        png(out(crop), 200, 200);
        finishStarted(RESULT_OK, null);
        image("c2", "avatar.jpg", true, 50);
        assertEquals(50, BitmapFactory.decodeFile(pic("avatar.jpg").getPath()).getWidth());

        // A cancel from the camera, or from the crop after a camera success, gives a single {}
        // answer; payloads proves c4 gets exactly one.
        call("ImageFromCamera", "{\"image\":\"avatar\",\"crop\":false}", "c3");
        finishStarted(RESULT_CANCELED, null);
        assertEquals("{}", answer("c3"));
        call("ImageFromCamera", "{\"image\":\"avatar\",\"crop\":true,\"outX\":50,\"outY\":50,\"aspX\":1,\"aspY\":1}", "c4");
        finishStarted(RESULT_OK, null);
        finishStarted(RESULT_CANCELED, null);
        assertEquals(Arrays.asList("{}"), payloads("c4"));
    }

    @Test
    public void cameraDeniedAndBadJson() throws Exception {
        // Nothing is granted, so this call asks for permissions and the next two meet a pending
        // request.
        call("ImageFromCamera", "{\"image\":\"a\",\"crop\":false}", "c1");
        // A request made while another is pending is answered at once with no results.
        call("ImageFromImageGraps", "{\"image\":\"b\",\"crop\":false}", "g1");
        call("ImageFromCamera", "{\"image\":\"a\",\"crop\":false}", "c1");
        // Denying the request leaves both c1 and g1 unanswered.
        answerPermissions(false);
        assertNull(answer("c1"));
        assertNull(answer("g1"));
        grant(CAMERA, READ_MEDIA_IMAGES);
        // Malformed JSON and a missing image name are each answered {} and each sent to ErrReport,
        // so two reports appear.
        call("ImageFromCamera", "{bad", "c2");
        call("ImageFromImageGraps", "{\"crop\":true}", "c3");
        assertEquals(2, payloads("ErrReport").size());
        assertEquals("{}", answer("c2"));
        assertEquals("{}", answer("c3"));
    }

    @Test
    public void gallery() throws Exception {
        // The picked file: URI is copied byte for byte to Pictures/pick.jpg, and a cancelled pick
        // answers {}.
        grant(READ_MEDIA_IMAGES); // the read permission from Android 13 on
        call("ImageFromImageGraps", "{\"image\":\"pick\",\"crop\":false}", "g1");
        assertEquals(Intent.ACTION_PICK, next().getAction());
        File src = png(new File(main.getCacheDir(), "src.png"), 20, 10);
        finishStarted(RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        image("g1", "pick.jpg", false, 100);
        assertArrayEquals(bytes(src), bytes(pic("pick.jpg")));
        call("ImageFromImageGraps", "{\"image\":\"pick\",\"crop\":false}", "g2");
        finishStarted(RESULT_CANCELED, null);
        assertEquals("{}", answer("g2"));
    }

    @Test
    public void noCropAppFallback() throws Exception {
        grant(READ_MEDIA_IMAGES);
        call("ImageFromImageGraps", "{\"image\":\"pick\",\"crop\":true,\"outX\":300,\"outY\":300,\"aspX\":1,\"aspY\":1}", "g1");
        File src = png(new File(main.getFilesDir(), "src.png"), 20, 10);
        // checkActivities(true) makes starting an intent that no app handles fail. With no crop
        // app, the pick is kept uncropped: croped is false and the bytes match the source.
        shadowOf(main.getApplication()).checkActivities(true);
        finishStarted(RESULT_OK, new Intent().setData(UriTools.getImageUriFromFile(main, src)));
        image("g1", "pick.jpg", false, 100);
        assertArrayEquals(bytes(src), bytes(pic("pick.jpg")));
    }

    @Test
    public void cameraExt() throws Exception {
        grant(CAMERA);
        // The Ext form writes the named file under the external files root rather than Pictures.
        // It answers code 0 with the name in msg, or with an empty msg on cancel.
        call("ImageFromCameraExt", "{\"output\":\"shot.jpg\"}", "e1");
        assertEquals(new File(main.getExternalFilesDir(null), "shot.jpg"), out(next()));
        finishStarted(RESULT_OK, null);
        assertEquals("{\"code\":0,\"msg\":\"shot.jpg\"}", answer("e1"));
        call("ImageFromCameraExt", "{\"output\":\"shot.jpg\"}", "e2");
        finishStarted(RESULT_CANCELED, null);
        assertEquals("{\"code\":0,\"msg\":\"\"}", answer("e2"));
    }

    @Test
    public void galleryExt() throws Exception {
        grant(WRITE_EXTERNAL_STORAGE);
        call("ImageFromImageGrapsExt", "{\"output\":\"pick.jpg\"}", "e1");
        File src = png(new File(main.getCacheDir(), "src.png"), 20, 10);
        finishStarted(RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        assertEquals("{\"code\":0,\"msg\":\"pick.jpg\"}", answer("e1"));
        assertArrayEquals(bytes(src), bytes(new File(main.getExternalFilesDir(null), "pick.jpg")));
        call("ImageFromImageGrapsExt", "{\"output\":\"pick.jpg\"}", "e2");
        // A picked URI whose file does not exist answers code 16.
        finishStarted(RESULT_OK, new Intent().setData(Uri.fromFile(new File("/none.png"))));
        assertEquals(16, new JSONObject(answer("e2")).getInt("code"));
    }

    @Test
    public void extDenied() throws Exception {
        // Denying permissions to either Ext call answers code 15.
        call("ImageFromCameraExt", "{\"output\":\"shot.jpg\"}", "e1");
        answerPermissions(false);
        call("ImageFromImageGrapsExt", "{\"output\":\"pick.jpg\"}", "e2");
        answerPermissions(false);
        assertEquals(15, new JSONObject(answer("e1")).getInt("code"));
        assertEquals(15, new JSONObject(answer("e2")).getInt("code"));
    }

    /**
     * Builds the OSS request JSON; endpoint and signUrl both point at the stub server, with
     * signing at /sign.
     */
    private static String oss(StubServer s, File img, String object) {
        return "{\"imgPath\":\"" + img + "\",\"bucket\":\"game-bucket\",\"object\":\"" + object + "\",\"endpoint\":\""
                + s.baseUrl() + "\",\"signUrl\":\"" + s.baseUrl() + "/sign\",\"token\":\"t\",\"uid\":\"u\"}";
    }

    @Test
    public void uploadDownloadAndMissingKey() throws Exception {
        StubServer s = new StubServer();
        s.begin();
        try {
            // Upload stores the file's bytes under game-bucket/a/up.png in the stub, and a missing
            // local file answers succ false.
            File img = png(new File(main.getFilesDir(), "up.png"), 8, 6);
            call("UploadImage", oss(s, img, "a/up.png"), "u1");
            JSONObject a = new JSONObject(awaitAnswer("u1"));
            assertTrue(a.getBoolean("succ"));
            assertEquals("a/up.png", a.getString("object"));
            assertEquals(img.getPath(), a.getString("image_path"));
            assertArrayEquals(bytes(img), s.objects.get("game-bucket/a/up.png"));
            call("UploadImage", oss(s, new File("/none.png"), "b.png"), "u2");
            assertFalse(new JSONObject(answer("u2")).getBoolean("succ"));

            // Download creates the dl folder and writes the object's bytes, which decode back to
            // the 8-pixel-wide image. An absent object, or a target that is a folder, answers succ
            // false.
            File dl = new File(main.getFilesDir(), "dl/down.png");
            call("DownloadImage", oss(s, dl, "a/up.png"), "d1");
            assertTrue(new JSONObject(awaitAnswer("d1")).getBoolean("succ"));
            assertEquals(8, BitmapFactory.decodeFile(dl.getPath()).getWidth());
            call("DownloadImage", oss(s, dl, "absent.png"), "d2");
            assertFalse(new JSONObject(awaitAnswer("d2")).getBoolean("succ"));
            call("DownloadImage", oss(s, main.getFilesDir(), "a/up.png"), "d4"); // can't be saved over a folder
            assertFalse(new JSONObject(awaitAnswer("d4")).getBoolean("succ"));

            // Renaming bucket or signUrl to x removes a required key. Even after the wait these
            // calls get no answer, and the stub still holds only the first object.
            call("UploadImage", oss(s, img, "c.png").replace("\"bucket\"", "\"x\""), "u3");
            call("DownloadImage", oss(s, dl, "c.png").replace("\"signUrl\"", "\"x\""), "d3");
            Thread.sleep(500);
            settle();
            assertNull(answer("u3"));
            assertNull(answer("d3"));
            assertEquals(1, s.objects.size());
        } finally {
            s.end();
        }
    }
}
