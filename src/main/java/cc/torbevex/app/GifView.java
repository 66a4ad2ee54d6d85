/*
 * Shows an animated GIF decoded with android.graphics.Movie, loaded from a local file or from a
 * URL backed by a cache file in the app cache directory. Reading and decoding run on a shared
 * two-thread pool, and the Movie is then handed to the main thread, where the tag field decides
 * whether the result still belongs to this view. onDraw picks the frame from elapsed uptime,
 * scales the movie to cover the view and asks for the next animation frame, so drawing continues
 * while a movie is set.
 */
package cc.torbevex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GifView extends View {
    /**
     * The pool is shared by all instances, so no more than two loads read, download or decode at
     * the same moment.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private Movie movie = null;
    /**
     * Uptime at the first drawn frame; zero makes the next draw restart the animation from its
     * beginning.
     */
    private long startAt = 0;
    /**
     * Holds the path or URL of the latest load call; the main-thread posts compare it to drop
     * results of earlier calls.
     */
    private String tag = "";

    public GifView(Context c) { super(c); }
    public GifView(Context c, AttributeSet a) { super(c, a); }

    /** 加载本地 GIF 文件。 */
    public void loadFile(final File f) {
        if (f == null) return;
        // tag is set before the background work starts, so a later load call replaces it and this
        // load's result is discarded.
        final String key = tag = f.getAbsolutePath();
        POOL.execute(new Runnable() { public void run() {
            byte[] b = readAll(f);
            // A failed read or decode gives a null movie, which blanks the view once posted.
            final Movie m = b == null ? null : Movie.decodeByteArray(b, 0, b.length);
            MAIN.post(new Runnable() { public void run() {
                if (!key.equals(tag)) return;            // 视图已复用到别的 GIF
                movie = m; startAt = 0; invalidate();
            }});
        }});
    }

    /** 取网络 GIF 缓存后显示。 */
    public void loadUrl(final String url) {
        if (url == null || url.isEmpty()) return;
        final String key = tag = url;
        // Computed on the calling thread; null if the cache directory could not be set up, in
        // which case the download is not stored.
        final File cache = cacheFile(url);
        POOL.execute(new Runnable() { public void run() {
            byte[] b = null;
            // A missing or empty cache file falls through to a download.
            if (cache != null && cache.exists() && cache.length() > 0) b = readAll(cache);
            if (b == null) {
                b = download(url);
                if (b != null && cache != null) {
                    try {
                        // Written under a name of its own and renamed into place, so a view reading
                        // the cache never gets half a file.
                        File t = new File(cache.getPath() + "." + Thread.currentThread().getId());
                        FileOutputStream fo = new FileOutputStream(t);
                        fo.write(b); fo.flush(); fo.close(); t.renameTo(cache);
                    } catch (Exception ignore) {}
                }
            }
            final Movie m = b == null ? null : Movie.decodeByteArray(b, 0, b.length);
            MAIN.post(new Runnable() { public void run() {
                if (!key.equals(tag)) return;            // 视图已复用到别的 GIF
                movie = m; startAt = 0; invalidate();
            }});
        }});
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Nothing is drawn until a movie is set and the view has a size.
        if (movie == null || getWidth() == 0 || getHeight() == 0) return;
        long now = SystemClock.uptimeMillis();
        if (startAt == 0) startAt = now;
        // A movie reporting no duration is treated as one second long, so the modulo below never
        // divides by zero.
        int dur = movie.duration(); if (dur <= 0) dur = 1000;
        movie.setTime((int)((now - startAt) % dur));
        // The larger ratio covers the view and crops the overflow evenly. For a 200x100 view and a
        // 100x100 movie, sc = max(2, 1) = 2, dx = 0 and dy = (100 - 200) / 2 = -50, so 50 px are
        // cut from the top and the bottom.
        float sc = Math.max((float)getWidth() / Math.max(1, movie.width()),
                            (float)getHeight() / Math.max(1, movie.height()));
        float dx = (getWidth() - movie.width() * sc) / 2f;
        float dy = (getHeight() - movie.height() * sc) / 2f;
        c.save(); c.translate(dx, dy); c.scale(sc, sc);
        movie.draw(c, 0, 0);
        c.restore();
        // Requesting the next frame keeps the GIF moving; the loop stops only when onDraw returns
        // early.
        postInvalidateOnAnimation();
    }

    /**
     * Dropping the movie makes later draws return early, which ends the redraw loop; a new load is
     * needed to show it again.
     */
    @Override protected void onDetachedFromWindow() { movie = null; super.onDetachedFromWindow(); }

    private File cacheFile(String url) {
        try {
            File dir = new File(getContext().getCacheDir(), "gif");
            if (!dir.exists()) dir.mkdirs();
            // Each char is XOR-ed into a 64-bit value that is then multiplied, so the same URL
            // always maps to the same hex file name.
            long h = 1469598103934665603L;
            for (int i = 0; i < url.length(); i++) h = (h ^ url.charAt(i)) * 1099511628211L;
            return new File(dir, Long.toHexString(h) + ".gif");
        } catch (Exception e) { return null; }
    }

    private static byte[] readAll(File f) {
        InputStream in = null;
        try { in = new FileInputStream(f); return readAll(in); }
        catch (Exception e) { return null; }
        finally { if (in != null) try { in.close(); } catch (Exception ig) {} }
    }

    private static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        } catch (Exception e) { return null; }
    }

    private static byte[] download(String url) {
        HttpURLConnection conn = null; InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);          // 301/302 跟着走
            conn.connect();
            // Any non-2xx status, checked after redirects are followed, yields null, so nothing is
            // cached for it.
            if (conn.getResponseCode() / 100 != 2) return null;
            in = conn.getInputStream();
            return readAll(in);
        } catch (Exception e) { return null; }
        finally {
            if (in != null) try { in.close(); } catch (Exception ig) {}
            if (conn != null) conn.disconnect();
        }
    }

    public static boolean isGif(byte[] b) {
        // Only the first four bytes are compared, to "GIF8", so both the "87a" and "89a" header
        // forms pass without reading bytes five and six.
        return b != null && b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8';
    }
}
