/*
 * Keeps one shared helper bound to an activity through attach, which has to happen before
 * startActivityForResult or requestPermissions, since both call straight through mainActivity.
 * Callbacks are stored in two SparseArrays keyed by request code. dispatchActivityResult and
 * dispatchPermissionResult look up the stored callback by that code, wrap the raw values in a data
 * object and pass it on. Flows that share a request code share one slot.
 */
package com.yang.androidaar;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Routes activity and permission results that arrive at the main activity to the callback
 * registered under their request code. A callback stays until its code is registered again.
 */
public class ActivityHelper {
    private static ActivityHelper instance = null;
    private Activity mainActivity = null;
    private final SparseArray<ActivityResultCallback> resultCallbacks = new SparseArray<>();
    private final SparseArray<PermissionResultCallback> permissionCallbacks = new SparseArray<>();

    /**
     * Created lazily on the first call; every caller after that shares the same attached activity
     * and callback tables.
     */
    public static ActivityHelper getInstance() {
        if (instance == null) {
            instance = new ActivityHelper();
        }
        return instance;
    }

    public void attach(Activity activity) {
        mainActivity = activity;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * Replaces any callback already stored under the code, so of two flows using one code only the
     * last registered hears results.
     */
    public void registerCallback(int requestCode, ActivityResultCallback callback) {
        resultCallbacks.put(requestCode, callback);
    }

    /**
     * If the activity can't be started, the callback hears at once with ok false.
     */
    public void startActivityForResult(Intent intent, int requestCode, ActivityResultCallback callback) {
        // Registered before the launch, and left in place when the launch throws, so a later
        // result for this code still reaches the same callback.
        registerCallback(requestCode, callback);
        try {
            mainActivity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            LogUtil.logError("--- ActivityHelper", "startActivityForResult fail: %s", e.toString());
            ActivityResultData result = new ActivityResultData();
            result.requestCode = requestCode;
            result.resultCode = Activity.RESULT_CANCELED;
            result.ok = false;
            callback.onActivityResult(result);
        }
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback callback = resultCallbacks.get(requestCode);
        // Results for codes never registered are dropped without a call.
        if (callback == null) {
            return;
        }
        ActivityResultData result = new ActivityResultData();
        result.requestCode = requestCode;
        result.resultCode = resultCode;
        result.data = data;
        // ok true only says the activity returned; the user may still have cancelled, which shows
        // in resultCode. Only the launch-failure path sets ok false.
        result.ok = true;
        callback.onActivityResult(result);
    }

    public void requestPermissions(String[] permissions, int requestCode, PermissionResultCallback callback) {
        // Stored before the request is made, in the same order as startActivityForResult.
        permissionCallbacks.put(requestCode, callback);
        mainActivity.requestPermissions(permissions, requestCode);
    }

    public void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // No check of the grant results here; the callback decides what counts as granted.
        PermissionResultCallback callback = permissionCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        PermissionResultData result = new PermissionResultData();
        result.requestCode = requestCode;
        result.permissions = permissions;
        result.grantResults = grantResults;
        callback.onPermissionResult(result);
    }

    public static class ActivityResultData {
        public int requestCode;
        public int resultCode;
        public Intent data;
        public boolean ok;
    }

    public static class PermissionResultData {
        public int requestCode;
        public String[] permissions;
        public int[] grantResults;
    }

    public interface ActivityResultCallback {
        void onActivityResult(ActivityResultData data);
    }

    public interface PermissionResultCallback {
        void onPermissionResult(PermissionResultData data);
    }
}
