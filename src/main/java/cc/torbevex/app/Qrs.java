/*
 * Turns a string into a square black-on-white QR bitmap with ZXing: the encoder gives a BitMatrix,
 * each set cell becomes an opaque black pixel and each clear cell a white one, and the pixel array
 * becomes an ARGB_8888 bitmap.
 */
package cc.torbevex.app;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

// 二维码渲染。
public class Qrs {

    // 把文本渲染成指定边长的二维码位图（黑色码点/白色底）。
    public static Bitmap make(final String data, final int size) {
        // Null or blank input returns null, as does any encoding failure, so callers must handle
        // null.
        if (data == null || data.trim().isEmpty()) return null;
        // Requested sizes below 120 are raised; for example, size 80 encodes at 120 by 120.
        final int px = Math.max(120, size);
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bm = writer.encode(data, BarcodeFormat.QR_CODE, px, px);
            int w = bm.getWidth(), h = bm.getHeight();
            int[] pixels = new int[w * h];
            int on = 0xFF000000;   // 深色用黑
            int off = 0xFFFFFFFF;  // 浅色用白
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[row + x] = bm.get(x, y) ? on : off;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            return null;
        }
    }
}
