/*
 * Takes a photo with the system camera or picks one from the gallery, optionally passes it through
 * a system crop activity, shrinks it to fit the target size, stores it in the app's external
 * pictures directory and answers the caller through ReportUtil.sendCallback. openCamera and
 * openGallery first obtain runtime permissions and re-enter themselves once these are granted.
 * parseOptions then fills the crop settings and createImageUri fixes the target URIs. Activity
 * results flow into startCrop and then cropPhoto, which loads imageUri, runs compressBitmap and
 * sends the JSON result. A request and its result share instance fields, so a new request started
 * before the previous one returns overwrites them.
 */
package com.yang.androidaar.oss;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.yang.androidaar.ActivityHelper;
import com.yang.androidaar.ActivityHelper.ActivityResultCallback;
import com.yang.androidaar.ActivityHelper.PermissionResultCallback;
import com.yang.androidaar.ActivityHelper.PermissionResultData;
import com.yang.androidaar.LogUtil;
import com.yang.androidaar.MainActivity;
import com.yang.androidaar.ReportUtil;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class PhotoManager {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static PhotoManager instance = null;

    /**
     * Static; set again from MainActivity.currentActivity on each getInstance call and each
     * result, so a recreated activity replaces the destroyed one.
     */
    private static Activity activity = null;
    /**
     * Starts as a DCIM subfolder, but createImageUri replaces it with the app's external pictures
     * directory before cropPhoto builds the result path from it.
     */
    private String imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/image/";
    /**
     * Base file name without extension; createImageUri appends ".jpg" for the result and
     * "_tmp.jpg" for the camera capture, so "avatar" gives avatar.jpg and avatar_tmp.jpg.
     */
    private String imageName;
    /**
     * Camera capture target, set only when createImageUri is called with getTempUri true.
     */
    private File tempFile;
    /**
     * Final result location: the crop activity writes here through EXTRA_OUTPUT, the copy
     * fallbacks write here, cropPhoto reads from here and compressBitmap may overwrite it.
     */
    private Uri imageUri = null;
    /**
     * Shareable form of tempFile, handed to the camera and then to startCrop as the source image.
     */
    private Uri tempUri = null;
    /**
     * Crop ratio and maximum output size; parseOptions resets them to 1:1 and 300 x 300 when
     * cropping is off, and compressBitmap compares the result against outputX and outputY.
     */
    private int aspectX = 1, aspectY = 1, outputX = 300, outputY = 300;
    private boolean crop = true, enabled = true;
    /**
     * Key for ReportUtil.sendCallback; reportError sends one empty answer and then sets it to
     * null, so later reportError calls send no further callback.
     */
    private String callbackId =  "";
    /**
     * parseOptions replaces this with the package name plus ".fileprovider";
     * FileProvider.getUriForFile needs it to match the provider authority declared for the app.
     */
    private String authority = "com.yang.androidaar.fileprovider";
    private String lastOptions = null;

    public PhotoManager() {
        activity = MainActivity.currentActivity;
    }



    /**
     * Reads the request JSON into imageName, crop and the size fields, and returns false for null
     * input or any parse error such as a missing key or a wrong type; fields assigned before the
     * failing key keep their new values. The keys outX, outY, aspX and aspY are required only when
     * crop is true, so {"image":"a","crop":false} succeeds and gives a 1:1 ratio at 300 x 300.
     */
    private boolean parseOptions(Activity activity, String json) {
        if(json ==null) return false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            imageName = jsonObject.getString("image");
            // Derived from the calling activity's package, so the same code works under any
            // application id.
            authority = activity.getPackageName() + ".fileprovider";
            crop = jsonObject.getBoolean("crop");
            if(crop) {
                outputX = jsonObject.getInt("outX");
                outputY = jsonObject.getInt("outY");
                aspectX = jsonObject.getInt("aspX");
                aspectY = jsonObject.getInt("aspY");
            }
            else {
                aspectX = aspectY = 1;
                outputX = outputY = 300;
            }
        } catch (Exception e){
            e.printStackTrace();
            Log.e("PhotoManager", "Json 数据解析失败：" + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Creates the pictures directory if needed and points imageUri at <imageName>.jpg there, plus
     * tempFile and tempUri at <imageName>_tmp.jpg when getTempUri is true. It returns tempUri in
     * that case and imageUri otherwise; imageUri is set either way because the camera path later
     * crops or copies into it.
     */
    private Uri createImageUri(Activity activity, String imageName, boolean getTempUri){
        imageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        LogUtil.logDebug("PhotoManager", "图片存储地址:" + imageDir);
        File pathFile = new File(imageDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        if (getTempUri)
            tempFile = new File(pathFile, imageName + "_tmp.jpg");
        File file = new File(pathFile, imageName + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(activity.getApplicationContext(), authority, file);
            if (getTempUri) {
                tempUri = FileProvider.getUriForFile(activity.getApplicationContext(), authority, tempFile);
                LogUtil.logDebug("PhotoManager", "temp image url is:" + tempUri.getPath());
                return tempUri;
            }

        } else {
            imageUri = Uri.fromFile(file);
            if (getTempUri) {
                tempUri = Uri.fromFile(tempFile);
                LogUtil.logDebug("PhotoManager", "temp image url is:" + tempUri.getPath());
                return tempUri;
            }
        }
        LogUtil.logDebug("PhotoManager", "image url is:" + imageUri.getPath());
        return imageUri;
    }

    /**
     * Null or empty messages are ignored entirely, with no toast, report or callback. Otherwise
     * the message can be toasted and is sent as an ErrReport event, and if a callback is still
     * pending it is answered with an empty JSON object, which the caller sees as a result without
     * image_path.
     */
    private void reportError(String errMsg, boolean showDialog) {
        LogUtil.logDebug("PhotoManager", "----------- ReportErr");
        if(errMsg==null || errMsg.isEmpty()) return;

        if(showDialog)
            Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
        ReportUtil.report("ErrReport", errMsg);
        if (callbackId != null) {
            JSONObject json = new JSONObject();
            ReportUtil.sendCallback(callbackId, json.toString());
            callbackId = null;
        }
    }

    /**
     * Finishes a request once the image is at imageUri: it loads the image, lets compressBitmap
     * shrink it in place when it exceeds the target, and answers the callback with the path, the
     * crop flag and the final bitmap's size. With imageDir "/x/Pictures" and imageName "a" the
     * reported path is "/x/Pictures/a.jpg", the same file createImageUri aimed imageUri at.
     */
    private void cropPhoto(boolean needScale) {
        Bitmap bitmap = loadBitmap(activity, imageUri);
        // loadBitmap has already reported the cause and cleared callbackId, so this second report
        // only adds a toast and an event.
        if (bitmap == null) {
            reportError("Can't open imaage", true);
            return;
        }
        Bitmap newBitmap = compressBitmap(activity, bitmap, needScale);
        String resultImagePath = String.format( imageDir + "/%s.jpg", imageName);
        LogUtil.logDebug("PhotoManager", "裁剪后的图片输出目录为：" + resultImagePath);
        if(!resultImagePath.isEmpty()) {
            try {
                JSONObject json = new JSONObject();
                json.put("image_path", resultImagePath);
                // croped is false on every copy fallback, which tells the caller that no crop
                // activity shaped the image.
                json.put("croped", needScale);
                json.put("width", newBitmap.getWidth());
                json.put("height", newBitmap.getHeight());
                ReportUtil.sendCallback(callbackId, json.toString());
            } catch (Exception e) {
                e.printStackTrace();
                reportError("cropPhoto return json fail:" + e.getMessage(), true);
                Log.e("PhotoManager", "onActivityResult Json 数据构建失败：" + e.toString());
            }
        }
    }

    /**
     * Brings the source image at uri into imageUri and then calls cropPhoto. Without crop it
     * copies directly; with crop it launches a crop activity and finishes in that activity's
     * result callback. When no crop activity is found or the launch throws, it copies the
     * uncropped image instead and returns false; otherwise it returns true.
     */
    private boolean startCrop(Activity activity, Uri uri) {
        if(!crop) {
            LogUtil.logDebug("PhotoManager", "--------- 不裁剪，直接复制图片并压缩");
            File imgFile = new File(UriTools.getPathFromUri(PhotoManager.activity, imageUri));
            UriTools.copyUriToFile(PhotoManager.activity, uri, imgFile);
            cropPhoto(false);
            return true;
        }

        // RESULT_OK is taken to mean the crop activity wrote imageUri, so cropPhoto scales that
        // file. A result with ok false is handled like a missing crop app by copying the original.
        // Any other result counts as a cancel and is reported without a toast.
        ActivityResultCallback activityResultCallback = new ActivityResultCallback() {

            @Override
            public void onActivityResult(ActivityHelper.ActivityResultData result) {
                PhotoManager.activity = MainActivity.currentActivity;
                if (result.resultCode == Activity.RESULT_OK) {
                    cropPhoto(crop);
                } else if (!result.ok) {
                    File imgFile = new File(UriTools.getPathFromUri(PhotoManager.activity, imageUri));
                    UriTools.copyUriToFile(PhotoManager.activity, uri, imgFile);
                    cropPhoto(false);
                } else {
                    reportError("cropPhoto cancel", false);
                }
            }
        };
        try {
            // Not every device resolves this action, which is why every failure below ends in the
            // copy fallback.
            Intent intent = new Intent("com.android.camera.action.CROP");

            // Lets the crop activity read the source URI that is set as the intent data.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            if(Build.MANUFACTURER.equals("HUAWEI")) {
                LogUtil.logDebug("PhotoManager", "当前是华为手机");
                // on Huawei devices a square ratio is passed as 9998:9999, others are scaled by 1000
                if(this.aspectX == this.aspectY) {
                    intent.putExtra("aspectX", 9998);
                    intent.putExtra("aspectY", 9999);
                }
                else {
                    // For example, aspX 4 and aspY 3 are sent as 4000 and 3000.
                    intent.putExtra("aspectX", aspectX* 1000);
                    intent.putExtra("aspectY", aspectY * 1000);
                }
            }
            else {
                intent.putExtra("aspectX", aspectX);
                intent.putExtra("aspectY", aspectY);
            }
            // Requested crop size; compressBitmap still checks the written image against the same
            // limits.
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
            // The cropped image is written to EXTRA_OUTPUT instead of being returned in the result
            // intent.
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // Intent grant flags cover only the intent data, not the EXTRA_OUTPUT URI, so every
            // app that can resolve the crop intent is granted access to imageUri explicitly.
            List<ResolveInfo> resInfoList = activity.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // From API 30 this check always passes, so a missing crop app then shows up as an
            // exception from the launch and lands in the catch block.
            if (canHandleIntent(PhotoManager.activity, intent))
            {
                ActivityHelper.getInstance().startActivityForResult(intent, 21005, activityResultCallback);
                return true;
            }
            else {
                LogUtil.logDebug("PhotoManager", "--------- 找不到裁剪应用，直接复制图片并压缩");
                File imgFile = new File(UriTools.getPathFromUri(PhotoManager.activity, imageUri));
                UriTools.copyUriToFile(PhotoManager.activity, uri, imgFile);
                cropPhoto(false);
                // cropPhoto has already answered the callback, so the error goes out as an event only.
                ReportUtil.report("ErrReport", "Can't found Crop Activity");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The callback still waits for the uncropped image below, so the error goes out as an event only.
            ReportUtil.report("ErrReport", "cropPhoto fail:" + e.getMessage());
            Log.e("PhotoManager", "cropPhoto 失败：" + e.toString());
            File imgFile = new File(UriTools.getPathFromUri(PhotoManager.activity, imageUri));
            UriTools.copyUriToFile(PhotoManager.activity, uri, imgFile);
            cropPhoto(false);
            return false;
        }
    }

    /**
     * Returns null on any failure after reporting it through reportError, which answers and clears
     * the pending callback.
     */
    private Bitmap  loadBitmap(Activity activity, Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            reportError("getImage fail:" + e.getMessage(), true);
            Log.e("PhotoManager", "获得图片失败：imageUri = " + uri);
        }
        return null;
    }

    /**
     * Refreshes the static activity on every call, not only on creation, so each request uses the
     * activity that is current at that time.
     */
    public static PhotoManager getInstance() {
        if (instance == null) {
            instance = new PhotoManager();
        }
        activity = MainActivity.currentActivity;
        return instance;
    }

    // from API 30 on the intent is treated as resolvable without a lookup
    private static boolean canHandleIntent(Context context, Intent intent) {
        // From Android 11, package visibility can hide resolving apps from resolveActivity, so a
        // null lookup would not prove that no app exists; callers rely on catching the launch
        // exception instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ||
                intent.resolveActivity(context.getPackageManager()) != null;
    }



    /**
     * Asks for camera and storage permissions first and re-enters itself once all are granted. If
     * any is denied, nothing is reported back. From Android 13 on, storage write can't be granted
     * and isn't needed for the app's own pictures directory, so only the camera is asked for.
     */
    public void openCamera(Activity activity, String jsonData, String callbackId){
        lastOptions = jsonData;
        // The camera wrote its capture to tempUri, which startCrop uses as the source so that the
        // final image lands in imageUri; a non-OK result is reported without a toast.
        ActivityResultCallback activityResultCallback = new ActivityResultCallback() {

            @Override
            public void onActivityResult(ActivityHelper.ActivityResultData result) {
                PhotoManager.activity = MainActivity.currentActivity;
                if (result.resultCode == Activity.RESULT_OK) {
                    startCrop(PhotoManager.activity, tempUri);
                } else {
                    reportError("OpenSysCamera cancel", false);
                }
            }
        };
        boolean needWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
        // Runtime permissions exist only from Android 6.0; before that the request goes straight
        // to parsing.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M && (
                (needWrite && !MainActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) ||
                !MainActivity.checkPermission(Manifest.permission.CAMERA))) {

            PermissionResultCallback permissionCallback = new PermissionResultCallback(){
                @Override
                public void onPermissionResult(PermissionResultData result) {
                    PhotoManager.activity = MainActivity.currentActivity;
                    LogUtil.logDebug("PhotoManager", "----- onRequestPermissionsResult");
                    // An interrupted request has no results and grants nothing.
                    if (result.grantResults.length == 0) return;
                    for(int i = 0; i <result.grantResults.length; i++) {
                        if(result.grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            return;
                        }
                    }
                        // Same arguments again; the permission check now passes and the request
                        // continues.
                        openCamera(PhotoManager.activity, jsonData, callbackId);
                }
            };
            String[] permissions = needWrite ? new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    : new String[] { Manifest.permission.CAMERA };
            ActivityHelper.getInstance().requestPermissions(permissions, 31003, permissionCallback);
            return;
        }

        // The new callbackId is stored in both branches, so either the result or the parse error
        // answers this request.
        if(parseOptions(activity, jsonData)) {
            this.callbackId = callbackId;
            Uri imgUri = createImageUri(activity, imageName, true);
            if(imgUri == null) {
                reportError("Can't get correct URI", true);
            }
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full-size capture to tempUri rather than returning a
                // thumbnail.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

                if (canHandleIntent(PhotoManager.activity, intent))
                {
                    ActivityHelper.getInstance().startActivityForResult(intent, 21004, activityResultCallback);
                }
                else {
                    reportError("Can't found Camera Application", true);
                }
            } catch (android.content.ActivityNotFoundException e) {
                reportError("Can't open ACTION_IMAGE_CAPTURE:" + e.getMessage(), true);
                Log.e("PhotoManager", "OpenSysPhotoCategory 找不到拍照应用");
            }
        }
        else {
            this.callbackId = callbackId;
            reportError("OpenSysCamera Json data parse fail", true);
            Log.e("PhotoManager", "OpenSysCamera Json 数据解析失败");
        }
    }

    /**
     * Asks for read permission first (images permission from Android 13 on) and re-enters itself
     * when granted. The chosen image is then cropped or copied into imageUri.
     */
    public void openGallery(Activity activity, String jsonData, String callbackId){
        lastOptions = jsonData;
        ActivityResultCallback activityResultCallback = new ActivityResultCallback() {
            @Override
            public void onActivityResult(ActivityHelper.ActivityResultData result) {
                PhotoManager.activity = MainActivity.currentActivity;
                if (result.resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK without data ends here with no callback sent.
                    if (result.data != null) {
                        Uri uri = result.data.getData();
                        if (uri == null) {
                            reportError("PhotoCategory get no picture, uri is null", true);
                            return;
                        }
                        // A URI that cannot be resolved to a file path is reported and ends the
                        // request.
                        String imgPath = UriTools.getPathFromUri(PhotoManager.activity, uri);
                        LogUtil.logDebug("PhotoManager", "选中图片路径：" + imgPath);
                        if (imgPath == null) {
                            reportError("PhotoCategory get no picture, imgPath is null", true);
                            return;
                        }
                        else {

                            // A URI with an authority, such as a content URI, is resolved to a
                            // file path and rebuilt by UriTools.getImageUriFromFile before
                            // cropping; a URI without an authority is used as it is.
                            if (TextUtils.isEmpty(uri.getAuthority())) {
                                LogUtil.logDebug("PhotoManager", "非小米手机，无需进行路径转化");
                            } else {
                                LogUtil.logDebug("PhotoManager", "小米手机，选中图片路径转化");
                                try {
                                    String readPath = UriTools.getPathFromUri(PhotoManager.activity,uri);
                                    if (readPath == null) {
                                        reportError("PhotoCategory get no picture, readPath is null", true);
                                        return;
                                    }
                                    File file = new File(readPath);
                                    uri = UriTools.getImageUriFromFile(PhotoManager.activity, file);
                                    LogUtil.logDebug("PhotoManager", "选中图片路径转化为：" + UriTools.getPathFromUri(PhotoManager.activity, uri));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("PhotoManager", "相册返回 uri：处理失败" + e.toString());
                                    reportError("PhotoCategory get picture fail：" + e.getMessage(), true);
                                    return;
                                }

                            }
                        }

                        // The picked image becomes the crop source, and the result is written to
                        // imageUri.
                        startCrop(PhotoManager.activity, uri);

                    }
                } else {
                    reportError("OpenSysPhotoCategory cancel", false);
                }
            }

        };

        // From Android 13, gallery access needs READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        String readPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            if(!MainActivity.checkPermission(readPermission)) {
                PermissionResultCallback permissionCallback = new PermissionResultCallback() {
                    @Override
                    public void onPermissionResult(PermissionResultData result) {
                        PhotoManager.activity = MainActivity.currentActivity;
                        // Only the first result is checked, since exactly one permission is
                        // requested; an interrupted request has none.
                        if(result.grantResults.length > 0 && result.grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // Re-enters with the same arguments once the permission is granted; a
                            // denial sends nothing back.
                            openGallery(PhotoManager.activity, jsonData, callbackId);
                        }
                    }
                };
                String[] permissions = {readPermission};
                ActivityHelper.getInstance().requestPermissions(permissions, 31002, permissionCallback);
                return;
            }
        }

        if(parseOptions(activity, jsonData)) {
            this.callbackId = callbackId;
            // Only imageUri is needed here; tempUri and tempFile keep whatever an earlier camera
            // request left.
            createImageUri(activity, imageName, false);

            try {
                // ACTION_PICK is tried first and ACTION_GET_CONTENT on the external images
                // collection second; both share request code 21003 and the same result callback.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                if (canHandleIntent(PhotoManager.activity, intent))
                {
                    ActivityHelper.getInstance().startActivityForResult(intent, 21003, activityResultCallback);
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    if (canHandleIntent(PhotoManager.activity, intent))
                    {
                        ActivityHelper.getInstance().startActivityForResult(intent, 21003, activityResultCallback);
                    } else {
                        reportError("Can't found ACTION_PICK and ACTION_GET_CONTENT", true);
                    }
                }
            } catch (android.content.ActivityNotFoundException e) {
                // Reached when the launch itself throws, which on API 30 and later is the only way
                // the ACTION_GET_CONTENT fallback is tried.
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    if (canHandleIntent(PhotoManager.activity, intent))
                    {
                        ActivityHelper.getInstance().startActivityForResult(intent, 21003, activityResultCallback);
                    } else {
                        reportError("Can't found ACTION_PICK and ACTION_GET_CONTENT:" + e.getMessage(), true);
                    }
                }catch (android.content.ActivityNotFoundException e2){
                    Log.e("PhotoManager", "OpenSysPhotoCategory 找不到相册应用");
                    reportError("Can't open ACTION_PICK and ACTION_GET_CONTENT:" + e2.getMessage(), true);

                }
            }
        }
        else {
            this.callbackId = callbackId;
            reportError("OpenSysPhotoCategory Json data parse fail", true);
            Log.e("PhotoManager", "OpenSysPhotoCategory Json 数据解析失败");

        }
    }



    /**
     * Checks the bitmap from imageUri against outputX by outputY and, when either side is larger,
     * saves a bitmap over the imageUri file and returns the bitmap it wrote. With needScale the
     * saved bitmap is the result of ImageUtils.scaleToFit; without it the original bitmap is saved
     * back unchanged. For example, a 1200 x 900 image against a 300 x 300 target exceeds both
     * limits and is rewritten, while a 300 x 200 image is returned untouched with no file written.
     */
    public Bitmap compressBitmap(Activity activity, Bitmap oldBitmap, boolean needScale){
        Bitmap newBitmap = oldBitmap;
        int width = oldBitmap.getWidth();
        int height = oldBitmap.getHeight();

        LogUtil.logDebug("PhotoManager", String.format("裁剪后的图片大小：" + "%d, 尺寸：%d X %d, \n目标尺寸：%d X %d",
                ImageUtils.getBitmapSize(oldBitmap), width, height, outputX, outputY));

        if (width > outputX || height > outputY) {
            LogUtil.logDebug("PhotoManager", "图片超过目标尺寸，进行缩放");

            if(needScale)
                newBitmap = ImageUtils.scaleToFit(oldBitmap, outputX, outputY );
            else
                LogUtil.logDebug("PhotoManager", "直接进行缩放");
            // The file path is recovered from imageUri, so cropPhoto's later report points at the
            // file written here.
            String resultImagePath =UriTools.getPathFromUri(activity, imageUri);
            String savePath = ImageUtils.saveBitmap( resultImagePath , newBitmap);

            if(savePath!=null)
                LogUtil.logDebug("PhotoManager", "图片缩放完成并覆盖原图");
            else
                Log.e("PhotoManager", "图片缩放完成，但覆盖原图失败");
        }
        return newBitmap;
    }




}
