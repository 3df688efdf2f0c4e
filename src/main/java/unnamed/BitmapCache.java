/*
 * A process-wide LRU memory cache for bitmaps, measured in kilobytes and capped at one eighth of
 * the maximum VM heap. Callers use putBitmap and getBitmap, which both turn the caller's string
 * into a hashed key.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache extends LruCache {

    @Override
    protected int sizeOf(final Object key, final Object value) {
        // The casts hold because putBitmap only stores String keys and Bitmap values.
        return sizeOfBitmap((String) key, (Bitmap) value);
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            // Max available VM memory, in kilobytes.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;
            // Example: a 256 MB heap is 262144 KB, which gives a 32768 KB cache.
            instance = new BitmapCache(cacheSize);

            AppLogger.debug("BitmapLruCache", String.format("Create a %dkb memory cache", cacheSize));
        }
        return instance;
    }

    private static volatile BitmapCache instance;

    private BitmapCache(int size) {
        super(size);
    }

    protected int sizeOfBitmap(String key, Bitmap bitmap) {
        // Example: a 100×100 ARGB_8888 bitmap is 40000 bytes, which counts as 39 KB; bitmaps under
        // 1 KB count as 0.
        return bitmap.getByteCount() / 1024;
    }

    public void putBitmap(String key, Bitmap bitmap) {
        // Null bitmaps are ignored, and an existing entry for the key is kept rather than
        // replaced.
        if (bitmap != null && getBitmap(key) == null) {
            put(keyFor(key), bitmap);
        }
    }

    public Bitmap getBitmap(String key) {
        return (Bitmap) get(keyFor(key));
    }

    private String keyFor(String k) {
        // Two strings with the same hashCode map to the same entry.
        return String.valueOf(k.hashCode());
    }
}
