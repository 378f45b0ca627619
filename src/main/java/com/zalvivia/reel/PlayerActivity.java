package com.zalvivia.reel;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** The player screen: picture or art, title, time, seek bar and transport buttons. */
public class PlayerActivity extends Activity {

    private final Handler h = new Handler(Looper.getMainLooper());
    private VLCVideoLayout video;
    private ImageView art;
    private TextView title, sub, elapsed, total;
    private SeekBar seek;
    private ImageButton playPause;
    /** The player the video views are attached to, or null. */
    private MediaPlayer attached;
    private final Runnable onPlayback = this::refresh;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            h.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        int m = Ui.dp(this, 16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(0xFF0E1018);

        FrameLayout stage = new FrameLayout(this);
        video = new VLCVideoLayout(this);
        stage.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setBackground(Ui.round(0xFF1B1E2B, Ui.dp(this, 12)));
        art.setClipToOutline(true);
        int a = Ui.dp(this, 240);
        stage.addView(art, new FrameLayout.LayoutParams(a, a, Gravity.CENTER));
        root.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(m, m, m, 0);
        title = Ui.text(this, "Starting\u2026", 20, 0xFFF2F3F8, true);
        title.setMaxLines(2);
        sub = Ui.text(this, "", 14, 0x99F2F3F8, false);
        info.addView(title);
        info.addView(sub);
        root.addView(info);

        LinearLayout time = new LinearLayout(this);
        time.setGravity(Gravity.CENTER_VERTICAL);
        time.setPadding(m, Ui.dp(this, 8), m, 0);
        elapsed = Ui.text(this, "0:00", 12, 0x99F2F3F8, false);
        total = Ui.text(this, "0:00", 12, 0x99F2F3F8, false);
        seek = new SeekBar(this);
        // The bar runs from 0 to 1000 of the length, like the mini player's.
        seek.setMax(1000);
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF7C5CFF));
        seek.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFF7C5CFF));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                PlaybackService svc = PlaybackService.instance;
                if (!fromUser || svc == null) return;
                svc.mp.setTime(p * length(svc) / 1000);
                refresh();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        time.addView(elapsed);
        time.addView(seek, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        time.addView(total);
        root.addView(time);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(m, Ui.dp(this, 8), m, m);
        buttons.addView(Ui.icon(this, R.drawable.ic_prev, "Previous", v -> {
            if (PlaybackService.instance != null) PlaybackService.instance.previous();
        }));
        buttons.addView(Ui.icon(this, R.drawable.ic_back10, "Back 10 seconds", v -> {
            if (PlaybackService.instance != null) PlaybackService.instance.seekBy(-10_000);
        }));
        playPause = Ui.icon(this, R.drawable.ic_pause, "Play or pause", v -> {
            if (PlaybackService.instance != null) PlaybackService.instance.toggle();
        });
        buttons.addView(playPause);
        buttons.addView(Ui.icon(this, R.drawable.ic_fwd10, "Forward 10 seconds", v -> {
            if (PlaybackService.instance != null) PlaybackService.instance.seekBy(10_000);
        }));
        buttons.addView(Ui.icon(this, R.drawable.ic_next, "Next", v -> {
            if (PlaybackService.instance != null) PlaybackService.instance.next();
        }));
        root.addView(buttons);
        setContentView(root);
    }

    @Override protected void onStart() {
        super.onStart();
        PlaybackService.watch(onPlayback);
        // The service may not exist yet just after PlaybackService.play(): the tick waits for it.
        h.post(tick);
    }

    @Override protected void onStop() {
        PlaybackService.unwatch(onPlayback);
        h.removeCallbacks(tick);
        if (attached != null) attached.detachViews();
        attached = null;
        super.onStop();
    }

    private static long length(PlaybackService svc) {
        Core.Item it = svc.current();
        return svc.mp.getLength() > 0 ? svc.mp.getLength() : it == null ? 0 : it.durationMs;
    }

    private void refresh() {
        PlaybackService svc = PlaybackService.instance;
        Core.Item it = svc == null ? null : svc.current();
        if (it == null) return;
        title.setText(it.title);
        sub.setText(it.subtitle());
        boolean sound = svc.soundOnly();
        video.setVisibility(sound ? View.GONE : View.VISIBLE);
        art.setVisibility(sound ? View.VISIBLE : View.GONE);
        if (sound) {
            if (attached != null) attached.detachViews();
            attached = null;
            if (!it.id.equals(art.getTag())) Reel.get(this).thumb(it, art, 480, 480);
        } else if (attached != svc.mp) {
            if (attached != null) attached.detachViews();
            attached = svc.mp;
            attached.attachViews(video, null, false, false);
        }
        long len = length(svc);
        long t = Math.max(0, svc.mp.getTime());
        elapsed.setText(Core.clock(t));
        total.setText(Core.clock(len));
        seek.setProgress(svc.isEnded() ? 1000 : len > 0 ? (int) (t * 1000 / len) : 0);
        playPause.setImageResource(svc.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }
}
