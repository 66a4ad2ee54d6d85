/*
 * Gathers media for the app: it opens system pickers and the camera, copies or reads picked
 * content into the app cache or into memory, downscales images to JPEG, records voice notes, and
 * downloads and plays voice notes one at a time. readImage, cacheAny, readAny and play each do
 * their stream work on a new thread and post the result through the shared main-looper Handler, so
 * callbacks run on the UI thread. Playback state (player, playingId, playingStop, playSeq) is
 * static and shared by play, stopPlay and the posted download result. purgeOld later deletes aged
 * files from the cache's img, voice and up folders and from up_ files at the cache root.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/** 取材 · 选图 / 拍照 / 读字节 / 播语音。 */
public class Media {

    // ---------- 缓存清理 ----------
    /** 按「自动清理」所选天数删旧缓存（img / voice / up 目录及 up_ 开头的文件）；不自动清理时不删 */
    public static void purgeOld(final Context ctx) {
        if (ctx == null) return;
        final int days = Prefs.autoCleanDays(ctx);
        // A day count of zero or less means automatic cleaning is off, so nothing is deleted.
        if (days <= 0) return;
        // Deletion runs on its own thread so listing files never blocks the caller; any error is
        // swallowed and the cleanup simply stops there.
        new Thread(new Runnable() { public void run() {
            try {
                // 24L forces long arithmetic, because 30 days is 2,592,000,000 ms, past the int
                // maximum of 2,147,483,647.
                long cut = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
                // Only these three folders are swept recursively; other cache folders are left
                // alone.
                File[] dirs = new File[] { new File(ctx.getCacheDir(), "img"), new File(ctx.getCacheDir(), "voice"), new File(ctx.getCacheDir(), "up") };
                for (int d = 0; d < dirs.length; d++) sweep(dirs[d], cut);
                // At the cache root only plain files whose names start with up_ count, which
                // covers copyToCache's up_<millis><ext> and cacheImage's up_img_ files.
                File[] roots = ctx.getCacheDir().listFiles();
                if (roots != null) for (int i = 0, n = roots.length; i < n; i++) {
                    File f = roots[i];
                    if (f.isFile() && f.getName().startsWith("up_") && f.lastModified() < cut) f.delete();
                }
            } catch (Throwable ex) { }
        } }).start();
    }

    /**
     * Deletes files under dir whose modification time is strictly before cut; subfolders are
     * descended into but never removed, and a listing that returns null ends that branch.
     */
    private static void sweep(File dir, long cut) {
        if (dir == null || !dir.exists()) return;
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (int i = 0, n = fs.length; i < n; i++) {
            File f = fs[i];
            if (f.isDirectory()) sweep(f, cut);
            else if (f.lastModified() < cut) f.delete();
        }
    }

    /**
     * Request codes for startActivityForResult; the pick and photo methods take the code as a
     * parameter rather than reading these.
     */
    public static final int REQ_PICK = 4201;
    public static final int REQ_FILE = 4202;
    public static final int REQ_CAMERA = 4204;
    public static final int REQ_VIDEO = 4203;
    /**
     * Handler on the main looper; background threads post their callbacks through it so results
     * reach callers on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // ---------- 拍照 ----------
    private static Uri lastCapture;
    /** 用系统相机拍一张，在 onActivityResult 里用 Media.lastCaptureUri() 取回 */
    public static void takePhoto(Activity act, int reqCode) {
        try {
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "cc_" + System.currentTimeMillis() + ".jpg");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Inserts an empty MediaStore image row first so the camera writes straight into that
            // Uri; the row is named cc_ plus the current millisecond time.
            Uri out = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // Stored before the null check, so lastCaptureUri returns null when the insert failed
            // and the gallery picker opened instead.
            lastCapture = out;
            // With no row to write into, falls back to the gallery under the same request code, so
            // that code may come back with a picked image rather than a capture.
            if (out == null) { pickImage(act, reqCode); return; }
            it.putExtra(MediaStore.EXTRA_OUTPUT, out);
            act.startActivityForResult(it, reqCode);
        } catch (Exception e) { pickImage(act, reqCode); }   // 没相机就退回相册
    }
    /**
     * Holds only the latest capture; a second takePhoto before the first result overwrites it.
     */
    public static Uri lastCaptureUri() { return lastCapture; }

    /** 把内容 Uri 拷到应用缓存，返回文件（大文件不进内存） */
    public static File copyToCache(Context ctx, Uri uri, String ext) {
        // Streams the content in 64 KiB chunks straight to up_<millis><ext> at the cache root, so
        // memory use stays fixed; ext is appended exactly as given. Returns null when the stream
        // can't be opened or any read or write fails.
        java.io.InputStream in = null; java.io.FileOutputStream fos = null;
        try {
            File out = new File(ctx.getCacheDir(), "up_" + System.currentTimeMillis() + ext);
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            fos = new java.io.FileOutputStream(out);
            byte[] b = new byte[64 * 1024];
            int n; while ((n = in.read(b)) > 0) fos.write(b, 0, n);
            // Closed here on success; the finally block also covers the failure path.
            in.close(); fos.close();
            return out;
        } catch (Exception e) { return null; }
        finally {
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    // ---------- 选图 ----------
    public static void pickImage(Activity act, int reqCode) {
        // CATEGORY_OPENABLE limits the chooser to items that can be opened as a stream, as the
        // read and copy methods below need; if no app can handle the intent a toast is shown
        // instead.
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("image/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try { act.startActivityForResult(Intent.createChooser(it, "选择图片"), reqCode); }
        catch (Exception e) { Toast.makeText(act, "打不开相册", Toast.LENGTH_SHORT).show(); }
    }
    /** 选图或视频（一个选择器两种） */
    public static void pickMedia(Activity act, int reqCode) {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("*/*");
        it.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try { act.startActivityForResult(Intent.createChooser(it, "选择图片或视频"), reqCode); }
        catch (Exception e) { Toast.makeText(act, "打不开相册", Toast.LENGTH_SHORT).show(); }
    }

    /** 读文件字节（失败给 null） */
    public static byte[] readFile(File f) {
        // Reads the whole file into memory in 8 KiB chunks with no size cap; null for a null or
        // missing file or any read error.
        if (f == null || !f.exists()) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            o.flush(); return o.toByteArray();
        } catch (Exception e) { return null; }
        finally { try { if (in != null) in.close(); } catch (Exception ignored) {} }
    }

    /** 读 Uri 字节；limit > 0 时超过就给 null */
    public static byte[] readRaw(Context ctx, Uri uri, int limit) {
        // The limit is checked after each chunk, so reading stops once the running total passes
        // it: with limit 20000 and full 16384-byte reads, the second chunk (32768 total) returns
        // null. A limit of zero or less reads everything; a stream that can't be opened ends in
        // null through the catch.
        InputStream in = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (limit > 0 && out.size() > limit) return null;   // 限大小
            }
            out.flush();
            return out.toByteArray();
        } catch (Exception e) { return null; }
        finally { try { if (in != null) in.close(); } catch (Exception ignored) {} }
    }

    /**
     * Receives the result on the main thread; null means the read or decode failed.
     */
    public interface BytesCb { void done(byte[] data); }

    /** 在后台线程读图 → 主线程回调（失败给 null） */
    public static void readImage(final Context ctx, final Uri uri, final float maxSide, final BytesCb cb) {
        // Decodes twice, first only the bounds and then the pixels at a power-of-two sample size,
        // then scales exactly to maxSide and compresses to JPEG at quality 84.
        new Thread(new Runnable() { public void run() {
            byte[] out = null; InputStream in = null;
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The bounds-only pass fills outWidth and outHeight without allocating pixels; it
                // consumes the stream, so the stream is reopened for the real decode.
                opt.inJustDecodeBounds = true;
                in = ctx.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(in, null, opt);
                if (in != null) { in.close(); in = null; }
                int side = Math.max(opt.outWidth, opt.outHeight), sample = 1;
                while (side / sample > maxSide * 2) sample *= 2;
                BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = sample;
                in = ctx.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(in, null, o2);
                if (in != null) { in.close(); in = null; }
                if (bmp != null) {
                    // Capped at 1 so smaller images are never enlarged; each scaled side is
                    // rounded and kept at least 1 px. For 2000x1500 and maxSide 1280 the ratio is
                    // 0.64, giving 1280x960.
                    float ratio = Math.min(1f, maxSide / Math.max(bmp.getWidth(), bmp.getHeight()));
                    if (ratio < 1f) {
                        Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                            Math.max(1, Math.round(bmp.getWidth() * ratio)),
                            Math.max(1, Math.round(bmp.getHeight() * ratio)), true);
                        // createScaledBitmap may hand back the same object, so the source is
                        // recycled only when a new bitmap came back.
                        if (scaled != bmp) bmp.recycle();
                        bmp = scaled;
                    }
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 84, o);
                    out = o.toByteArray();
                    bmp.recycle();
                }
            } catch (Exception e) { out = null; }
            catch (OutOfMemoryError e) { out = null; }
            finally { try { if (in != null) in.close(); } catch (Exception ignored) {} }
            // OutOfMemoryError is caught with exceptions, so a huge image gives a null callback
            // instead of ending the thread; the callback is posted either way.
            final byte[] fout = out;
            MAIN.post(new Runnable() { public void run() { cb.done(fout); } });
        } }).start();
    }

    // ---------- 语音录制 / 播放 ----------
    private static MediaPlayer player;
    /**
     * Id of the note playing or downloading, empty when idle; play compares it to tell a repeat
     * tap from a new note.
     */
    private static String playingId = "";
    /** The playing (or pending) note's onStop; stopPlay runs it once. */
    private static Runnable playingStop;
    /** Counts play requests, so a download that a later tap on the same note superseded is dropped. */
    private static int playSeq = 0;

    /** 录音到缓存文件 · stop() 读出字节并删掉文件 */
    public static class Recorder {
        /**
         * Holds one MediaRecorder at a time; call start, then stop, which releases it and returns
         * the bytes. release alone frees the recorder without reading or deleting the file.
         */
        private MediaRecorder r;
        private File file;
        /**
         * Wall-clock start used by secs; zero until start succeeds.
         */
        private long started = 0;
        /**
         * Records AAC in an MPEG-4 container at 64 kbit/s and 44.1 kHz to voice/v_<millis>.m4a in
         * the cache, calling the setters in the order MediaRecorder requires (source, format,
         * encoder, file, then prepare). Any failure releases the recorder and returns false.
         */
        public boolean start(Context ctx) {
            try {
                File dir = new File(ctx.getCacheDir(), "voice");
                if (!dir.exists()) dir.mkdirs();
                file = new File(dir, "v_" + System.currentTimeMillis() + ".m4a");
                r = new MediaRecorder();
                r.setAudioSource(MediaRecorder.AudioSource.MIC);
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                r.setAudioEncodingBitRate(64000);
                r.setAudioSamplingRate(44100);
                r.setOutputFile(file.getAbsolutePath());
                r.prepare(); r.start();
                // Set only after recording starts; secs rounds elapsed seconds and clamps them to
                // 1..60, so 0.3 s reads as 1 and 75 s as 60.
                started = System.currentTimeMillis();
                return true;
            } catch (Exception e) { release(); return false; }
        }
        /** 已录时长秒（1 ~ 60） */
        public int secs() { return Math.max(1, Math.min(60, (int) Math.round((System.currentTimeMillis() - started) / 1000.0))); }
        /**
         * Stopping can throw when too little was recorded; that is ignored and the recorder is
         * still released. Whatever file exists is then read fully into memory and deleted; null if
         * there is no file or reading failed.
         */
        public byte[] stop() {
            try { if (r != null) r.stop(); } catch (Exception ignored) {}
            finally { release(); }
            if (file == null || !file.exists()) return null;
            byte[] b = null;
            try (FileInputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                b = o.toByteArray();
            } catch (Exception ignored) {}
            file.delete();
            return b;
        }
        /**
         * Can be called repeatedly: r is nulled after release, so a later call does nothing.
         */
        public void release() { try { if (r != null) r.release(); } catch (Exception ignored) {} r = null; }
    }

    /** 播放网址语音 · 再点同一条 = 停 */
    public static void play(final Context ctx, final String url, final String id, final Runnable onStop) {
        if (url == null || url.isEmpty()) { Toast.makeText(ctx, "这条语音没有地址", Toast.LENGTH_SHORT).show(); return; }
        // A tap on the note that is actually playing stops it and returns.
        if (player != null && id != null && id.equals(playingId) && player.isPlaying()) { stopPlay(); return; }
        // Same note tapped again while its download is pending: its old onStop is dropped so the
        // stopPlay below doesn't run it, and the new request takes over.
        if (id != null && id.equals(playingId)) playingStop = null;   // 同一条还在下载：标签保持 ❚❚
        // Stops any other playback, running that note's onStop, before this note becomes current.
        stopPlay();
        playingId = id == null ? "" : id;
        playingStop = onStop;
        // Snapshot of this request. If another play or stopPlay changes playingId, or the same note
        // is tapped again, before the download ends, the result is dropped at the check below.
        final String wanted = playingId; final int seq = ++playSeq;
        // The download runs off the main thread; the result is posted back so playback starts on
        // the main thread.
        new Thread(new Runnable() { public void run() {
            File f = cacheAudio(ctx, url);
            MAIN.post(new Runnable() { public void run() {
                if (!wanted.equals(playingId) || seq != playSeq) return;   // 已切走或重点了
                // A failed download shows a toast and calls stopPlay, which clears playingId and
                // runs this note's onStop.
                if (f == null || !f.exists()) { Toast.makeText(ctx, "语音下载失败，稍后再点一次", Toast.LENGTH_SHORT).show(); stopPlay(); return; }
                startLocal(ctx, f);
            } });
        } }).start();
    }

    /** 下载网址语音到应用缓存（后台线程） */
    private static File cacheAudio(Context ctx, String url) {
        InputStream in = null; FileOutputStream fos = null; File part = null;
        try {
            File dir = new File(ctx.getCacheDir(), "voice");
            if (!dir.exists()) dir.mkdirs();
            // Named v_ plus the absolute value of the url's hashCode, so repeat plays of one url
            // find the file at the next line and skip the download.
            File out = new File(dir, "v_" + Math.abs(url.hashCode()) + ".m4a");
            if (out.exists() && out.length() > 0) return out;
            URLConnection c = new URL(url).openConnection();
            // 15 s to connect and 30 s per read; a timeout ends in null through the catch.
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "CCMiYu-Android");
            in = c.getInputStream();
            // Downloaded under a name of its own and renamed only once complete, so a broken
            // download is never taken for the cached note.
            part = File.createTempFile(out.getName(), ".part", dir);
            fos = new FileOutputStream(part);
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) fos.write(b, 0, n);
            fos.close(); fos = null;
            // A failed rename returns null; the finally block deletes the .part file, which after
            // a successful rename no longer exists under that name.
            return part.renameTo(out) ? out : null;
        } catch (Exception e) { return null; }
        finally {
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            if (part != null) part.delete();
        }
    }

    /**
     * Builds a fresh player for the local file, tagged as media usage with speech content, and
     * prepares it synchronously; completion, playback errors and setup failures all go through
     * stopPlay so state resets and onStop runs.
     */
    private static void startLocal(Context ctx, File f) {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(f.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) { stopPlay(); }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                public boolean onError(MediaPlayer mp, int a, int b) { stopPlay(); return true; }
            });
            player.prepare();
            player.start();
        } catch (Exception e) { stopPlay(); Toast.makeText(ctx, "这段音频放不出来", Toast.LENGTH_SHORT).show(); }
    }
    public static void stopPlay() {
        // Every path ends with player null and playingId cleared, even if stop or release throws;
        // then the stopped note's onStop runs.
        try { if (player != null) { if (player.isPlaying()) player.stop(); player.release(); } }
        catch (Exception ignored) {}
        player = null; playingId = "";
        // Cleared before it runs, so an onStop that calls back into play or stopPlay can't run it
        // a second time.
        Runnable r = playingStop; playingStop = null; if (r != null) r.run();
    }

    /** 把图片字节缓存到文件 */
    public static File cacheImage(Context ctx, byte[] bytes) {
        // Writes the bytes unchanged to up_img_<millis>.jpg at the cache root; returns null on any
        // failure, null bytes included.
        try {
            // The up_ prefix is what purgeOld matches at the cache root.
            File out = new File(ctx.getCacheDir(), "up_img_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(out);
            fos.write(bytes); fos.close();
            return out;
        } catch (Exception e) { return null; }
    }

    // ---------- 选文件 / 选视频 ----------
    public static void pickFile(Activity act, int reqCode) {
        // Accepts any type; if no app can take the intent a toast is shown instead.
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("*/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try { act.startActivityForResult(Intent.createChooser(it, "选择文件"), reqCode); }
        catch (Exception e) { Toast.makeText(act, "打不开文件选择器", Toast.LENGTH_SHORT).show(); }
    }
    public static void pickVideo(Activity act, int reqCode) {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("video/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try { act.startActivityForResult(Intent.createChooser(it, "选择视频"), reqCode); }
        catch (Exception e) { Toast.makeText(act, "打不开相册", Toast.LENGTH_SHORT).show(); }
    }

    // ---------- 拷任意文件到缓存（不进内存） ----------
    public interface FileCb { void done(File f, String name, String mime, long size, boolean tooBig); }
    /**
     * Copies the content in 64 KiB chunks to cache/up/u<millis>_<name> on a new thread and posts
     * the file, name, MIME type, byte count and an over-limit flag to the main thread.
     */
    public static void cacheAny(final Context ctx, final Uri uri, final long limit, final FileCb cb) {
        new Thread(new Runnable() { public void run() {
            String name = displayName(ctx, uri);
            String mime = null; File f = null; boolean big = false; long total = 0;
            InputStream in = null; FileOutputStream out = null;
            try {
                mime = ctx.getContentResolver().getType(uri);
                if (mime == null) mime = "application/octet-stream";
                File dir = new File(ctx.getCacheDir(), "up");
                if (!dir.exists()) dir.mkdirs();
                // Every character outside letters, digits, dot, underscore and hyphen becomes an
                // underscore: "my photo (1).jpg" becomes "my_photo__1_.jpg".
                String safe = name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
                f = new File(dir, "u" + System.currentTimeMillis() + "_" + safe);
                in = ctx.getContentResolver().openInputStream(uri);
                out = new FileOutputStream(f);
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) {
                    total += n;
                    // The chunk that passes the limit is not written: with limit 100000, the first
                    // 65536 bytes are written, the second chunk brings total to 131072, so the
                    // file holds 65536 bytes, size reports 131072 and tooBig is true.
                    if (total > limit) { big = true; break; }   // 超限立刻停
                    out.write(b, 0, n);
                }
                out.flush();
            } catch (Exception e) { f = null; }
            finally {
                try { if (out != null) out.close(); } catch (Exception ignored) {}
                try { if (in != null) in.close(); } catch (Exception ignored) {}
            }
            // After an exception f is null but name, mime and total keep what was reached; mime is
            // never null in the callback.
            final File fo = f; final String no = name, mo = mime == null ? "application/octet-stream" : mime;
            final long so = total; final boolean bo = big;
            MAIN.post(new Runnable() { public void run() { cb.done(fo, no, mo, so, bo); } });
        } }).start();
    }

    // ---------- 读任意文件 ----------
    public static class Picked {
        /**
         * Result of readAny; data is null on failure or when tooBig, and size is data's length, so
         * it is 0 in both cases.
         */
        public byte[] data; public String name = ""; public String mime = ""; public long size = 0; public boolean tooBig = false;
    }
    public interface PickedCb { void done(Picked p); }

    /** 读 Uri 字节 + 文件名 + 类型 · limit 超了不读(tooBig)。后台读 · 主线程回调 */
    public static void readAny(Context ctx, Uri uri, PickedCb cb) { readAny(ctx, uri, 30 * 1024 * 1024, cb); }
    /**
     * The overload above caps reads at 30 MiB (31,457,280 bytes). Reads into memory in 8 KiB
     * chunks; once the total passes limit the stream is closed, tooBig is set and nothing more is
     * kept.
     */
    public static void readAny(final Context ctx, final Uri uri, final long limit, final PickedCb cb) {
        new Thread(new Runnable() { public void run() {
            Picked p = new Picked();
            java.io.InputStream in = null;
            try {
                p.name = displayName(ctx, uri);
                p.mime = ctx.getContentResolver().getType(uri);
                if (p.mime == null) p.mime = "application/octet-stream";
                in = ctx.getContentResolver().openInputStream(uri);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int n; long total = 0;
                while ((n = in.read(b)) > 0) {
                    total += n;
                    if (total > limit) { in.close(); p.data = null; p.tooBig = true; break; }
                    o.write(b, 0, n);
                }
                if (in != null) in.close();
                if (!p.tooBig) p.data = o.toByteArray();
                // size counts bytes kept, not the source size, so an over-limit read reports 0.
                p.size = p.data != null ? p.data.length : 0;
            } catch (Exception e) { p.data = null; }
            finally { try { if (in != null) in.close(); } catch (Exception ignored) {} }
            // Posted after failures too, so cb receives a Picked either way.
            MAIN.post(new Runnable() { public void run() { cb.done(p); } });
        } }).start();
    }
    /**
     * Prefers the provider's DISPLAY_NAME from the first row; if the query fails or gives nothing,
     * uses the text after the last slash of the Uri's last path segment (e.g.
     * "primary:Download/a.pdf" gives "a.pdf"), and failing that file_<millis>.
     */
    private static String displayName(Context ctx, Uri uri) {
        String name = null;
        try {
            Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                int ix = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (c.moveToFirst() && ix >= 0) name = c.getString(ix);
                c.close();
            }
        } catch (Exception ignored) {}
        if (name == null || name.isEmpty()) {
            String last = uri.getLastPathSegment();
            name = last == null || last.isEmpty() ? "file_" + System.currentTimeMillis() : last.substring(last.lastIndexOf('/') + 1);
        }
        return name;
    }

    /**
     * Returns a new mutable list on each call.
     */
    public static List<String> emptyList() { return new ArrayList<String>(); }
}
