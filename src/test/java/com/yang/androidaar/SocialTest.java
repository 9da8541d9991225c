/*
 * Drives the social sign-in, user-info, share, event and payment bridge methods of MainActivity
 * through UnityTestBase. Each launched sign-in or share screen is finished with a chosen result,
 * and the JSON answer sent back under the callback id is then checked. Facebook login state
 * carries across calls within a test, so call order matters. A call made while a token is current
 * skips the login screen, and one made on a fresh start or after logout shows it first.
 */
package com.yang.androidaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SocialTest extends UnityTestBase {
    /**
     * Same values as Activity.RESULT_OK and Activity.RESULT_CANCELED, passed as the result code of
     * a finished screen.
     */
    private static final int OK = -1, NO = 0;
    /**
     * Share payload whose url and quote must reappear as extras on the started share intent.
     */
    private static final String P = "{\"url\":\"http://g.co/a\",\"quote\":\"hi\"}";

    /**
     * Builds result data from alternating key and value strings, so x("token", "t1") puts one
     * extra; an odd count throws when it reads the missing value.
     */
    private static Intent x(String... kv) {
        Intent i = new Intent();
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return i;
    }

    private static JSONObject json(String name) throws Exception {
        return new JSONObject(answer(name));
    }

    /**
     * Completes the pending login screen with a token and user id, which makes that token current
     * for the calls that follow.
     */
    private void fbLogin() {
        assertEquals("com.facebook.stub.LOGIN", finishStarted(OK, x("token", "t1", "user_id", "u1")).getAction());
    }

    @Test
    public void facebookSignInOut() throws Exception {
        // No answer exists under f1 until the login screen started here is finished.
        call("SignInFacebook", "", "f1");
        fbLogin();
        assertEquals("{\"code\":0,\"id\":\"u1\",\"idToken\":\"t1\"}", answer("f1"));
        // With a token already current, no login screen starts and the same id and token come
        // back.
        call("SignInFacebook", "", "f2");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(answer("f1"), answer("f2"));
        // Called directly rather than through call, so the main looper has not run yet and the
        // logout answer is still pending.
        main.SignOutFacebook("", "f3");
        assertNull(answer("f3"));
        settle();
        assertEquals("logout ok", answer("f3"));
        assertNull(AccessToken.getCurrentAccessToken());
        call("SignInFacebook", "", "f4");
        finishStarted(NO, null);
        assertEquals("{\"code\":1,\"id\":\"\",\"idToken\":\"Cancel\"}", answer("f4"));
    }

    @Test
    public void googleSignInUserInfoOut() throws Exception {
        call("SignInGoogle", "", "g1");
        // The result extras id and idToken are copied into the answer as they are.
        Intent started = finishStarted(OK, x("id", "g", "idToken", "gt"));
        assertEquals("com.google.android.gms.auth.stub.SIGN_IN", started.getAction());
        assertEquals("{\"code\":0,\"id\":\"g\",\"idToken\":\"gt\"}", answer("g1"));
        call("GGUserInfo", "", "g2");
        JSONObject info = json("g2");
        assertEquals(0, info.getInt("code"));
        assertEquals("gt", new JSONObject(info.getString("msg")).getString("idToken"));
        // After sign-out, GGUserInfo starts the sign-in screen again, and an error extra in its
        // result yields code 2 with a message starting LoginError:.
        call("SignOutGoogle", "", "g3");
        assertEquals("logout ok", answer("g3"));
        call("GGUserInfo", "", "g4");
        finishStarted(OK, x("error", "boom"));
        assertEquals(2, json("g4").getInt("code"));
        assertTrue(json("g4").getString("msg").startsWith("LoginError:"));
        call("SignInGoogle", "", "g5");
        finishStarted(NO, null);
        assertEquals("{\"code\":1,\"id\":\"\",\"idToken\":\"Cancel\"}", answer("g5"));
    }

    @Test
    public void facebookUserInfo() throws Exception {
        // With no token yet, FBUserInfo first shows the login screen and answers only after it
        // completes.
        call("FBUserInfo", "{\"fields\":\"id,name\"}", "i1");
        fbLogin();
        assertEquals(0, json("i1").getInt("code"));
        assertEquals("u1", new JSONObject(json("i1").getString("msg")).getString("id"));
        // The token from i1 is still current, so no login starts; a request without fields answers
        // code 6, the same code that unparsable share JSON gets at s5.
        call("FBUserInfo", "{}", "i2");
        assertEquals(6, json("i2").getInt("code"));
    }

    @Test
    public void facebookShares() throws Exception {
        call("ShareFBFriend", P, "s1");
        fbLogin();
        // Once the login completes, the share screen is started for result; a post_id with
        // RESULT_OK gives code 0.
        Intent shown = finishStarted(OK, x("post_id", "p1"));
        assertEquals("com.facebook.stub.SHARE", shown.getAction());
        assertEquals("http://g.co/a", shown.getStringExtra("url"));
        assertEquals("hi", shown.getStringExtra("quote"));
        assertEquals(0, json("s1").getInt("code"));
        // The token is current now, so the share screen starts at once. Friend and timeline
        // failures answer different codes, 7 and 8, while a plain cancel answers 1.
        call("ShareFBFriend", P, "s2");
        finishStarted(NO, x("error", "e"));
        assertEquals(7, json("s2").getInt("code"));
        call("ShareFBTimeline", P, "s3");
        finishStarted(NO, null);
        assertEquals(1, json("s3").getInt("code"));
        call("ShareFBTimeline", P, "s4");
        finishStarted(NO, x("error", "e"));
        assertEquals(8, json("s4").getInt("code"));
        // Unparsable JSON is rejected before any screen starts, which the last assertion checks.
        call("ShareFBTimeline", "bad", "s5");
        assertEquals(6, json("s5").getInt("code"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void facebookEvent() throws Exception {
        // Only the named event is logged under the AppEvents tag; the empty name adds no entry.
        call("FbEvent", "level_up", "e1");
        call("FbEvent", "", "e2");
        assertEquals(1, ShadowLog.getLogsForTag("AppEvents").size());
        assertTrue(ShadowLog.getLogsForTag("AppEvents").get(0).msg.startsWith("level_up"));
    }

    @Test
    public void systemAndWhatsAppShare() throws Exception {
        // The system share wraps an ACTION_SEND text intent in a chooser titled with the title
        // field.
        call("ShareToOthers", "{\"title\":\"T\",\"content\":\"C\"}", "o1");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("T", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("C", send.getStringExtra(Intent.EXTRA_TEXT));
        String wa = "{\"title\":\"T\",\"content\":\"C\",\"noInstalled\":\"no WA\"}";
        // Until the package registered below is installed, the noInstalled text is shown as a
        // toast and no activity starts.
        call("ShareToWhatApp", wa, "w1");
        assertEquals("no WA", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.whatsapp";
        // Installing it in the shadow package manager makes the same call start a chooser whose
        // send intent is bound to that package.
        shadowOf(main.getPackageManager()).installPackage(app);
        call("ShareToWhatApp", wa, "w2");
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("C", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void paytmUnpaid() throws Exception {
        // With no payment handler set up, the purchase answers code 38 with that message.
        call("PurchasePaytm", "{\"pay_type\":\"paytm\"}", "p1");
        assertEquals("{\"code\":38,\"msg\":\"RESPMSG=payHandler is null\"}", answer("p1"));
    }

    @Test
    public void answersOnceAndPassesLoginCode() throws Exception {
        call("FBUserInfo", "{\"fields\":\"id\"}", "r1");
        // A login error ends FBUserInfo with code 2, and the message is the exception text
        // prefixed by LoginError:.
        finishStarted(NO, x("error", "denied"));
        assertEquals(2, json("r1").getInt("code"));
        assertEquals("LoginError:com.facebook.FacebookException: denied", json("r1").getString("msg"));
        call("SignInFacebook", "", "r2");
        fbLogin();
        // Delivers the same login result a second time, straight to the activity; r2 must still
        // have exactly one payload afterwards.
        main.onActivityResult(0xface, OK, x("token", "t1", "user_id", "u1"));
        settle();
        assertEquals(1, payloads("r2").size());
    }
}
