/*
 * Full-screen player for one video from the url extra, layered in a FrameLayout: the VideoView at
 * the bottom, a centred spinner and a hidden error text above it, and a top bar with back, title
 * and a button that opens the same url in another app. play wires prepared, error and completion
 * listeners, so the spinner goes away either when playback starts or when an error shows the
 * message. onPause pauses playback and onDestroy stops it.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * 应用内视频播放：一个全屏 VideoView + MediaController，顶栏有返回和标题。
 * 入参（intent extra）：url{视频直链}、title{显示名}。
 */
public class VideoActivity extends Activity {

    private VideoView video;
    private ProgressBar loading;
    private TextView failed;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while this window shows, so playback is not cut by the screen
        // timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        video = new VideoView(this);
        // -1 is MATCH_PARENT in both directions, so the video fills the screen.
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(-1, -1);
        root.addView(video, vlp);

        loading = new ProgressBar(this);
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(U.dp(this, 34), U.dp(this, 34));
        llp.gravity = Gravity.CENTER;
        root.addView(loading, llp);

        failed = U.tv(this, "这个视频打不开，可能已经失效了", 14, Color.parseColor("#C9CFDA"));
        failed.setGravity(Gravity.CENTER);
        failed.setVisibility(View.GONE);
        // -2 is WRAP_CONTENT, so the error text is only as large as its words and sits centred.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-2, -2);
        flp.gravity = Gravity.CENTER;
        root.addView(failed, flp);

        // Added last so the bar draws above the video, spinner and error text in the FrameLayout.
        root.addView(backBar());
        setContentView(root);

        String u = getIntent().getStringExtra("url");
        // A missing or empty url shows the error at once and the player is never set up.
        if (u == null || u.isEmpty()) { loading.setVisibility(View.GONE); failed.setVisibility(View.VISIBLE); return; }
        play(u);
    }

    private View backBar() {
        LinearLayout bar = U.row(this);
        bar.setPadding(U.dp(this, 8), U.dp(this, 34), U.dp(this, 10), U.dp(this, 6));
        TextView b = U.tv(this, "‹", 30, Color.WHITE);
        b.setGravity(Gravity.CENTER);
        b.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this, 40), U.dp(this, 40)));
        U.tap(b, new Runnable() { public void run() { finish(); } });
        bar.addView(b);
        String t = getIntent().getStringExtra("title");
        TextView tv = U.tvBold(this, t == null ? "" : t, 15, Color.WHITE);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the title take the space left between the back and open
        // buttons.
        bar.addView(tv, new LinearLayout.LayoutParams(0, -2, 1));
        TextView out = U.tv(this, "浏览器打开", 12, Color.parseColor("#DDE3EE"));
        out.setGravity(Gravity.CENTER);
        out.setPadding(U.dp(this, 10), U.dp(this, 6), U.dp(this, 10), U.dp(this, 6));
        out.setBackground(U.round(Color.parseColor("#22FFFFFF"), 14, this));
        U.tap(out, new Runnable() { public void run() {
            // The extra is read again at tap time; with no url the tap does nothing, and an
            // exception when no app can handle the link is ignored.
            String u = getIntent().getStringExtra("url");
            if (u != null && !u.isEmpty()) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception ignored) {}
            }
        }});
        bar.addView(out);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
        lp.gravity = Gravity.TOP;
        bar.setLayoutParams(lp);
        return bar;
    }

    private void play(String url) {
        MediaController mc = new MediaController(this);
        mc.setAnchorView(video);
        video.setMediaController(mc);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                loading.setVisibility(View.GONE);
                mp.setLooping(false);
                // Playback starts only after preparation finishes; with looping off it stops at
                // the end.
                try { video.start(); } catch (Exception ignored) {}
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                loading.setVisibility(View.GONE);
                failed.setVisibility(View.VISIBLE);
                // Returning true marks the error handled, so VideoView shows no dialog of its own
                // and the completion listener is not called.
                return true;
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) { /* 留在末帧 */ }
        });
        // setVideoURI starts preparation asynchronously; later failures arrive through the error
        // listener, while an exception thrown here shows the message directly.
        try { video.setVideoURI(Uri.parse(url)); video.requestFocus(); }
        catch (Exception e) { loading.setVisibility(View.GONE); failed.setVisibility(View.VISIBLE); }
    }

    @Override protected void onPause() { try { video.pause(); } catch (Exception ignored) {} super.onPause(); }
    @Override protected void onDestroy() { try { video.stopPlayback(); } catch (Exception ignored) {} super.onDestroy(); }
}
