/*
 * Decodes, converts, encodes and stores bitmaps. A content URI is decoded in two passes:
 * calculateSampleSize reads only the bounds and picks a power-of-two divisor against limits from
 * getMaxImageSize. decodeSampledBitmap then reopens the URI and decodes at that divisor. The save
 * and load helpers share one directory prefix, placed under external storage, or under the system
 * root when external storage is removed.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * The bounds-only pass fills outHeight and outWidth without allocating pixels. Each loop turn
     * doubles the divisor until both sides fit. Example: a 4000x3000 image with limits 2048 and
     * 1440 fails at 1 (4000 > 2048) and at 2 (1500 > 1440), then passes at 4 (1000x750).
     */
    public static int calculateSampleSize(Context context, Uri uri) throws FileNotFoundException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, o);
        } finally {
            closeQuietly(inputStream);
        }

        int maxHeight = getMaxImageSize(true);
        int maxWidth = getMaxImageSize(false);
        int sampleSize = 1;
        while (o.outHeight / sampleSize > maxHeight || o.outWidth / sampleSize > maxWidth) {
            sampleSize = sampleSize << 1;
        }

        AppLogger.info("debug_other", String.format("ImageUtils job: outHeight is %d, outWidth is %d, sampleSize is %d", o.outHeight, o.outWidth, sampleSize));

        return sampleSize;
    }

    /**
     * The URI is opened a second time because the bounds pass used up the first stream. IO errors,
     * including a missing file from calculateSampleSize, and out-of-memory errors are logged and
     * give a null result.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri) {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            int sampleSize = calculateSampleSize(context, uri);
            inputStream = context.getContentResolver().openInputStream(uri);

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sampleSize;

            bitmap = BitmapFactory.decodeStream(inputStream, null, o);
        } catch (IOException e) {
            Log.e(ImageUtils.class.getSimpleName(), "Error reading image: " + e.getMessage());
        } catch (OutOfMemoryError oom) {
            Log.e(ImageUtils.class.getSimpleName(), "OOM reading image: " + oom.getMessage());
        } finally {
            closeQuietly(inputStream);
        }

        return bitmap;
    }

    /**
     * Accepts null and swallows any Throwable from close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * The limit is the smaller of the GL texture limit and twice the screen side from
     * ScreenMetrics, so those metrics should be set first. Example: limit 4096 and screen height
     * 1920 give min(4096, 3840) = 3840. When the GL query yields 0, the fixed 784/441 pair is used
     * instead.
     */
    private static int getMaxImageSize(Boolean maxDimIsHeight) {
        int max = getMaxTextureSize();
        if (max == 0) {
            // There isn't really a "safe" default, so just go relatively low.
            return maxDimIsHeight ? 784 : 441;
        } else {
            return maxDimIsHeight ? Math.min(max, ScreenMetrics.screenHeight * 2) : Math.min(max, ScreenMetrics.screenWidth * 2);
        }
    }

    /**
     * The array starts at zero, so if the query writes nothing the result is 0, which triggers the
     * fallback in getMaxImageSize.
     */
    private static int getMaxTextureSize() {
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Any other drawable is drawn into a new
     * ARGB_8888 bitmap of its intrinsic size, which must be positive for createBitmap to succeed.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * JPEG at quality 70 drops any alpha channel. Base64.DEFAULT output contains line breaks.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();

        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Creates the scene directory as a side effect even when only loading. decodeFile yields null
     * when the file is absent or undecodable.
     */
    public static Bitmap loadFavoriteBitmap(String bmpName) {
        String bmpRoot;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            bmpRoot = Environment.getRootDirectory().getAbsolutePath() + "/evlaria_home";
        } else {
            bmpRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/evlaria_home";
            Log.d(ImageUtils.class.getSimpleName(), "favorite save path:" + bmpRoot);
        }
        bmpRoot += "/scene/";
        File favoritePath = new File(bmpRoot);
        if (!favoritePath.exists()) {
            favoritePath.mkdirs();
        }
        Bitmap bmp = BitmapFactory.decodeFile(bmpRoot + bmpName);
        return bmp;
    }

    /**
     * subPath is concatenated as is, so it needs leading and trailing slashes. For example,
     * "/scene/" with "a.png" gives the same path that loadFavoriteBitmap reads. Returns that full
     * path. A FileNotFoundException from opening the file propagates, while a failed close is only
     * printed.
     */
    public static String saveFavoriteBitmap(Bitmap bitmap, String subPath, String bmpName) throws FileNotFoundException {
        String bmpRoot;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            bmpRoot = Environment.getRootDirectory().getAbsolutePath() + "/evlaria_home";
        } else {
            bmpRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/evlaria_home";
            Log.d("ImageUtils", "favorite save path:" + bmpRoot);
        }
        bmpRoot += subPath;
        File favoritePath = new File(bmpRoot);
        if (!favoritePath.exists()) {
            favoritePath.mkdirs();
        }
        bmpRoot += bmpName;
        FileOutputStream fos = null;
        fos = new FileOutputStream(bmpRoot);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpRoot;
    }

    /**
     * Decodes at a fixed divisor of 2, halving each side, and RGB_565 uses two bytes per pixel
     * instead of four, so memory drops to about an eighth of a full ARGB decode.
     */
    public static Bitmap decodeScaledResource(Resources resources, int resourceId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, options);
        options.inSampleSize = 2;
        options.inJustDecodeBounds = false;
        options.inDither=true;
        options.inPreferredConfig=Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
        Log.d("ImageUtils", String.format("after decode bitmap size=%dkb", bitmap.getByteCount() / 1024));
        return bitmap;
    }
}
