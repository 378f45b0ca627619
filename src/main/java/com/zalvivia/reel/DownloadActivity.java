package com.zalvivia.reel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Something else asked Reel to download — another app's share sheet, or the browser's.
 * Shows the download page for the shared link and closes once the download is queued.
 */
public class DownloadActivity extends Activity {

    private DownloadPage page;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{ 0xFF17123A, 0xFF0E1018, 0xFF0E1018 }));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 12));
        top.addView(Ui.icon(this, R.drawable.ic_close, "Close", v -> finish()));
        top.addView(Ui.text(this, "Download Video", 22, 0xFFF2F3F8, true));
        root.addView(top);

        page = new DownloadPage(this);
        // The screen closes as soon as the download is queued.
        page.onQueued = this::finish;
        // Height 0 with weight 1 lets the page fill the space below the top bar.
        root.addView(page, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        // Runs after the page exists, since take() writes into it.
        take(getIntent());
    }

    /**
     * A share that arrives while this screen is open replaces the link shown.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); take(i); }

    private void take(Intent i) {
        // With no intent or no link found, the page is left as it is.
        String link = i == null ? null : Fetch.link(i.getStringExtra(Intent.EXTRA_TEXT));
        if (link != null) page.setLink(link);
    }

    /** Returning to this screen doesn't re-deliver an intent, so a link copied while it sat in
     *  the background is offered from the clipboard when focus comes back. */
    @Override public void onWindowFocusChanged(boolean gained) {
        super.onWindowFocusChanged(gained);
        if (gained) page.offerClipboard();
    }
}
