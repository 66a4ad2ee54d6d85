/*
 * Drives the full-screen one-to-one call screen from CallEngine's shared state: it registers as
 * the engine's listener, and each change, plus a 500 ms tick, re-reads peer name, tip, state and
 * timer into the views. The state picks the button set and whether ringtone and vibration run,
 * IDLE closes the screen, and the remote video track is attached once to a renderer that onDestroy
 * releases. The static live field lets other code ask whether a call screen exists.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/** 一对一通话页：来电 / 通话中 UI。语音显示大头像，视频显示远端画面。 */
public class CallActivity extends Activity implements CallEngine.Listener {

    /**
     * This holds the current instance for isLive(). onDestroy sets it back to null unless a newer
     * instance has taken its place.
     */
    private static CallActivity live;

    private TextView stateTv, nameTv, timerTv;
    private U.Avatar avatar;
    private FrameLayout videoBox;
    private LinearLayout buttons;
    /** The remote video's renderer and the track it is a sink of; onDestroy releases them. */
    private SurfaceViewRenderer remoteView;
    private VideoTrack remoteTrack;

    private MediaPlayer ring;
    private Vibrator vib;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() { public void run() { render(); ui.postDelayed(this, 500); } };

    public static void open(Context ctx) {
        Intent it = new Intent(ctx, CallActivity.class);
        // NEW_TASK lets a non-activity context such as a service start this screen; CLEAR_TOP
        // drops activities stacked above an existing call screen in its task.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(it);
    }

    public static boolean isLive() { return live != null; }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        live = this;
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setShowWhenLocked exists from API 27, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setShowWhenLocked(true);
        U.paintTop(this, Color.parseColor("#111726"));
        CallEngine.get().setListener(this);
        build();
        startRingIfNeeded();
        // tick redraws and re-posts itself every 500 ms, which is what advances the timer;
        // onDestroy removes it.
        ui.post(tick);
    }

    @Override protected void onDestroy() {
        super.onDestroy(); if (live == this) live = null;
        ui.removeCallbacks(tick); stopRing();
        // The renderer goes first: a track that ended with the call has dropped its sinks and
        // refuses removeSink.
        try { if (remoteView != null) { remoteView.release(); remoteTrack.removeSink(remoteView); } } catch (Throwable ig) { }
        // The engine's listener is cleared only if it is still this one, so a newer call screen
        // keeps its registration.
        if (CallEngine.get().listener() == this) CallEngine.get().setListener(null);
    }

    private void build() {
        CallEngine e = CallEngine.get();
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ Color.parseColor("#1B2338"), Color.parseColor("#0D1220"), Color.parseColor("#080B12") }));
        videoBox = new FrameLayout(this);
        // videoBox is added before col, so the remote picture sits behind the texts and buttons;
        // -1 is MATCH_PARENT.
        root.addView(videoBox, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = U.col(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(U.dp(this, 24), U.statusBarHeight(this) + U.dp(this, 34), U.dp(this, 24), U.dp(this, 34));
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        TextView kind = U.tv(this, e.video ? "视频通话" : "语音通话", 13, 0x99FFFFFF);
        kind.setGravity(Gravity.CENTER);
        col.addView(kind);
        col.addView(U.spacer(this, 34));

        avatar = new U.Avatar(this); avatar.setCorner(-1);
        avatar.setSeed(e.peerName);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(U.dp(this, 110), U.dp(this, 110));
        ap.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(avatar, ap);
        // The avatar is seeded from the name first; a non-empty peerAvatar URL is then handed to
        // Img.into for the same view.
        if (!e.peerAvatar.isEmpty()) Img.into(e.peerAvatar, avatar, U.dp(this, 110));

        nameTv = U.tvBold(this, e.peerName, 22, 0xFFFFFFFF); nameTv.setGravity(Gravity.CENTER);
        nameTv.setPadding(0, U.dp(this, 18), 0, 0); col.addView(nameTv);
        stateTv = U.tv(this, e.tip, 14, 0x99FFFFFF); stateTv.setGravity(Gravity.CENTER);
        stateTv.setPadding(0, U.dp(this, 10), 0, 0); col.addView(stateTv);
        timerTv = U.tv(this, "", 15, 0xB3FFFFFF); timerTv.setGravity(Gravity.CENTER);
        timerTv.setPadding(0, U.dp(this, 6), 0, 0); col.addView(timerTv);

        col.addView(U.flex(this));

        buttons = U.row(this); buttons.setGravity(Gravity.CENTER);
        col.addView(buttons);
        renderButtons();

        setContentView(root);
        render();
    }

    /** 底部按钮：来电态 拒/接；通话中 静音 挂断 免提 */
    private void renderButtons() {
        CallEngine e = CallEngine.get();
        // The buttons are rebuilt from scratch each time, so labels and colours follow the current
        // call, mute and speaker state.
        buttons.removeAllViews();
        // INCOMING is the ringing state: it shows reject/accept and is the only state that rings.
        if (e.state == CallEngine.INCOMING) {
            buttons.addView(circleBtn("拒绝", 0xFFF5453D, R.drawable.ic_phone_off, new Runnable() {
                public void run() { CallEngine.get().reject(); finish(); }
            }));
            buttons.addView(U.spacerW(this, 56));
            buttons.addView(circleBtn("接听", 0xFF22A76A, R.drawable.ic_phone, new Runnable() {
                // The ring stops before accept, and the buttons are redrawn at once instead of
                // waiting for onCallChanged.
                public void run() { stopRing(); CallEngine.get().accept(); renderButtons(); }
            }));
        } else {
            buttons.addView(circleBtn(e.muted ? "已静音" : "静音", e.muted ? 0x55FFFFFF : 0x22FFFFFF, R.drawable.ic_mic, new Runnable() {
                // Toggling redraws the buttons so the label switches, e.g. from 静音 to 已静音 with a
                // brighter background.
                public void run() { CallEngine.get().toggleMute(); renderButtons(); }
            }));
            buttons.addView(U.spacerW(this, 34));
            buttons.addView(circleBtn("挂断", 0xFFF5453D, R.drawable.ic_phone_off, new Runnable() {
                public void run() { CallEngine.get().hangup(); finish(); }
            }));
            buttons.addView(U.spacerW(this, 34));
            buttons.addView(circleBtn(e.speaker ? "免提中" : "免提", e.speaker ? 0x55FFFFFF : 0x22FFFFFF, R.drawable.ic_headset, new Runnable() {
                public void run() { CallEngine.get().toggleSpeaker(); renderButtons(); }
            }));
        }
    }

    private LinearLayout circleBtn(String label, int bg, int iconRes, final Runnable act) {
        LinearLayout c = U.col(this);
        c.setGravity(Gravity.CENTER);
        View circle = new View(this); circle.setBackground(U.round(bg, 34, this));
        c.addView(circle, new LinearLayout.LayoutParams(U.dp(this, 68), U.dp(this, 68)));
        // 在圆心叠图标：用 FrameLayout 矫正定位
        ImageView iv = U.icon(this, iconRes, 26, 0xFFFFFFFF);
        // circle was already added to c; removing it frees it to join holder, since a view can
        // have only one parent.
        c.removeAllViews();
        FrameLayout holder = new FrameLayout(this);
        holder.addView(circle, new FrameLayout.LayoutParams(U.dp(this, 68), U.dp(this, 68)));
        // Both layers are 68 dp square and the icon is centred, so it lands on the circle's
        // centre.
        holder.addView(iv, new FrameLayout.LayoutParams(U.dp(this, 68), U.dp(this, 68), Gravity.CENTER));
        c.addView(holder, new LinearLayout.LayoutParams(U.dp(this, 68), U.dp(this, 68)));
        TextView l = U.tv(this, label, 12, 0x99FFFFFF); l.setGravity(Gravity.CENTER);
        l.setPadding(0, U.dp(this, 8), 0, 0);
        c.addView(l);
        U.tap(c, act);
        return c;
    }

    @Override public void onCallChanged() {
        // Posted to the main looper because views may be touched only on the UI thread, whatever
        // thread the engine calls from.
        ui.post(new Runnable() { public void run() {
            CallEngine e = CallEngine.get();
            // IDLE means the call is over, so the screen closes.
            if (e.state == CallEngine.IDLE) { finish(); return; }
            render(); renderButtons();
            // Re-checked on every change so the ring stops as soon as the state leaves INCOMING.
            startRingIfNeeded();
        }});
    }

    private void render() {
        CallEngine e = CallEngine.get();
        nameTv.setText(e.peerName);
        stateTv.setText(e.tip);
        if (e.state == CallEngine.TALKING) {
            // seconds is split into minutes and seconds, so 125 becomes 02:05.
            timerTv.setText(String.format("%02d:%02d", e.seconds / 60, e.seconds % 60));
            stopRing();
        } else timerTv.setText("");
        // 视频：挂上远端画面
        if (e.video && e.remoteVideo != null && videoBox.getChildCount() == 0) {
            SurfaceViewRenderer v = new SurfaceViewRenderer(this);
            v.init(Rtc.egl(), null);
            v.setMirror(false);
            videoBox.addView(v, new FrameLayout.LayoutParams(-1, -1));
            e.remoteVideo.addSink(v);
            // Both are kept so onDestroy can release this renderer and detach it from this exact
            // track.
            remoteView = v; remoteTrack = e.remoteVideo;
        }
    }

    private void startRingIfNeeded() {
        // Any state other than INCOMING stops the ring and vibration.
        if (CallEngine.get().state != CallEngine.INCOMING) { stopRing(); return; }
        // A ring already running is left as is, so repeated calls never stack players.
        if (ring != null) return;
        try {
            ring = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // MediaPlayer.create returns null if creation fails, hence the check.
            if (ring != null) { ring.setLooping(true); ring.start(); }
        } catch (Throwable ig) { }
        try {
            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Pattern 0, 800, 800 with repeat index 0: no delay, buzz 800 ms, pause 800 ms, then
            // loop from the start until cancel.
            if (vib != null) vib.vibrate(new long[]{ 0, 800, 800 }, 0);
        } catch (Throwable ig) { }
    }

    private void stopRing() {
        try { if (ring != null) { ring.stop(); ring.release(); } } catch (Throwable ig) { }
        // The fields are nulled even if stop or release throws, so the next startRingIfNeeded can
        // create fresh ones and a second stopRing does nothing.
        ring = null;
        try { if (vib != null) vib.cancel(); } catch (Throwable ig) { }
        vib = null;
    }

    @Override public void onBackPressed() {
        // 通话中按返回 = 挂断；来电中 = 拒绝
        CallEngine e = CallEngine.get();
        if (e.state == CallEngine.INCOMING) e.reject(); else e.hangup();
        // finish runs in both cases, so back always leaves the screen.
        finish();
    }
}
