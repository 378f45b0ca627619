/*
 * Builds the download tab as a view tree in code: a link field, a status line with spinner, a card
 * with thumbnail and title, a list of quality tiers, a job list, and a Download button. Edits
 * schedule a lookup 400 ms after the last change; the lookup runs on a single-thread executor, and
 * its results are posted back to the main thread and dropped if the generation counter has moved
 * on. Tapping a tier sets pick, and showPick keeps the button's label and enabled state in step
 * with pick, info and retryLook. The job list mirrors DownloadService's queue, current job and
 * done list: it is rebuilt when they change and otherwise only updates progress. Attaching and
 * detaching register the job watcher and start or stop the worker.
 */
package com.zalvivia.reel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Download tab: paste a YouTube link, pick a data-cost tier, and queue the download. */
final class DownloadPage extends LinearLayout {
    /**
     * Shown in the status line at first, and again whenever the field holds no http link.
     */
    private static final String HINT =
            "Paste a link above, or share a video to Reel from the YouTube app.";

    private final Context ctx;
    /**
     * Main-thread handler; the debounced lookup, worker results and thumbnails all reach the views
     * through it.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Not final because onAttachedToWindow replaces it after a detach has shut it down; with a
     * single thread, lookups run one at a time in order.
     */
    private ExecutorService io = Executors.newSingleThreadExecutor();

    private EditText field;
    private View clear;
    private TextView paste;
    private ProgressBar spin;
    private TextView status;
    private LinearLayout card;
    private ImageView thumb;
    private TextView title;
    private TextView sub;
    private LinearLayout rows;
    private LinearLayout jobs;
    private TextView go;

    /**
     * Tiers for the current video from Core.choices; each new lookup replaces the list instead of
     * clearing it.
     */
    private List<Core.Choice> choices = new ArrayList<>();
    /**
     * The selected tier; row() compares it by identity, so it must be one of the objects in
     * choices.
     */
    private Core.Choice pick;
    /**
     * Details of the last successful lookup; null while a lookup is pending or after a failure.
     */
    private Fetch.Info info;

    /**
     * Bumped by every lookUp that gets past the same-link check; background results carry the
     * value they started with and are ignored if it changed. Example: link A starts at gen 1, the
     * user edits to B (gen 2), and A's result arrives with g 1 and is dropped.
     */
    private int gen;
    private String looked;        // the link we last looked up
    private String seenClip;      // last clipboard value, so a dismissed one stays dismissed
    private boolean retryLook;    // last lookup failed, so the button reruns it

    /** Run after a download has been queued. */
    Runnable onQueued;

    DownloadPage(Context c) {
        super(c);
        ctx = c;
        DownloadService.load(c);
        setOrientation(VERTICAL);
        // Creates every view, so it must run before setLink or offerClipboard touch field or
        // paste.
        build();
    }

    /** Puts a link in the field; the field's watcher then looks it up. */
    void setLink(String link) {
        // Setting the text fires afterTextChanged, which schedules lookUp; an unchanged trimmed
        // link is then skipped by the looked check.
        field.setText(link);
    }

    /** Offer the clipboard link — but never one the user dismissed, or watched downloading. */
    void offerClipboard() {
        // The field is filled only when it is empty and the link differs from seenClip; recording
        // it means a field the user cleared is not refilled with the same link. The Paste pill
        // shows whenever the clipboard link differs from the field's trimmed text.
        String clip = clip();
        if (field.getText().length() == 0 && clip != null && !clip.equals(seenClip)) {
            seenClip = clip;
            field.setText(clip);
        }
        paste.setVisibility(clip != null && !clip.equals(field.getText().toString().trim())
                ? VISIBLE : GONE);
    }

    /**
     * Returns the first clip item's text reduced by Fetch.link, or null when there is no manager,
     * no clip, no item or no text, or when Core.isYouTube rejects the result.
     */
    private String clip() {
        ClipboardManager m = ctx.getSystemService(ClipboardManager.class);
        ClipData cd = m == null ? null : m.getPrimaryClip();
        CharSequence s = cd == null || cd.getItemCount() == 0 ? null : cd.getItemAt(0).getText();
        String link = s == null ? null : Fetch.link(s.toString());
        return Core.isYouTube(link) ? link : null;
    }

    private void build() {
        // Lays out top to bottom: link bar, spinner and status row, video card, a scrolling body
        // with tiers above jobs, and a footer. Only the scroll view has weight 1, so it takes the
        // leftover height.
        int p = Ui.dp(ctx, 16);

        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(Ui.round(0xFF1B1E2B, Ui.dp(ctx, 14)));
        bar.setPadding(p, 0, Ui.dp(ctx, 6), 0);

        field = new EditText(ctx);
        field.setHint("Paste a YouTube link");
        field.setHintTextColor(0x99F2F3F8);
        field.setTextColor(0xFFF2F3F8);
        field.setSingleLine(true);
        field.setBackground(null);
        field.setImeOptions(EditorInfo.IME_ACTION_GO);
        // The keyboard's Go action looks up at once instead of waiting for the debounce; returning
        // true consumes the action.
        field.setOnEditorActionListener((v, id, e) -> {
            lookUp();
            return true;
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int cc) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int cc) {}
            @Override public void afterTextChanged(Editable s) {
                clear.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                // Debounce: each edit cancels the pending lookup and reschedules it, so lookUp
                // runs once, 400 ms after the last change.
                h.removeCallbacks(auto);
                h.postDelayed(auto, 400);
            }
        });
        bar.addView(field, new LayoutParams(0, Ui.dp(ctx, 52), 1));

        clear = Ui.icon(ctx, R.drawable.ic_close, "Clear the link", v -> {
            seenClip = clip();   // clearing is not permission to re-offer what was just cleared
            field.setText("");
        });
        clear.setVisibility(GONE);
        bar.addView(clear);

        paste = Ui.pill(ctx, "Paste", false, v -> {
            String c = clip();
            if (c != null) {
                seenClip = c;   // mark it seen before it is looked up
                field.setText(c);
            }
            v.setVisibility(GONE);   // offering the same link again is not help
        });
        paste.setVisibility(GONE);
        bar.addView(paste);

        LayoutParams lp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(p, Ui.dp(ctx, 12), p, Ui.dp(ctx, 8));
        addView(bar, lp);

        LinearLayout top = new LinearLayout(ctx);
        top.setGravity(Gravity.CENTER);
        top.setPadding(p, Ui.dp(ctx, 24), p, Ui.dp(ctx, 24));
        spin = new ProgressBar(ctx);
        spin.setVisibility(GONE);
        top.addView(spin, new LayoutParams(Ui.dp(ctx, 28), Ui.dp(ctx, 28)));
        status = Ui.text(ctx, HINT, 14, 0x99F2F3F8, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(Ui.dp(ctx, 10), 0, 0, 0);
        top.addView(status);
        addView(top);

        card = new LinearLayout(ctx);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(p, 0, p, Ui.dp(ctx, 8));
        card.setVisibility(GONE);
        thumb = new ImageView(ctx);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(Ui.round(0xFF1B1E2B, Ui.dp(ctx, 10)));
        thumb.setClipToOutline(true);
        thumb.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(ctx, 10));
            }
        });
        card.addView(thumb, new LayoutParams(Ui.dp(ctx, 128), Ui.dp(ctx, 72)));
        LinearLayout meta = new LinearLayout(ctx);
        meta.setOrientation(VERTICAL);
        meta.setPadding(Ui.dp(ctx, 12), 0, 0, 0);
        title = Ui.text(ctx, "", 16, 0xFFF2F3F8, true);
        title.setMaxLines(2);
        sub = Ui.text(ctx, "", 13, 0x99F2F3F8, false);
        meta.addView(title);
        meta.addView(sub);
        card.addView(meta, new LayoutParams(0, WRAP_CONTENT, 1));
        addView(card);

        ScrollView scroll = new ScrollView(ctx);
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(VERTICAL);
        body.setPadding(p, 0, p, p);
        rows = new LinearLayout(ctx);
        rows.setOrientation(VERTICAL);
        body.addView(rows);
        jobs = new LinearLayout(ctx);
        jobs.setOrientation(VERTICAL);
        body.addView(jobs);
        scroll.addView(body);
        addView(scroll, new LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout foot = new LinearLayout(ctx);
        foot.setOrientation(VERTICAL);
        foot.setPadding(p, Ui.dp(ctx, 8), p, p);
        TextView where = Ui.text(ctx, "Saves to Movies/Reel (audio to Music/Reel)", 12, 0x99F2F3F8, false);
        where.setGravity(Gravity.CENTER);
        foot.addView(where);
        go = Ui.pill(ctx, "Download", true, v -> {
            if (retryLook) {
                lookUp();   // in the failure state the button reruns the lookup
                return;
            }
            download();
        });
        go.setTextSize(16);
        go.setPadding(p, Ui.dp(ctx, 14), p, Ui.dp(ctx, 14));
        LayoutParams gb = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        gb.topMargin = Ui.dp(ctx, 8);
        foot.addView(go, gb);
        addView(foot);

        // Draws the starting disabled "Download" state, since pick, info and retryLook all start
        // empty.
        showPick();
    }

    /**
     * Kept as one instance so removeCallbacks in the watcher and in onDetachedFromWindow cancels
     * the same Runnable that was posted.
     */
    private final Runnable auto = this::lookUp;

    private void lookUp() {
        String link = field.getText().toString().trim();
        // Repeated debounce ticks or Go presses for the same link do nothing; looked is cleared on
        // failure and on non-links so that those can be tried again.
        if (link.equals(looked)) return;   // already looked up
        retryLook = false;

        // Anything the user did to the inputs makes in-flight results stale.
        int g = ++gen;
        info = null;
        pick = null;
        choices = new ArrayList<>();
        rows.removeAllViews();
        card.setVisibility(GONE);
        showPick();   // and the Download button must stop lying too

        // Anything not starting with "http" resets to the hint; looked is cleared so the same text
        // is checked again later.
        if (!link.startsWith("http")) {
            looked = null;
            spin.setVisibility(GONE);
            status.setText(HINT);
            return;
        }
        looked = link;
        hideKeyboard();
        spin.setVisibility(VISIBLE);
        status.setText("Looking up the video…");

        io.execute(() -> {
            Fetch.Info found;
            String error;
            try {
                found = Fetch.lookUp(link);
                error = null;
            } catch (Exception e) {
                found = null;
                // When the exception has no message, its class name is shown instead.
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            final Fetch.Info fi = found;
            final String fe = error;
            h.post(() -> {
                if (g != gen) return;   // a newer link superseded this one
                shown(fi, fe);
            });
            // The thumbnail is fetched after the details have been posted.
            if (fi != null && fi.thumbnail != null) {
                Bitmap art = picture(fi.thumbnail);
                if (art != null) h.post(() -> {
                    if (g == gen) thumb.setImageBitmap(art);
                });
            }
        });
    }

    private void shown(Fetch.Info found, String error) {
        spin.setVisibility(GONE);
        // On failure the Download button turns into "Try again"; showPick has to run after
        // retryLook is set so the label changes.
        if (found == null) {
            looked = null;   // a failed link must be lookable again
            retryLook = true;
            showPick();
            status.setText("That link didn't work" + (error == null ? "" : ": " + error));
            return;
        }
        info = found;
        choices = Core.choices(found.streams, found.durSec);
        // With no tiers, info stays set but pick stays null, so the button that lookUp disabled
        // stays disabled and the card stays hidden.
        if (choices.isEmpty()) {
            status.setText("No downloadable versions of this video were found.");
            return;
        }
        status.setText("Pick a quality — sizes are what it costs your data.");
        title.setText(found.title);
        sub.setText((found.uploader == null ? "" : found.uploader + " · ") + Core.clock(found.durSec * 1000L));
        thumb.setImageDrawable(null);   // don't show the previous video's frame while the new one fetches
        card.setVisibility(VISIBLE);
        // Core.preferred chooses a starting tier using the "downloadChoice" value from the private
        // "reel" preferences, with an empty string when none is saved; this page only reads that
        // key.
        pick = Core.preferred(choices, ctx.getSharedPreferences("reel", Context.MODE_PRIVATE)
                .getString("downloadChoice", ""));
        drawRows();
    }

    /**
     * The VIDEO header always comes first; the AUDIO header goes before the first audio choice
     * met, so any later non-audio choice is listed under it. showPick then relabels the button for
     * the current pick.
     */
    private void drawRows() {
        rows.removeAllViews();
        rows.addView(head("VIDEO"));
        boolean audio = false;
        for (Core.Choice c : choices) {
            if (c.isAudio() && !audio) {
                audio = true;
                rows.addView(head("AUDIO"));
            }
            rows.addView(row(c));
        }
        showPick();
    }

    private TextView head(String s) {
        TextView t = Ui.text(ctx, s, 12, 0x99F2F3F8, true);
        t.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 14), 0, Ui.dp(ctx, 6));
        return t;
    }

    private View row(Core.Choice c) {
        // Identity check: only the very object held in pick is marked.
        boolean on = c == pick;
        LinearLayout b = new LinearLayout(ctx);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 14), 0);
        b.setMinimumHeight(Ui.dp(ctx, 52));
        // The selected row gets a translucent accent fill, the others a transparent one; Ui.touch
        // wraps both.
        b.setBackground(Ui.touch(Ui.round(on ? 0x337C5CFF : 0, Ui.dp(ctx, 12))));

        ImageView mark = new ImageView(ctx);
        mark.setImageResource(on ? R.drawable.ic_check : R.drawable.ic_circle);
        mark.setColorFilter(on ? 0xFF7C5CFF : 0x99F2F3F8);
        b.addView(mark, new LayoutParams(Ui.dp(ctx, 22), Ui.dp(ctx, 22)));

        TextView label = Ui.text(ctx, c.label, 16, 0xFFF2F3F8, true);
        label.setPadding(Ui.dp(ctx, 12), 0, 0, 0);
        label.setMinWidth(Ui.dp(ctx, 92));
        b.addView(label);

        b.addView(Ui.text(ctx, c.detail, 13, 0x99F2F3F8, false), new LayoutParams(0, WRAP_CONTENT, 1));
        b.addView(Ui.text(ctx, Core.bytes(c.bytes), 14, 0xFFF2F3F8, false));

        // One stop in the order screen readers expect: which tier, what it holds, what it costs.
        b.setContentDescription(c.label + ", " + c.detail + ", " + Core.bytes(c.bytes));
        // Tapping rebuilds every row so the check mark moves, and drawRows relabels the button.
        b.setOnClickListener(v -> {
            pick = c;
            drawRows();
        });
        LayoutParams lp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(ctx, 4);
        b.setLayoutParams(lp);
        return b;
    }

    private void showPick() {
        // retryLook is tested first in the label, so a null pick is never dereferenced in the
        // failure state. Example: a tier labelled L with bytes above zero reads "Download L · "
        // plus Core.bytes of its size; a size of zero or less omits the size part.
        boolean ready = (pick != null && info != null) || retryLook;
        go.setText(retryLook ? "Try again"
                : ready ? "Download " + pick.label + (pick.bytes > 0 ? " · " + Core.bytes(pick.bytes) : "")
                : "Download");
        go.setEnabled(ready);
        go.setAlpha(ready ? 1f : 0.4f);
    }

    private void download() {
        if (pick == null || info == null) return;
        // Clearing the field below triggers the watcher, and its later lookUp resets info and the
        // card and restores the hint.
        DownloadService.add(ctx, info, pick);
        pick = null;
        showPick();
        // Finished the link, so it is not "the link the user left behind" any more.
        seenClip = clip();
        field.setText("");
        // Read into a local so a single value is checked and run.
        Runnable queued = onQueued;
        if (queued != null) queued.run();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onJobs is a field so the same instance can be removed on detach.
        DownloadService.watchers.add(onJobs);
        // A page attached again gets a new worker, since the detach shut the old one down.
        if (io.isShutdown()) io = Executors.newSingleThreadExecutor();
        drawJobs();
    }

    @Override
    protected void onDetachedFromWindow() {
        DownloadService.watchers.remove(onJobs);
        h.removeCallbacks(auto);
        // Interrupts the worker, so a lookup or thumbnail in progress may end early.
        io.shutdownNow();
        super.onDetachedFromWindow();
    }

    private final Runnable onJobs = this::drawJobs;

    /** The job list is rebuilt only when it changed; otherwise just the progress is updated. */
    private ProgressBar jobBar;
    private TextView jobLine;
    private List<Object> jobsShown;

    private void drawJobs() {
        DownloadService.Job now = DownloadService.now;
        // Snapshot of queue, current job and done list; the current job is added even when null,
        // so a change in it alone still changes the list. List.equals with jobsShown decides
        // between a rebuild and a progress-only update.
        List<Object> shown = new ArrayList<>(DownloadService.queue);
        shown.add(now);
        shown.addAll(DownloadService.done());
        if (!shown.equals(jobsShown)) {
            jobsShown = shown;
            jobs.removeAllViews();
            jobBar = null;
            // The header appears only when there is at least one current, waiting or finished job.
            if (now != null || !DownloadService.queue.isEmpty() || !DownloadService.done().isEmpty())
                jobs.addView(head("DOWNLOADS"));
            if (now != null) {
                jobBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
                jobBar.setProgressTintList(ColorStateList.valueOf(0xFF7C5CFF));
                // The button reads "Cancel all" when other jobs wait behind the current one; both
                // labels send the "cancel" action to DownloadService.
                jobLine = jobRow(now.title, "", jobBar,
                        Ui.pill(ctx, DownloadService.queue.isEmpty() ? "Cancel" : "Cancel all", false,
                                v -> ctx.startService(new Intent(ctx, DownloadService.class).setAction("cancel"))));
            }
            for (DownloadService.Job j : DownloadService.queue)
                jobRow(j.title, j.choice.label + " · waiting", null, null);
            // Failed entries get Retry and Remove, finished entries with a file get Play, and any
            // other entry has no action.
            for (DownloadService.Done d : DownloadService.done())
                jobRow(d.title, d.detail, null, d.failed != null ? failedButtons(d)
                        : d.file == null ? null
                        : Ui.pill(ctx, "Play", false, v -> play(d)));
        }
        // jobBar is only set while a job is running, so jobLine and now are current whenever this
        // point is passed.
        if (jobBar == null) return;
        int pct = DownloadService.pct;
        // A negative pct means progress is unknown: the bar goes indeterminate and the line says
        // working. Example: pct 42 gives the label followed by " · 42% of " and the tier's size.
        jobBar.setIndeterminate(pct < 0);
        if (pct >= 0) jobBar.setProgress(pct);
        jobLine.setText(now.choice.label
                + (pct < 0 ? " · working…" : " · " + pct + "% of " + Core.bytes(now.choice.bytes)));
    }

    /**
     * Returns the detail TextView so drawJobs can update the running job's line without a rebuild;
     * long titles are ellipsized in the middle.
     */
    private TextView jobRow(String title, String detail, ProgressBar bar, View action) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8));
        LinearLayout text = new LinearLayout(ctx);
        text.setOrientation(VERTICAL);
        TextView t = Ui.text(ctx, title, 15, 0xFFF2F3F8, true);
        TextView s = Ui.text(ctx, detail, 13, 0x99F2F3F8, false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        s.setMaxLines(2);
        text.addView(t);
        if (bar != null) text.addView(bar, new LayoutParams(MATCH_PARENT, Ui.dp(ctx, 12)));
        text.addView(s);
        row.addView(text, new LayoutParams(0, WRAP_CONTENT, 1));
        if (action != null) {
            LayoutParams lp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.leftMargin = Ui.dp(ctx, 10);
            row.addView(action, lp);
        }
        jobs.addView(row);
        return s;
    }

    private View failedButtons(DownloadService.Done d) {
        LinearLayout b = new LinearLayout(ctx);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.addView(Ui.pill(ctx, "Retry", true, v -> DownloadService.retry(ctx, d)));
        b.addView(Ui.icon(ctx, R.drawable.ic_close, "Remove this failed download", v -> DownloadService.remove(ctx, d)));
        return b;
    }

    private void play(DownloadService.Done d) {
        // Uses the library item whose path matches the file when Reel knows it; otherwise builds
        // one from the file, and plays the single-item list from index 0 before opening the
        // player.
        Core.Item item = Reel.get(ctx).find(d.file.getPath());
        Core.Item it = item != null ? item : new Core.Item(Uri.fromFile(d.file).toString(), d.file.getPath(),
                d.audio ? Core.Kind.AUDIO : Core.Kind.VIDEO, d.file.getName(), 0L,
                System.currentTimeMillis() / 1000L, d.file.length(), d.title, null, null, "Reel");
        PlaybackService.play(ctx, Collections.singletonList(it), 0, false);
        ctx.startActivity(new Intent(ctx, PlayerActivity.class));
    }

    void hideKeyboard() {
        // Called as a lookup starts, so the keyboard leaves room for the status and results.
        ctx.getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    /** Off the main thread; decoded downscaled so the longer side is at most about 1280 px. */
    private static Bitmap picture(String url) {
        // Any failure, from the connection to the decode, yields null, and the page then shows no
        // thumbnail.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            byte[] all;
            try (InputStream in = c.getInputStream()) {
                // The read is given a 4 << 20 byte (4 MiB) limit.
                all = Fetch.readAll(in, 4 << 20);
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(all, 0, all.length, o);
            o.inSampleSize = 1;
            while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 1280) o.inSampleSize *= 2;
            o.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(all, 0, all.length, o);
        } catch (Exception e) {
            return null;
        }
    }
}
