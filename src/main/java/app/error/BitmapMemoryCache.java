/*
 * Keeps decoded bitmaps in memory, keyed by file or URL plus the requested width and height,
 * inside an LruCache whose budget defaults to half the VM's maximum heap. Lookups treat recycled
 * bitmaps as misses and drop them. Every read and write is skipped while the cache is disabled,
 * and setEnabled empties the cache each time it is called.
 */
package app.error;

import android.graphics.Bitmap;

import android.util.LruCache;
import app.ui.view.CacheKeys;
import app.ui.view.ImageCache;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public final class BitmapMemoryCache extends LruCache
    implements ImageCache
{

    /**
     * Public and read by isDisabled on every get and put, so assigning it directly skips the
     * eviction that setEnabled performs.
     */
    public boolean enabled = true;

    public BitmapMemoryCache()
    {
        super(bytesForPercent(50.0F));
    }

    /**
     * Turns a percentage of Runtime.maxMemory() into the cache budget; 0 to 80 inclusive is
     * accepted and anything else throws. With a 256 MiB heap, 50 gives round(0.5 × 268435456) =
     * 134217728.
     */
    public static int bytesForPercent(float f)
    {
        if (f < 0.0F || f > 80F)
            throw new IllegalArgumentException("Percent must be between 0-80");
        else
            return Math.round(f / 100F * Runtime.getRuntime().maxMemory());
    }

    public boolean isDisabled()
    {
        return !enabled;
    }

    @Override
    public Bitmap getFile(File file, int width, int height)
    {
        if (isDisabled())
            return null;
        // Width and height are part of the key, so one file cached at two sizes makes two separate
        // entries.
        String key = CacheKeys.fileKey(file, width, height);
        Bitmap bitmap = (Bitmap)get(key);
        if (bitmap == null)
            return null;
        // A recycled bitmap can no longer be drawn, so it is removed and reported as a miss.
        if (bitmap.isRecycled())
        {
            remove(key);
            return null;
        } else
        {
            return bitmap;
        }
    }

    @Override
    public Bitmap getUrl(URL url, int width, int height)
    {
        if (isDisabled())
            return null;
        String key = CacheKeys.urlKey(url, width, height);
        Bitmap bitmap = (Bitmap)get(key);
        if (bitmap == null)
            return null;
        if (bitmap.isRecycled())
        {
            remove(key);
            return null;
        } else
        {
            return bitmap;
        }
    }

    @Override
    public void putFile(File file, int width, int height, Bitmap bitmap)
    {
        if (isDisabled())
        {
            return;
        } else
        {
            put(CacheKeys.fileKey(file, width, height), bitmap);
            return;
        }
    }

    @Override
    public void putUrl(URL url, int width, int height, Bitmap bitmap)
    {
        if (isDisabled())
        {
            return;
        } else
        {
            put(CacheKeys.urlKey(url, width, height), bitmap);
            return;
        }
    }

    /**
     * Each entry weighs what ImageUtils.getBitmapByteCount reports, and LruCache holds the sum of
     * those weights against the budget given to the constructor.
     */
    public int sizeOf(String key, Bitmap bitmap)
    {
        return ImageUtils.getBitmapByteCount(bitmap);
    }

    @Override
    public int sizeOf(Object key, Object value)
    {
        return sizeOf((String)key, (Bitmap)value);
    }

    @Override
    public void setEnabled(boolean flag)
    {
        enabled = flag;
        Map map = null;
        if (flag)
            map = snapshot();
        // snapshot() copied the entries just before this, so the loop below still reaches them
        // after evictAll() empties the cache.
        evictAll();
        if (map != null)
            try
            {
                for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
                {
                    Bitmap bitmap = (Bitmap)((Map.Entry)iterator.next()).getValue();
                    if (bitmap != null && !bitmap.isRecycled())
                        ImageUtils.recycleBitmap(bitmap);
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
    }
}
