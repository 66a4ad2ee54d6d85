package cc.torbevex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static image loading with two cache layers: (1) a disk cache under the app cacheDir keyed by URL,
 * so each image is downloaded once; (2) an in-memory LruCache (~16 MB) of decoded bitmaps, keyed by
 * URL and target size.
 * Images are decoded on-device, down-sampled towards the requested target size.
 */
public class Img {
    /**
     * Capacity is in bytes because sizeOf reports each bitmap's byte count. 16 * 1024 * 1024 =
     * 16,777,216 bytes, about sixteen 720 x 720 RGB_565 bitmaps at 1,036,800 bytes each.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };
    /**
     * At most four loads run at once. Further requests wait in the pool's queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static File dir = null;

    /** Enables the disk cache. Safe to call repeatedly. */
    public static void init(Context c) {
        if (dir != null) return;
        // Any failure leaves dir null, which turns off the disk cache while memory caching keeps
        // working.
        try { File d = new File(c.getCacheDir(), "img"); if (!d.exists()) d.mkdirs(); dir = d; } catch (Exception ignored) {}
    }
    /** Drops the in-memory cache. */
    public static void clearMem() { CACHE.evictAll(); }

    // FNV-1a hash of the URL plus its hashCode, used as the cache file name.
    private static String key(String url) {
        // 64-bit FNV-1a over UTF-16 chars rather than bytes. The appended String.hashCode means
        // two URLs share a file only if both hashes collide.
        long h = 1469598103934665603L; for (int i = 0; i < url.length(); i++) { h = (h ^ url.charAt(i)) * 1099511628211L; }
        return Long.toHexString(h) + "_" + Integer.toHexString(url.hashCode());
    }
    /**
     * Null until init succeeds. Callers treat null as a cache miss or a skipped save.
     */
    private static File diskFile(String url) { if (dir == null) return null; return new File(dir, key(url) + ".img"); }

    /** Avatar decode at the default 200px. */
    public static void into(String url, U.Avatar view) { into(url, view, 200); }
    /** Loads url into an avatar view, decoding towards targetPx. */
    public static void into(String url, U.Avatar view, final int targetPx) {
        if (view == null) return;
        final String u = url == null ? "" : url;
        // The tag records which URL the view currently wants. The posted callback draws only if it
        // still matches, so a reused view never shows a stale image.
        view.setTag(u);
        if (u.isEmpty()) { view.setBitmap(null); return; }
        // The memory cache is keyed by URL and targetPx, so a small decode is never served to a
        // larger request.
        Bitmap hit = CACHE.get(u + "@" + targetPx);
        if (hit != null) { view.setBitmap(hit); return; }
        // Clears the previous image while loading, unlike intoPlain, which leaves it in place.
        view.setBitmap(null);
        POOL.execute(new Runnable() { public void run() {
            Bitmap bmp = loadLocal(u, targetPx);
            // Disk holds the downloaded bytes (fetch saves them), so a later, larger request
            // still decodes the full image.
            if (bmp == null) { bmp = fetch(u, targetPx); if (bmp != null) saveLocal(u, bmp); }
            if (bmp != null) CACHE.put(u + "@" + targetPx, bmp);
            final Bitmap out = bmp;
            MAIN.post(new Runnable() { public void run() { if (u.equals(view.getTag()) && out != null) view.setBitmap(out); } });
        } });
    }
    /** For plain ImageViews, decoding at the default 720px. */
    public static void intoPlain(String url, ImageView view) { intoPlain(url, view, 720); }
    /** Loads url into a plain ImageView, decoding towards targetPx (0 or less falls back to 200). */
    public static void intoPlain(String url, ImageView view, final int targetPx) {
        if (view == null) return;
        final String u = url == null ? "" : url;
        view.setTag(u);
        // An empty URL leaves the current image in place.
        if (u.isEmpty()) return;
        Bitmap hit = CACHE.get(u + "@" + targetPx);
        if (hit != null) { view.setImageBitmap(hit); return; }
        POOL.execute(new Runnable() { public void run() {
            Bitmap bmp = loadLocal(u, targetPx);
            if (bmp == null) { bmp = fetch(u, targetPx); if (bmp != null) saveLocal(u, bmp); }
            if (bmp != null) CACHE.put(u + "@" + targetPx, bmp);
            final Bitmap out = bmp;
            MAIN.post(new Runnable() { public void run() { if (u.equals(view.getTag()) && out != null) view.setImageBitmap(out); } });
        } });
    }
    /** Preserves the bitmap's aspect ratio inside a maxW x maxH box (never crops); when both sides are
     *  below minSide the image is scaled up so its longer side reaches minSide, and each final view
     *  side is at least minSide. The view's layout params are sized to match. */
    public static void intoFit(String url, ImageView view, final int maxW, final int maxH, final int minSide) {
        if (view == null) return;
        final String u = url == null ? "" : url;
        view.setTag(u);
        if (u.isEmpty()) return;
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // This path never reads the memory cache. It always decodes from disk or network, then
        // stores the result.
        POOL.execute(new Runnable() { public void run() {
            Bitmap bmp = loadLocal(u, Math.max(maxW, maxH));
            if (bmp == null) { bmp = fetch(u, Math.max(maxW, maxH)); if (bmp != null) saveLocal(u, bmp); }
            if (bmp == null) return;
            CACHE.put(u + "@" + Math.max(maxW, maxH), bmp);
            int bw = bmp.getWidth(), bh = bmp.getHeight();
            if (bw <= 0 || bh <= 0) return;
            double s = Math.min((double) maxW / bw, (double) maxH / bh);
            int ow = (int) Math.round(bw * s), oh = (int) Math.round(bh * s);
            // Upscaling happens only when both fitted sides are under minSide, which after fitting
            // means the box itself is smaller than minSide.
            if (ow < minSide && oh < minSide) {
                double up = (double) minSide / Math.max(ow, oh);
                ow = (int) Math.round(ow * up); oh = (int) Math.round(oh * up);
            }
            if (ow > maxW) { oh = (int) Math.round((double) oh * maxW / ow); ow = maxW; }
            if (oh > maxH) { ow = (int) Math.round((double) ow * maxH / oh); oh = maxH; }
            // Example with a 240 x 320 box and minSide 80: a 1000 x 100 bitmap fits to 240 x 24,
            // then becomes 240 x 80, and FIT_CENTER centers it inside. If minSide exceeds maxW or
            // maxH, this step exceeds the box.
            ow = Math.max(minSide, ow); oh = Math.max(minSide, oh);
            final int fw = ow, fh = oh; final Bitmap out = bmp;
            MAIN.post(new Runnable() { public void run() {
                if (!u.equals(view.getTag())) return;
                // New params replace any earlier ones, so margins or weights set on the view are
                // dropped.
                view.setLayoutParams(new LinearLayout.LayoutParams(fw, fh));
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImageBitmap(out); view.requestLayout();
            } });
        } });
    }

    /** Warms the disk cache for the first n distinct non-empty URLs that aren't already in memory. */
    public static void prefetch(List<String> urls, int n) {
        if (urls == null || urls.isEmpty()) return;
        final List<String> list = new ArrayList<>();
        // The size check comes after the add, so an n of 0 or less still takes one URL. contains
        // keeps duplicates out.
        for (String x : urls) { if (x == null || x.isEmpty() || list.contains(x)) continue; list.add(x); if (list.size() >= n) break; }
        for (final String u : list) {
            if (CACHE.get(u + "@" + 200) != null) continue;
            POOL.execute(new Runnable() { public void run() {
                // fetch saves the downloaded bytes, so later, larger requests still find the full
                // image. Nothing goes into the memory cache.
                if (loadLocal(u, 200) != null) return;
                Bitmap bmp = fetch(u, 200);
                if (bmp != null) saveLocal(u, bmp);
            } });
        }
    }

    // ---------- disk cache ----------
    private static Bitmap loadLocal(String url, int targetPx) {
        try {
            // An empty file counts as a miss and is fetched again.
            File f = diskFile(url); if (f == null || !f.exists() || f.length() == 0) return null;
            return decode(f.getAbsolutePath(), targetPx);
        } catch (Exception e) { return null; }
    }
    private static void saveLocal(String url, Bitmap bmp) {
        try {
            // A file fetch already saved (the downloaded bytes) stays; this fills in the rest.
            File f = diskFile(url); if (f == null || f.length() > 0) return;
            // JPEG at quality 88, which has no alpha channel. Written under a name of its own and
            // renamed into place, so a reader or a second writer never meets half a file.
            File t = new File(f.getPath() + "." + Thread.currentThread().getId());
            FileOutputStream o = new FileOutputStream(t); bmp.compress(Bitmap.CompressFormat.JPEG, 88, o); o.close(); t.renameTo(f);
        } catch (Exception ignored) {}
    }
    private static Bitmap decode(String path, int targetPx) {
        // The bounds pass reads only dimensions. If it fails, outWidth is -1, sample returns 1 and
        // the full decode returns null.
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; BitmapFactory.decodeFile(path, o);
        // RGB_565 takes 2 bytes per pixel instead of 4 and drops alpha.
        BitmapFactory.Options d = new BitmapFactory.Options(); d.inSampleSize = sample(o.outWidth, o.outHeight, targetPx); d.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, d);
    }
    // Smallest power-of-2 sample size that brings the longer side to at most twice targetPx.
    private static int sample(int w, int h, int targetPx) {
        if (targetPx <= 0) targetPx = 200;
        // Example: 3000 x 2000 with targetPx 720 steps s to 2 (1500 > 1440), then to 4 (750),
        // decoding to 750 x 500.
        int m = Math.max(w, h), s = 1; while (m / s > targetPx * 2) s *= 2; return Math.max(1, s);
    }

    // ---------- fetch ----------
    private static Bitmap decodeDataUrl(String url, int targetPx) {
        // Decodes the base64 payload of a data: URL, sampled from the in-memory bytes.
        try {
            int i = url.indexOf("base64,"); if (i < 0) return null;
            // Everything after "base64," is decoded. A data URL without that marker gives null.
            byte[] raw = Base64.decode(url.substring(i + 7), Base64.DEFAULT);
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
            BitmapFactory.Options d = new BitmapFactory.Options(); d.inSampleSize = sample(o.outWidth, o.outHeight, targetPx);
            // No RGB_565 here, so data URLs decode with the default config.
            return BitmapFactory.decodeByteArray(raw, 0, raw.length, d);
        } catch (Exception e) { return null; }
    }
    private static Bitmap fetch(String url, int targetPx) {
        if (url.startsWith("data:")) return decodeDataUrl(url, targetPx);
        HttpURLConnection c = null;
        try {
            // Relative paths are resolved against the API host.
            String m = url.startsWith("/") ? Api.BASE.replace("/appapi", "") + url : url;
            c = (HttpURLConnection) new URL(m).openConnection();
            // 10 s connect and 20 s read timeouts.
            c.setConnectTimeout(10000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(true);
            // A non-2xx response makes getInputStream throw, which ends in null.
            InputStream in = c.getInputStream(); byte[] bytes = Api.readAllBytes(in); in.close();
            if (bytes == null || bytes.length == 0) return null;
            // The downloaded bytes go to disk as they came (renamed into place like saveLocal), so
            // a later, larger request still decodes the full image.
            File f = diskFile(url);
            if (f != null) try { File t = new File(f.getPath() + "." + Thread.currentThread().getId()); FileOutputStream o = new FileOutputStream(t); o.write(bytes); o.close(); t.renameTo(f); } catch (Exception ignored) {}
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            BitmapFactory.Options d = new BitmapFactory.Options(); d.inSampleSize = sample(o.outWidth, o.outHeight, targetPx); d.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, d);
        } catch (Exception e) { return null; } finally { if (c != null) c.disconnect(); }
    }
}
