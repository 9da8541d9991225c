/*
 * Gives the caller a photo from the camera or the gallery as a file named by the request, and
 * answers through ReportUtil.sendCallback with a JSON object of code and msg. openCamera and
 * openGallery read the output name, delete any old file of that name and ask for a permission
 * through requestPermissions. They then start the camera or picker through ActivityHelper and pass
 * the outcome to sendResult. Codes seen here are 0 for a finished activity, 14 for a camera launch
 * that did not succeed, 15 for a denied permission and 16 for a failed copy.
 */
package com.yang.androidaar.oss;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.yang.androidaar.ActivityHelper;
import com.yang.androidaar.ActivityHelper.ActivityResultCallback;
import com.yang.androidaar.ActivityHelper.PermissionResultCallback;
import com.yang.androidaar.AndroidUtils;
import com.yang.androidaar.AppConstants.BooleanCallback;
import com.yang.androidaar.AppConstants.UriResultCallback;
import com.yang.androidaar.LogUtil;
import com.yang.androidaar.MainActivity;
import com.yang.androidaar.ReportUtil;

import java.io.File;

import org.json.JSONObject;

public class PicTool {
    private static PicTool instance = null;
    /**
     * Taken once when the singleton is created and never refreshed, so every later request uses
     * that same activity.
     */
    private Activity activity = MainActivity.currentActivity;

    /**
     * Holds the requested output file name, which is "temp.jpg" unless parseOutput reads another.
     */
    private class OutputInfo {
        public  String output;

        public OutputInfo() {
            output = "temp.jpg";
        }
    }

    /**
     * Calls back true at once before Android 6.0 or when every permission is already held;
     * otherwise it requests them all and calls back false if any comes back denied.
     */
    private void requestPermissions(String[] permissions, BooleanCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean allGranted = true;
            for (int i = 0; i < permissions.length; ++i) {
                if (!AndroidUtils.hasPermission(activity, permissions[i])) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                PermissionResultCallback permissionCallback = result -> {
                    boolean granted = true;
                    for (int i = 0; i < result.grantResults.length; i++) {
                        if (result.grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            LogUtil.logDebug("--- PicTool", "--- permission denied, perm: " + result.permissions[i]);
                            granted = false;
                            break;
                        }
                    }
                    callback.onBoolean(granted);
                };
                ActivityHelper.getInstance().requestPermissions(permissions, 31003, permissionCallback);
                return;
            }
        }
        callback.onBoolean(true);
    }

    private void pickFromGallery(UriResultCallback callback) {
        // Reports code 0 in every case, with a null URI when the picker returned no data, such as
        // on cancel.
        ActivityResultCallback activityResultCallback = result -> {
            Intent intent = result.data;
            Uri uri = intent != null ? intent.getData() : null;
            callback.onUriResult(0, uri);
        };
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // When the ACTION_PICK launch reports ok false, the picker is retried with
        // ACTION_GET_CONTENT under the same request code and final callback.
        ActivityHelper.getInstance().startActivityForResult(intent, 21003, result -> {
            if (result.ok) {
                activityResultCallback.onActivityResult(result);
            } else {
                Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                ActivityHelper.getInstance().startActivityForResult(intent2, 21003, activityResultCallback);
            }
        });
    }

    private void takePhoto(String filename, UriResultCallback callback) {
        // This URI goes to the camera as EXTRA_OUTPUT and is also the one reported on success.
        Uri uri = AndroidUtils.getContentUri(activity, filename);
        ActivityResultCallback activityResultCallback = result -> {
            // ok with RESULT_OK reports the URI, ok with any other code such as a cancel reports
            // code 0 and null, and ok false reports code 14.
            if (result.ok) {
                Uri resultUri = uri;
                if (result.resultCode != Activity.RESULT_OK) {
                    resultUri = null;
                }
                callback.onUriResult(0, resultUri);
            } else {
                callback.onUriResult(14, null);
            }
        };
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        ActivityHelper.getInstance().startActivityForResult(intent, 21004, activityResultCallback);
    }

    /**
     * Any parse failure, including null input or a missing output key, leaves the default name.
     */
    private OutputInfo parseOutput(String jsonData) {
        OutputInfo info = new OutputInfo();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            info.output = jsonObject.getString("output");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static PicTool getInstance() {
        if (instance == null) instance = new PicTool();
        return instance;
    }

    /**
     * Sends {"code":c,"msg":m}; for a successful camera capture into the default name this is code
     * 0 with msg "temp.jpg".
     */
    private void sendResult(int code, String callback, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("msg", msg);
            ReportUtil.sendCallback(callback, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openCamera(String jsonData, String callback){
        OutputInfo info = parseOutput(jsonData);
        String filename = info.output;

        File targetFile = AndroidUtils.getTargetFile(activity, filename);
        // Deleting first means that the file's existence logged after capture reflects this
        // request only.
        if (targetFile.exists()) targetFile.delete();

        requestPermissions(new String[] { Manifest.permission.CAMERA }, granted -> {
            if (granted) {
                LogUtil.logDebug("--- PicTool", "--- checkPermission ok");
                takePhoto(filename, (code, uri) -> {
                    // The reported msg is the relative name passed in, or empty when no URI came
                    // back.
                    String path = filename;
                    if (uri != null) {
                        LogUtil.logDebug("--- PicTool", String.format("--- take pic uri is exist: %b, path: %s", targetFile.exists(), uri.getPath()));
                    } else {
                        path = "";
                    }
                    sendResult(code, callback, path);
                });
            } else {
                sendResult(15, callback, "--- tack picture permission deny");
            }
        });
    }

    public void openGallery(String jsonData, String callback){
        OutputInfo info = parseOutput(jsonData);
        String filename = info.output;
        File targetFile = AndroidUtils.getTargetFile(activity, filename);
        if (targetFile.exists()) targetFile.delete();

        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new BooleanCallback() {
            // Copies the picked image into the target file; AndroidUtils.copyUri returns its
            // exception instead of throwing, and that exception becomes code 16 with its message.
            private void doGetGallery(File file, String callback, String filename, int code, Uri uri) {
                if (code == 0) {
                    LogUtil.logDebug("--- PicTool", "--- run: doGetGallery ok");
                    if (uri != null) {
                        Exception e = AndroidUtils.copyUri(activity, uri, file);
                        if (e != null) {
                            sendResult(16, callback, String.format("--- copy error, msg:%s", e.getMessage()));
                            return;
                        }
                        LogUtil.logDebug("--- PicTool", String.format("--- get gallery output file is exist: %b, path: %s", file.exists(), file.getAbsolutePath()));
                    } else {
                        // A picker that returned no image is answered with code 0 and an empty
                        // msg.
                        filename = "";
                    }
                } else {
                    filename = "--- no action found";
                }
                sendResult(code, callback, filename);
            }

            @Override
            public void onBoolean(boolean granted) {
                if (granted) {
                    LogUtil.logDebug("--- PicTool", "--- checkPermission ok");
                    pickFromGallery((code, uri) -> doGetGallery(targetFile, callback, filename, code, uri));
                } else {
                    sendResult(15, callback, "--- get gallery permission deny");
                }
            }
        });
    }

}
