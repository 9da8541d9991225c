package com.yang.androidaar.oss;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;

import com.yang.androidaar.IOUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Static bitmap helpers used by the OSS download path.
 */
public class ImageUtils {
    /**
     * 通过文件路径，存储图片，并返回存储后的文件地址
     *
     * @param path
     * @param bitmap
     * @return 返回存储后的文件地址
     */
    public static final String saveBitmap(String path, Bitmap bitmap) {
        // getParentFile returns null for a bare file name; mkdirs creates every missing level.
        File baseDir = new File(path).getParentFile();
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        File pathFile = new File(path);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(pathFile);
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            // Returns the absolute path, or null on any failure; the stream is always closed.
            return pathFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeQuietly(stream);
        }

        return null;
    }

    /**
     * 获取图片的真正大小
     *
     * @param bitmap
     * @return 图片的字节大小
     */
    public static int getBitmapSize(Bitmap bitmap) {
        // Allocation size can be larger than the pixel size when a bitmap is reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }

        // Fallback for older releases: for example, 400 row bytes × 300 rows = 120000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * 按比例缩放图片
     *
     * @param origin  原图
     * @param ratioX  横向放大比例
     * @param ratioY  纵向放大比例
     * @return 新的bitmap
     */
    public static Bitmap scaleBitmap(Bitmap origin, float ratioX, float ratioY) {
        if (origin == null) {
            return null;
        }

        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(ratioX, ratioY);
        // Filtering smooths the result; the source is left untouched.
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    /**
     * 根据 wantWidth wantHeight 的大小，缩放自身
     *
     * @param origin  原图
     * @param wantWidth  期望的宽
     * @param wantHeight  期望的高
     * @return 新的bitmap
     */
    public static Bitmap scaleToFit(Bitmap origin, int wantWidth, int wantHeight) {
        // origin must not be null, unlike scaleBitmap, and zero width or height gives an infinite
        // scale.
        int width = origin.getWidth();
        int height = origin.getHeight();
        float scaleWidth = wantWidth / (float) width;
        float scaleHeight = wantHeight / (float) height;
        // Using the larger factor covers both dimensions while keeping the aspect ratio. For
        // example, 100×50 scaled to 200×200 uses factor 4 and becomes 400×200.
        float scale = Math.max(scaleWidth, scaleHeight);
        return scaleBitmap(origin, scale, scale);
    }
}
