/*
 * Bridges Unity to Android. Each public method taking (param, callbackId) is a command that passes
 * param to a helper and, when it replies, sends the result through ReportUtil under that
 * callbackId. Replies are usually "true"/"false" strings or a code plus a message. onCreate
 * registers a listener that delivers messages to the object/method pairs stored by SetCallArgs and
 * SetPersistCallArgs. Many commands read the static currentActivity, which onCreate assigns.
 * Activity and permission results are forwarded to ActivityHelper, and pause and resume are
 * reported with the query of any deep link that arrived.
 */
package com.yang.androidaar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.yang.androidaar.analytics.FacebookEventLogger;
import com.yang.androidaar.oss.AliyunOSSHelper;
import com.yang.androidaar.oss.PhotoManager;
import com.yang.androidaar.oss.PicTool;
import com.yang.androidaar.share.FacebookManager;
import com.yang.androidaar.share.GoogleManager;
import com.yang.androidaar.share.SystemShare;
import com.yang.androidaar.share.WhatsAppShare;
import com.yang.androidaar.paytm.PaytmHelper;

import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    final String logTag = "--- main";

    /**
     * These are static, so the targets are shared by every instance and outlive activity
     * recreation within the process. They stay empty until SetCallArgs is called.
     */
    private static String unityTargetObject = "";       // Unity回调目标对象
    private static String unityTargetMethod = "";       // Unity回调目标方法
    /**
     * This is a separate target pair for third-SDK messages, filled by SetPersistCallArgs and used
     * by onThirdSdkMessage.
     */
    private static String thirdSdkTargetObject = "";   // 持久回调目标对象
    private static String thirdSdkTargetMethod = "";   // 持久回调目标方法
    /**
     * Assigned in onCreate, so it holds the most recently created instance, and commands that use
     * it rely on onCreate having already run.
     */
    public static Activity currentActivity;            // 当前Activity引用
    /**
     * Written by onNewIntent and read, then cleared, by the next onResume, so a link's query is
     * reported only once.
     */
    private Uri pendingUri = null;                     // 待处理的Uri

    /**
     * Static so it can be called without an instance, but it checks against currentActivity.
     */
    public static boolean checkPermission(String permission) {
        return AndroidUtils.hasPermission(currentActivity, permission);
    }

    /**
     * The reply carries an empty string; its arrival under callbackId is the whole signal that the
     * run action fired.
     */
    private void replyAfterPermission(String permission, String callbackId) {
        AndroidUtils.checkPermissionAndRun(this, permission, () -> ReportUtil.replyString(callbackId, ""));
    }

    private void replyPermissionResult(String permission, String callbackId) {
        // The granted flag is sent back as the string "true" or "false".
        AndroidUtils.requestPermissionWithResult(this, permission, (granted) -> ReportUtil.replyString(callbackId, granted + ""));
    }

    public void AppSettings(String param, String callbackId) {
        AndroidUtils.openAppSettings(currentActivity, (success) -> ReportUtil.replyString(callbackId, success + ""));
    }

    public void CheckNotificationOpen(String param, String callbackId) {
        boolean enabled = AndroidUtils.isNotificationEnabled(currentActivity);
        ReportUtil.replyString(callbackId, enabled + "");
    }

    public void CheckPerm(String param, String callbackId) {
        boolean hasPermission = AndroidUtils.hasPermission(currentActivity, param);
        ReportUtil.replyString(callbackId, hasPermission + "");
    }

    public void CopyText(String param, String callbackId) {
        AndroidUtils.copyText(currentActivity, param);
    }

    public void DownloadImage(String url, String callbackId) {
        AliyunOSSHelper.getInstance().downloadImage(this, url, callbackId);
    }

    public void FBUserInfo(String param, String callbackId) {
        FacebookManager.getInstance().getUserInfo(param, callbackId);
    }

    public void FbEvent(String param, String callbackId) {
        // The logger's code and message are passed through unchanged as an int/string reply.
        FacebookEventLogger.getInstance().logNamedEvent(param, (code, msg) -> ReportUtil.replyIntString(code, callbackId, msg));
    }

    public void GGAdid(String param, String callbackId) {
        // The ad id is fetched through runInBackground, and a null id is sent back as "" so the
        // reply string is never null.
        AndroidUtils.runInBackground(() -> {
            String adId = com.yang.androidaar.analytics.AdIdProvider.getAdId(currentActivity);
            ReportUtil.replyString(callbackId, adId == null ? "" : adId);
        });
    }

    public void GGSendEmail(String param, String callbackId) {
        AndroidUtils.sendEmail(this, param, (code, msg) -> ReportUtil.replyIntString(code, callbackId, msg));
    }

    public void GGUserInfo(String param, String callbackId) {
        GoogleManager.getInstance().authenticate(param, callbackId);
    }

    public void GetClipboardContent(String param, String callbackId) {
        String text = AndroidUtils.getClipboardText(currentActivity);
        // The clipboard text is passed through as returned, without the null-to-empty mapping
        // GGAdid applies.
        ReportUtil.replyString(callbackId, text);
    }

    public void GoogleLoc(String param, String callbackId) {
        LocationHelper.start(param, (code, msg) -> ReportUtil.replyIntString(code, callbackId, msg));
    }

    public void GoogleMarket(String packageName, String callbackId) {
        AndroidUtils.openMarket(currentActivity, packageName, (success) -> ReportUtil.replyString(callbackId, success + ""));
    }

    public void GotoAction(String action, String callbackId) {
        AndroidUtils.gotoAction(currentActivity, action, (success) -> ReportUtil.replyString(callbackId, success + ""));
    }

    /**
     * This sends no reply and ignores callbackId, as do CopyText, KillSelf, NetCheckStop,
     * ProgressTips, SetProgress, the share commands, SigalStart, SigalStop and Toast.
     */
    public void HideSplash(String param, String callbackId) {
        com.yang.androidaar.ui.ProgressOverlay.getInstance().hide();
    }

    public void ImageFromCamera(String param, String callbackId) {
        PhotoManager.getInstance().openCamera(this, param, callbackId);
    }

    /**
     * The Ext variants go through PicTool, which is not given this activity, while ImageFromCamera
     * and ImageFromImageGraps pass this activity to PhotoManager.
     */
    public void ImageFromCameraExt(String param, String callbackId) {
        PicTool.getInstance().openCamera(param, callbackId);
    }

    public void ImageFromImageGraps(String param, String callbackId) {
        PhotoManager.getInstance().openGallery(this, param, callbackId);
    }

    public void ImageFromImageGrapsExt(String param, String callbackId) {
        PicTool.getInstance().openGallery(param, callbackId);
    }

    public void InstallApk(String path, String callbackId) {
        AndroidUtils.installApk(this, path, (code, msg) -> ReportUtil.replyIntString(code, callbackId, msg));
    }

    public void IsFuncExist(String method, String callbackId) {
        // Lets Unity ask whether a command name exists on this activity, checked by reflection,
        // before calling it.
        boolean exists = ReflectUtil.hasMethodSpec(this, method);
        ReportUtil.replyString(callbackId, exists + "");
    }

    public void KillSelf(String param, String callbackId) {
        AndroidUtils.killSelf();
    }

    public void NetCheckStart(String param, String callbackId) {
        com.yang.androidaar.network.NetworkChecker.getInstance().startListening(callbackId);
    }

    public void NetCheckStop(String param, String callbackId) {
        com.yang.androidaar.network.NetworkChecker.getInstance().stopListening();
    }

    public void OpenLocSettions(String param, String callbackId) {
        AndroidUtils.openLocationSettings((code, msg) -> ReportUtil.replyIntString(code, callbackId, msg));
    }

    public void OpenUrl(String url, String callbackId) {
        AndroidUtils.openUrl(currentActivity, url, (success) -> ReportUtil.replyString(callbackId, success + ""));
    }

    public void PhoneInfo(String param, String callbackId) {
        ReportUtil.replyString(callbackId, PhoneInfo.getPhoneInfo(this));
    }

    public void ProgressTips(String message, String callbackId) {
        com.yang.androidaar.ui.ProgressOverlay.getInstance().showMessage(message);
    }

    public void PurchasePaytm(String param, String callbackId) {
        PaytmHelper.getInstance().pay(this, param, (code, msg) -> ReportUtil.replyIntString(code, callbackId, msg));
    }

    public void ReqPerms(String param, String callbackId) {
        AndroidUtils.requestPermissions(currentActivity, param, (result) -> ReportUtil.replyString(callbackId, result));
    }

    public void RestartApplication(String param, String callbackId) {
        try {
            // param must be JSON with an integer "time" giving the delay. Values under 200 are
            // raised to 200, so {"time":50} becomes 200 while {"time":1000} stays. Bad JSON or a
            // missing "time" throws, and the catch only prints it, so nothing restarts and no
            // reply is sent.
            JSONObject json = new JSONObject(param);
            int delay = json.getInt("time");
            if (delay < 200) {
                delay = 200;
            }
            AndroidUtils.restartApplication(this, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ScreenOrient(String orientation, String callbackId) {
        // Text that does not parse falls back to 1, the platform's portrait constant. Any other
        // number goes straight to setRequestedOrientation, for example "0" for landscape.
        int orient = AndroidUtils.parseInt(orientation, 1);
        setRequestedOrientation(orient);
        ReportUtil.replyString(callbackId, "");
    }

    /**
     * 设置Unity回调参数
     */
    public void SetCallArgs(String targetObject, String targetMethod) {
        // The second argument is a method name, not a callback id; onUnityMessage sends every
        // later reply to this pair.
        unityTargetObject = targetObject;
        unityTargetMethod = targetMethod;
    }

    public void SetLogLevel(String level, String callbackId) {
        LogUtil.initLogLevel(level);
        // The reply is an empty string, sent after the new level has been applied.
        ReportUtil.replyString(callbackId, "");
    }

    public void SetPersistCallArgs(String targetObject, String targetMethod) {
        thirdSdkTargetObject = targetObject;
        thirdSdkTargetMethod = targetMethod;
    }

    public void SetProgress(String progress, String callbackId) {
        com.yang.androidaar.ui.ProgressOverlay.getInstance().setProgress(progress);
    }

    public void ShareFBFriend(String param, String callbackId) {
        FacebookManager.getInstance().shareToFriend(param, callbackId);
    }

    public void ShareFBTimeline(String param, String callbackId) {
        FacebookManager.getInstance().shareToTimeline(param, callbackId);
    }

    public void ShareToOthers(String param, String callbackId) {
        SystemShare.getInstance().shareToOther(this, param);
    }

    public void ShareToWhatApp(String param, String callbackId) {
        WhatsAppShare.getInstance().shareToWhatApp(this, param);
    }

    public void SigalCheck(String param, String callbackId) {
        com.yang.androidaar.signal.SignalStrengthMonitor.getInstance().reportLevel(callbackId);
    }

    public void SigalStart(String param, String callbackId) {
        com.yang.androidaar.signal.SignalStrengthMonitor.getInstance().resumeListening();
    }

    public void SigalStop(String param, String callbackId) {
        com.yang.androidaar.signal.SignalStrengthMonitor.getInstance().pauseListening();
    }

    public void SignInFacebook(String param, String callbackId) {
        AuthHelper.getInstance().loginFacebook(callbackId);
    }

    public void SignInGoogle(String param, String callbackId) {
        AuthHelper.getInstance().loginGoogle(callbackId);
    }

    public void SignOutFacebook(String param, String callbackId) {
        AuthHelper.getInstance().logoutFacebook(callbackId);
    }

    public void SignOutGoogle(String param, String callbackId) {
        AuthHelper.getInstance().logoutGoogle(callbackId);
    }

    public void Tips01(String param, String callbackId) {
        // This hops to the UI thread before running the permission check. param is the permission
        // name, and the reply is an empty string once the permission path runs the action.
        currentActivity.runOnUiThread(() -> replyAfterPermission(param, callbackId));
    }

    public void Tips03(String param, String callbackId) {
        // Like Tips01, this runs on the UI thread, but it requests the permission and replies with
        // "true" or "false" for the outcome.
        currentActivity.runOnUiThread(() -> replyPermissionResult(param, callbackId));
    }

    public void Toast(String param, String callbackId) {
        AndroidUtils.showToast(currentActivity, param);
    }

    public void UploadImage(String param, String callbackId) {
        AliyunOSSHelper.getInstance().uploadImage(this, param, callbackId);
    }

    public void WebviewClose(String param, String callbackId) {
        // Closing always replies with code 0 and an empty message once the manager calls back.
        com.yang.androidaar.webview.WebviewManager.close(this, () -> ReportUtil.replyIntString(0, callbackId, ""));
    }

    public void WebviewOpen(String url, String callbackId) {
        com.yang.androidaar.webview.WebviewManager.open(this, url, (code, msg) -> ReportUtil.replyIntString(code, callbackId, msg));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.logDebug(logTag, "--- onActivityResult, requestCode:" + requestCode);
        // The base class handles the result first, then ActivityHelper routes it to whichever
        // helper started the request.
        ActivityHelper.getInstance().dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener, currentActivity and ActivityHelper are all set before super.onCreate, so
        // they are ready for anything that runs during player startup.
        LogUtil.logDebug(logTag, "--- MainActivity onCreate");

        // 设置通知监听器
        ReportUtil.setUnityListener(new AppConstants.UnityMessageListener() {
            @Override
            public void onUnityMessage(String method, String param) {
                UnityPlayer.UnitySendMessage(unityTargetObject, unityTargetMethod, ReportUtil.buildMessage(method, param));
            }

            @Override
            public void onThirdSdkMessage(String method, String param) {
                UnityPlayer.UnitySendMessage(thirdSdkTargetObject, thirdSdkTargetMethod, ReportUtil.buildMessage(method, param));
            }
        });
        currentActivity = this;
        ActivityHelper.getInstance().attach(this);

        if (PackDatabase.isPackReady(this)) {
            // Deferred init is queued only when the pack database reports ready. It is posted to
            // the main looper, so it runs after onCreate returns rather than inside it.
            new Handler(Looper.getMainLooper()).post(() -> AndroidUtils.runDeferredInit());
        }

        super.onCreate(savedInstanceState);

        // Both settings are read from preferences as strings. A missing or non-numeric value falls
        // back to log level 1 and third-SDK flag 0.
        LogUtil.setLogLevel(AndroidUtils.parseInt(AndroidUtils.getPref(this, AppConstants.logLevelKey), 1));
        PhoneInfo.thirdSdkFlag = AndroidUtils.parseInt(AndroidUtils.getPref(this, AppConstants.thirdSdkKey), 0);

        LaunchReporter.getInstance().report(this, null, null);

        // The overlay attaches to mUnityPlayer, which UnityPlayerActivity sets up in
        // super.onCreate, so this step must follow that call.
        com.yang.androidaar.ui.ProgressOverlay.getInstance().attach(this, mUnityPlayer);
        com.yang.androidaar.ui.ProgressOverlay.getInstance().start();

        com.yang.androidaar.firebase.FirebaseInit.getInstance().requestToken();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when an open webview was closed; otherwise the default key
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && com.yang.androidaar.webview.WebviewManager.closeIfOpen()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.logDebug(logTag, "--- onNewIntent");
        if (intent != null) {
            // The Uri is only stored here; the platform calls onResume after onNewIntent, and
            // onResume reads the stored Uri.
            pendingUri = intent.getData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause is reported with code 0 and no parameters.
        ReportUtil.sendLifecycle(0, "Pause", "");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The base class handles the result first, then ActivityHelper dispatches it by request
        // code.
        ActivityHelper.getInstance().dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String params = "";
        if (pendingUri != null) {
            params = pendingUri.getQuery();
            pendingUri = null;
        }
        ReportUtil.sendLifecycle(0, "Resume", params);
    }
}
