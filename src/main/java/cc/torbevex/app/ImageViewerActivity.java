/*
 * Shows the image from the "url" extra, fitted on a black full-screen background, and closes when
 * the image is tapped.
 */
package cc.torbevex.app;

import static cc.torbevex.app.U.*;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** 全屏看大图 — 纯图黑底，点任意处关，系统返回键也关（finish 默认支持）。入参 url。 */
public class ImageViewerActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        paintTop(this, Color.BLACK);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Img.intoPlain(getIntent().getStringExtra("url"), iv);
        root.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        // The image fills the whole screen, so a tap anywhere lands on it and closes the viewer.
        tap(iv, new Runnable() { @Override public void run() { finish(); } });
        setContentView(root);
    }
}
