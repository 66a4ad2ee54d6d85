/*
 * Keeps saved sticker images as files in an app-private stickers folder. add writes a new
 * timestamp-named file after trimming the oldest ones, list returns image files newest first by
 * modification time, and remove deletes one file.
 */
package cc.torbevex.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 表情收藏的本地存储：图片副本写进 files/stickers/，列表按修改时间新在前。
 */
public class Stickers {
    public static File dir(Context c) {
        File d = new File(c.getFilesDir(), "stickers");
        // Created lazily, so list and add can assume the folder exists.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 当前所有表情文件（新在前）。 */
    public static List<File> list(Context c) {
        File d = dir(c);
        File[] fs = d.listFiles();
        List<File> out = new ArrayList<>();
        // listFiles returns null when the folder cannot be read, and an empty list results.
        if (fs == null) return out;
        for (File f : fs) {
            String n = f.getName().toLowerCase();
            // The match ignores case. Other files are skipped and do not count toward the cap in
            // add.
            if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
                    || n.endsWith(".webp") || n.endsWith(".gif")) out.add(f);
        }
        File[] arr = out.toArray(new File[0]);
        Arrays.sort(arr, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        out.clear();
        for (File f : arr) out.add(f);
        return out;
    }

    /** 把字节存为一个新表情（用时间戳命名）。返回落盘文件，或 null。 */
    public static File add(Context c, byte[] bytes, String ext) {
        if (bytes == null || bytes.length == 0) return null;
        File d = dir(c);
        // 上限 80 个，最旧的删掉
        List<File> cur = list(c);
        // Trims to 79 before writing, so the new file makes at most 80. The list is newest first,
        // so its tail is the oldest. Each entry leaves the list even if its delete fails, so the
        // loop always ends.
        while (cur.size() >= 80) {
            File last = cur.remove(cur.size() - 1);
            try { last.delete(); } catch (Exception ignore) {}
        }
        // The extension is used as given, without a leading dot.
        if (ext == null || ext.isEmpty()) ext = "jpg";
        File f = new File(d, "s_" + System.currentTimeMillis() + "." + ext);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(f);
            os.write(bytes);
            os.flush();
            return f;
        } catch (Exception e) {
            return null;
        } finally {
            if (os != null) try { os.close(); } catch (Exception ignore) {}
        }
    }

    /** 删除一个本地表情文件。 */
    public static void remove(File file) {
        if (file != null) {
            try { file.delete(); } catch (Exception ignore) {}
        }
    }
}
