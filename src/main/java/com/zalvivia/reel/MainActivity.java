/*
 * Builds and runs the library screen in code. build() creates the top bar, the search field, the
 * list chips, a heading with action pills, and a body that stacks the grid, the empty state and
 * the download page, with a mini player floating at the bottom. Changes to the list, sort, query
 * or selection all end in refresh(). It recomputes `shown` from Reel's items and state, rebuilds
 * the chips and actions, and tells the adapter, which reads the same `shown` list and `picked`
 * set. onStart registers the change and playback listeners and starts a one-second mini-player
 * tick, and onStop removes each of them and saves. build() must run before any refresh, because
 * refresh writes into the views it creates.
 */
package com.zalvivia.reel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** The library screen: lists, grid, search, sort, selection, mini player. */
public class MainActivity extends Activity {

    /**
     * Shared library object from Reel.get, giving the item list, the per-item state, the scanning
     * flags and the thumbnail loader.
     */
    private Reel reel;
    /**
     * The list whose chip is selected. It is restored by enum name in onCreate after recreation.
     */
    private Core.Lists list = Core.Lists.ALL;
    private Core.Sort sort = Core.Sort.TITLE;
    /**
     * Search text, trimmed by the search field's watcher; refresh keeps only the items
     * Core.matches accepts for it.
     */
    private String query = "";
    /**
     * Items currently in the grid, in grid order. The adapter, tap, playFrom and the long-press
     * menu all index into it by grid position, so only refresh replaces it, right before notifying
     * the adapter.
     */
    private List<Core.Item> shown = new ArrayList<>();
    /**
     * Selection mode. It is switched off by Done, Remove, Back, changing list, and any refresh
     * that finds nothing to show.
     */
    private boolean selecting;
    /**
     * Selected item ids rather than positions, so a selection survives a re-sort; refresh drops
     * any id that is no longer shown.
     */
    private final Set<String> picked = new HashSet<>();

    // Views we update in place.
    private TextView heading, count, emptyText, emptyButton;
    private LinearLayout chips, actions, empty;
    private GridView grid;
    private View mini, searchIcon, sortIcon;
    private DownloadPage download;
    private EditText search;
    private ImageView miniArt;
    private TextView miniTitle, miniSub;
    private ImageButton miniPlay;
    private ProgressBar miniBar;
    private final Adapter adapter = new Adapter();
    /**
     * Held in fields so onStop passes the same Runnable object to unlisten/unwatch that onStart
     * registered; each evaluation of a method reference makes a new object.
     */
    private final Runnable onChange = this::refresh;
    private final Runnable onPlayback = this::refreshMini;
    /**
     * Main-thread handler that runs the repeating miniTick.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * Asked for together; askAgain checks the rationale flag of each one.
     */
    private static final String[] PERMS = {
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Sweeps downloads and restores list and sort before building the views, then scans only if
     * some media access is already granted.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        reel = Reel.get(this);
        DownloadService.sweep(this);
        if (b != null) {
            // Values come from name() in onSaveInstanceState, so valueOf finds a matching
            // constant.
            list = Core.Lists.valueOf(b.getString("list", "ALL"));
            sort = Core.Sort.valueOf(b.getString("sort", "TITLE"));
        }
        // Must come before any scan or refresh, since those reach the views built here.
        build();
        if (canRead()) reel.scan();
        else requestPermissions(PERMS, 1);
    }

    /**
     * Only the list and sort survive recreation; query, selection and search visibility start
     * fresh.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("list", list.name());
        out.putString("sort", sort.name());
    }

    /** Any one of the media grants is enough to scan. */
    private boolean canRead() {
        // The third permission is checked by its string name. Partial (user-selected) media access
        // also counts as able to read.
        return checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Scans once the request dialog closes, whatever the answer. The empty state's permission
     * button depends on canRead at the next refresh.
     */
    @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        reel.scan();
    }

    @Override protected void onStart() {
        super.onStart();
        // Changes made while stopped are missed, so refresh is called explicitly below.
        reel.listen(onChange);
        PlaybackService.watch(onPlayback);
        // Rescan only after a first scan, and only while access is granted.
        if (reel.scannedOnce && canRead()) reel.scan();
        refresh();
        // Starts the mini-player loop; miniTick reposts itself until onStop removes it.
        h.post(miniTick);
    }

    @Override protected void onStop() {
        reel.unlisten(onChange);
        PlaybackService.unwatch(onPlayback);
        h.removeCallbacks(miniTick);
        // Persists the favourites, history and resume setting changed from the menus while
        // visible.
        reel.save();
        super.onStop();
    }

    /** Back steps out of selection, search and the download page before it leaves the app. */
    @Override public void onBackPressed() {
        // Steps are checked in this order, so one Back press undoes only the innermost state.
        if (selecting) { selecting = false; picked.clear(); refresh(); return; }
        if (search.getVisibility() == View.VISIBLE) { toggleSearch(); return; }
        if (list == Core.Lists.DOWNLOAD) { open(Core.Lists.ALL); return; }
        super.onBackPressed();
    }

    /** Column counts depend on the orientation. */
    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        refresh();
    }

    // ---- building the screen ----

    private void build() {
        // A 16dp margin reused for padding across the screen.
        int m = Ui.dp(this, 16);
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF17123A, 0xFF0E1018, 0xFF0E1018}));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // Keeps the top bar and grid clear of the system bars.
        col.setFitsSystemWindows(true);

        // Top bar: wordmark and the three quiet icons.
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(m, Ui.dp(this, 8), Ui.dp(this, 4), 0);
        TextView mark = Ui.text(this, "Reel", 28, 0xFFF2F3F8, true);
        // Gradient spans 0 to 70dp across the wordmark; CLAMP holds the end colour for any text
        // beyond 70dp.
        mark.getPaint().setShader(new android.graphics.LinearGradient(0, 0, Ui.dp(this, 70), 0,
                0xFF7C5CFF, 0xFF00D1FF, android.graphics.Shader.TileMode.CLAMP));
        // Zero width with weight 1 lets the wordmark take the leftover space.
        top.addView(mark, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Search and sort icons are kept in fields so refresh can hide them on the download page.
        top.addView(searchIcon = Ui.icon(this, R.drawable.ic_search, "Search", v -> toggleSearch()));
        top.addView(sortIcon = Ui.icon(this, R.drawable.ic_sort, "Sort", this::sortMenu));
        top.addView(Ui.icon(this, R.drawable.ic_more, "More", this::moreMenu));
        col.addView(top);

        search = new EditText(this);
        search.setHint("Search titles, artists, folders");
        search.setHintTextColor(0x99F2F3F8);
        search.setTextColor(0xFFF2F3F8);
        search.setSingleLine(true);
        search.setBackground(Ui.round(0xFF1B1E2B, Ui.dp(this, 14)));
        search.setPadding(m, Ui.dp(this, 10), m, Ui.dp(this, 10));
        search.setVisibility(View.GONE);
        // Every edit refreshes, so filtering is live. Trimming means a whitespace-only entry
        // counts as no query.
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(android.text.Editable s) {
                query = s.toString().trim();
                refresh();
            }
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.setMargins(m, Ui.dp(this, 8), m, 0);
        col.addView(search, sp);

        // Chips scroll sideways instead of wrapping when there are many lists.
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(this);
        chips.setPadding(m, Ui.dp(this, 10), m, Ui.dp(this, 6));
        scroll.addView(chips);
        col.addView(scroll);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(m, Ui.dp(this, 6), m, Ui.dp(this, 10));
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        heading = Ui.text(this, "", 24, 0xFFF2F3F8, true);
        // Long list names shrink rather than clip.
        heading.setMaxLines(1);
        // Sizes are in sp, stepping by 1 from 16 to 24.
        heading.setAutoSizeTextTypeUniformWithConfiguration(16, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        count = Ui.text(this, "", 13, 0x99F2F3F8, false);
        l.addView(heading);
        l.addView(count);
        // Weight 1 gives the heading column the free width and pushes the action pills to the
        // right edge.
        bar.addView(l, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(actions);
        col.addView(bar);

        FrameLayout body = new FrameLayout(this);
        grid = new GridView(this);
        grid.setAdapter(adapter);
        grid.setVerticalSpacing(Ui.dp(this, 14));
        grid.setHorizontalSpacing(Ui.dp(this, 12));
        // The large bottom padding, with clipToPadding off, lets the last row scroll above the
        // floating mini player.
        grid.setPadding(m, 0, m, Ui.dp(this, 96));
        grid.setClipToPadding(false);
        // Columns stretch to fill the width; getView uses that width to size card thumbnails.
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // A transparent selector removes the default press highlight; cards use their own
        // backgrounds.
        grid.setSelector(new android.graphics.drawable.ColorDrawable(0));
        grid.setOnItemClickListener((p, v, i, id) -> tap(i));
        // Returning true consumes the long press, so the item click (play or toggle) does not also
        // fire.
        grid.setOnItemLongClickListener((p, v, i, id) -> {
            itemMenu(v, i);
            return true;
        });
        body.addView(grid, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Empty state sits above the grid in the same FrameLayout; refresh shows one or the other.
        empty = new LinearLayout(this);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setGravity(Gravity.CENTER);
        ImageView big = new ImageView(this);
        big.setImageResource(R.drawable.ic_movie);
        big.setColorFilter(0x33F2F3F8);
        empty.addView(big, new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)));
        emptyText = Ui.text(this, "", 16, 0x99F2F3F8, true);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setPadding(m * 2, m, m * 2, m);
        empty.addView(emptyText);
        // Shown only while canRead is false; see askAgain for what it does.
        emptyButton = Ui.pill(this, "Allow access to your videos and music", true, v -> askAgain());
        empty.addView(emptyButton, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        body.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The download page is stacked in the same body and shown in place of the grid when the
        // Download list is open.
        download = new DownloadPage(this);
        download.setVisibility(View.GONE);
        body.addView(download, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Zero height with weight 1 lets the body take all height left under the bars.
        col.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        mini = buildMini();
        // Pinned to the bottom of the root, drawn over the column rather than pushing it up.
        root.addView(mini, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    /**
     * Builds the floating mini player: a rounded card with art, title, subtitle, play/pause and
     * next, plus a thin progress bar. It returns the padded outer frame, hidden until refreshMini
     * finds a current item.
     */
    private View buildMini() {
        int m = Ui.dp(this, 10);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.touch(Ui.round(0xF21B1E2B, Ui.dp(this, 18))));
        card.setElevation(Ui.dp(this, 8));
        // Clipping to the rounded outline keeps the progress bar inside the card's corners.
        card.setClipToOutline(true);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(m, m, m / 2, m);
        miniArt = new ImageView(this);
        miniArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        miniArt.setBackground(Ui.round(0xFF0E1018, Ui.dp(this, 8)));
        miniArt.setClipToOutline(true);
        row.addView(miniArt, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setPadding(Ui.dp(this, 12), 0, 0, 0);
        miniTitle = Ui.text(this, "", 15, 0xFFF2F3F8, true);
        miniTitle.setSingleLine(true);
        miniSub = Ui.text(this, "", 12, 0x99F2F3F8, false);
        miniSub.setSingleLine(true);
        t.addView(miniTitle);
        t.addView(miniSub);
        row.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The service may not be running, so a null instance makes the button do nothing.
        miniPlay = Ui.icon(this, R.drawable.ic_pause, "Play or pause", v -> {
            if (PlaybackService.instance != null) PlaybackService.instance.toggle();
        });
        row.addView(miniPlay);
        row.addView(Ui.icon(this, R.drawable.ic_next, "Next", v -> {
            if (PlaybackService.instance != null) PlaybackService.instance.next();
        }));
        card.addView(row);
        miniBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is in thousandths; refreshMini scales playback time into 0..1000.
        miniBar.setMax(1000);
        miniBar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF7C5CFF));
        card.addView(miniBar, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 3)));
        card.setOnClickListener(v -> startActivity(new Intent(this, PlayerActivity.class)));

        FrameLayout outer = new FrameLayout(this);
        outer.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 12));
        // Keeps the card above the navigation bar.
        outer.setFitsSystemWindows(true);
        outer.addView(card);
        outer.setVisibility(View.GONE);
        return outer;
    }

    // ---- state ----

    /** Switches list; leaving the download page drops its keyboard, entering it closes search. */
    private void open(Core.Lists next) {
        if (next == Core.Lists.DOWNLOAD && search.getVisibility() == View.VISIBLE) toggleSearch();
        if (list == Core.Lists.DOWNLOAD && next != list) download.hideKeyboard();
        list = next;
        selecting = false;
        picked.clear();
        grid.setSelection(0);
        refresh();
        // The download page offers a copied link.
        if (next == Core.Lists.DOWNLOAD) download.offerClipboard();
    }

    /** Regaining focus on the download page offers the copied link. */
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus && list == Core.Lists.DOWNLOAD) download.offerClipboard();
    }

    /**
     * Closing clears the text first, which fires the watcher, resets the query to empty and
     * refreshes. Opening focuses the field and shows the keyboard.
     */
    private void toggleSearch() {
        android.view.inputmethod.InputMethodManager imm = getSystemService(android.view.inputmethod.InputMethodManager.class);
        if (search.getVisibility() == View.VISIBLE) {
            search.setText("");
            search.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        } else {
            search.setVisibility(View.VISIBLE);
            search.requestFocus();
            imm.showSoftInput(search, 0);
        }
    }

    /**
     * shouldShowRequestPermissionRationale is false both before the first request and once the
     * system stops showing the dialog; reel.scannedOnce is used to tell the later case apart.
     */
    private void askAgain() {
        boolean rationale = false;
        // OR over every permission: any single one with a rationale means the system dialog can
        // still appear.
        for (String p : PERMS) rationale |= shouldShowRequestPermissionRationale(p);
        // When the system would no longer ask, send the person to settings instead of
        // leaving a button that does nothing.
        if (!rationale && reel.scannedOnce) {
            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        } else requestPermissions(PERMS, 1);
    }

    /**
     * Recomputes everything from the current list, query, sort and selection. For example, list
     * ALL with 10 items and query "beach" matching 3 gives `shown` of 3, sorted by `sort`, the
     * heading "All" and "3 items" plus their total length. Each step below rebuilds its views from
     * scratch, so calling it repeatedly is harmless.
     */
    private void refresh() {
        // The current time is passed in for lists whose membership depends on it.
        List<Core.Item> all = list.items(reel.items, reel.state, System.currentTimeMillis());
        List<Core.Item> filtered = new ArrayList<>();
        for (Core.Item it : all) if (Core.matches(it, query)) filtered.add(it);
        // Lists with a natural order keep it; the chosen sort applies to the rest.
        if (!list.naturalOrder()) sort.apply(filtered, reel.state);
        shown = filtered;
        // Selections die when the library stops containing them.
        picked.retainAll(ids(filtered));
        // With nothing left to select, selection mode ends so its pills do not linger.
        if (filtered.isEmpty()) selecting = false;

        chips.removeAllViews();
        // Each chip's list is evaluated again just to decide whether it is empty, so this loop
        // runs every list's items() on each refresh.
        for (Core.Lists l : Core.Lists.values()) {
            // Empty lists are hidden unless current, except All and Download, which always stay.
            boolean current = l == list;
            // All and Download chips always appear, and so does the current chip even when empty,
            // so the person is never left on a list with no chip.
            if (!current && l != Core.Lists.ALL && l != Core.Lists.DOWNLOAD
                    && l.items(reel.items, reel.state, System.currentTimeMillis()).isEmpty()) continue;
            TextView c = Ui.pill(this, l.title, l == list, v -> open(l));
            c.setTextSize(13);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            p.setMargins(0, 0, Ui.dp(this, 8), 0);
            chips.addView(c, p);
            // Tell screen readers which chip is selected.
            if (current) c.setContentDescription(l.title + ", selected");
        }

        heading.setText(list.title);
        long total = 0;
        for (Core.Item it : filtered) total += it.durationMs;
        boolean downloading = list == Core.Lists.DOWNLOAD;
        // The total is added only when some item has a known duration, e.g. two items of 60000 and
        // 0 ms show "2 items · " plus Core.clock(60000).
        count.setText(downloading ? "Paste a link and pick a quality" : filtered.size()
                + (filtered.size() == 1 ? " item" : " items")
                + (total > 0 ? " \u00b7 " + Core.clock(total) : ""));

        actions.removeAllViews();
        if (selecting) {
            // Reads "None" when every shown item is picked, otherwise "All"; clicking does the
            // matching clear or select-all.
            addAction(picked.size() == filtered.size() ? "None" : "All", false, v -> {
                if (picked.size() == shown.size()) picked.clear(); else picked.addAll(ids(shown));
                refresh();
            });
            // Forgets the picked ids and leaves selection mode. No refresh is called here; the
            // redraw follows reel.changed().
            TextView rm = Ui.pill(this, "Remove " + picked.size(), true, v -> {
                reel.state.forget(new ArrayList<>(picked));
                picked.clear();
                selecting = false;
                reel.changed();
            });
            // Disabled and dimmed at zero picks, so "Remove 0" cannot be pressed.
            rm.setEnabled(!picked.isEmpty());
            rm.setAlpha(picked.isEmpty() ? 0.4f : 1f);
            addView(rm);
            addAction("Done", false, v -> { selecting = false; picked.clear(); refresh(); });
        } else if (!filtered.isEmpty()) {
            // History lists offer Select and Clear; other lists offer Shuffle, which starts at a
            // random index in [0, size) with the shuffle argument true.
            if (list.isHistory()) {
                addAction("Select", false, v -> { selecting = true; refresh(); });
                addAction("Clear", false, v -> confirmClear());
            } else {
                addAction("Shuffle", false, v ->
                        PlaybackService.play(this, shown, (int) (Math.random() * shown.size()), true));
            }
            addAction("Play", true, v -> playFrom(0));
        }

        grid.setNumColumns(columns(filtered));
        // allMatch is true on an empty list, hence the isEmpty check; this agrees with columns(),
        // which also treats empty as not audio-only.
        adapter.rows = filtered.stream().allMatch(i -> i.kind == Core.Kind.AUDIO) && !filtered.isEmpty();
        adapter.notifyDataSetChanged();

        // On the download page the empty state stays hidden even though the grid list is empty.
        empty.setVisibility(filtered.isEmpty() && !downloading ? View.VISIBLE : View.GONE);
        // The download page replaces the grid and hides search and sort.
        download.setVisibility(downloading ? View.VISIBLE : View.GONE);
        grid.setVisibility(downloading ? View.GONE : View.VISIBLE);
        searchIcon.setVisibility(downloading ? View.GONE : View.VISIBLE);
        sortIcon.setVisibility(downloading ? View.GONE : View.VISIBLE);
        boolean denied = !canRead();
        emptyButton.setVisibility(denied ? View.VISIBLE : View.GONE);
        // Message priority: missing permission, then a scan in progress, then a query with no
        // matches, then the list kind.
        emptyText.setText(denied ? "Reel needs permission to see the videos and music on this phone."
                : reel.scanning ? "Looking for videos and music\u2026"
                : !query.isEmpty() ? "No matches for \u201c" + query + "\u201d"
                : list.isHistory() ? "Nothing watched yet" : "Nothing here yet");

        // Keeps the mini player and the download page's bottom padding in step with the new state.
        refreshMini();
    }

    private void addAction(String label, boolean primary, View.OnClickListener l) {
        addView(Ui.pill(this, label, primary, l));
    }

    /**
     * Every action pill gets 13sp text and a 6dp left gap from the pill before it.
     */
    private void addView(TextView b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        p.setMargins(Ui.dp(this, 6), 0, 0, 0);
        b.setTextSize(13);
        actions.addView(b, p);
    }

    private static List<String> ids(List<Core.Item> items) {
        List<String> ids = new ArrayList<>();
        for (Core.Item i : items) ids.add(i.id);
        return ids;
    }

    /** Audio-only lists show as rows; landscape doubles the columns. */
    private int columns(List<Core.Item> items) {
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        boolean audioOnly = !items.isEmpty();
        for (Core.Item i : items) audioOnly &= i.kind == Core.Kind.AUDIO;
        if (audioOnly) return landscape ? 2 : 1;
        // Four columns once there is sideways room.
        return landscape ? 4 : 2;
    }

    // ---- mini player ----

    private final Runnable miniTick = new Runnable() {
        // Repeats every 1000 ms to advance the progress bar and play icon; onStop removes it.
        @Override public void run() {
            refreshMini();
            h.postDelayed(this, 1000);
        }
    };

    /**
     * Reads the static service instance each time; with no current item the card hides and the
     * download page loses its 88dp bottom padding, which otherwise keeps its content clear of the
     * card.
     */
    private void refreshMini() {
        PlaybackService svc = PlaybackService.instance;
        Core.Item it = svc == null ? null : svc.current();
        mini.setVisibility(it == null ? View.GONE : View.VISIBLE);
        download.setPadding(0, 0, 0, it == null ? 0 : Ui.dp(this, 88));
        if (it == null) return;
        // Art is requested only when miniArt's tag differs from the item id, so the once-a-second
        // tick does not reload art for the same item once the tag matches.
        if (!it.id.equals(miniArt.getTag())) reel.thumb(it, miniArt, 200, 200);
        miniTitle.setText(it.title);
        miniSub.setText(it.subtitle());
        miniPlay.setImageResource(svc.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        // Prefers the player's reported length and falls back to the library duration when the
        // player reports none.
        long len = svc.mp.getLength() > 0 ? svc.mp.getLength() : it.durationMs;
        // Ended shows full. Otherwise time is scaled to thousandths in long arithmetic, e.g. 30000
        // ms of 120000 gives 250; negative times clamp to 0, and an unknown length gives 0.
        miniBar.setProgress(svc.isEnded() ? 1000 : len > 0 ? (int) (Math.max(0, svc.mp.getTime()) * 1000 / len) : 0);
    }

    // ---- interaction ----

    private static final class Holder {
        View root;
        ImageView thumb, pick, done;
        TextView title, sub, badge;
        ProgressBar bar;
        boolean row;
    }

    private void tap(int i) {
        if (selecting) {
            String id = shown.get(i).id;
            // remove returns false when the id was not picked, so the same line toggles in both
            // directions.
            if (!picked.remove(id)) picked.add(id);
            refresh();
        } else playFrom(i);
    }

    private void playFrom(int i) {
        // Guards Play on an empty list; otherwise it queues all of `shown` from the tapped index
        // and opens the player.
        if (shown.isEmpty()) return;
        PlaybackService.play(this, shown, i, false);
        startActivity(new Intent(this, PlayerActivity.class));
    }

    /**
     * Clears history for the items shown, which under a search query is only the matching ones;
     * the title names them, e.g. "all 3 items in History".
     */
    private void confirmClear() {
        int n = shown.size();
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Clear the watch history of " + (n == 1 ? "1 item" : "all " + n + " items")
                        + " in " + list.title + "?")
                .setMessage("Their resume points, play counts and watched ticks are removed. "
                        + "The files are not touched.")
                .setPositiveButton("Clear history", (d, w) -> {
                    reel.state.forget(ids(shown));
                    reel.changed();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Each item's id and order are the sort's ordinal, so the click maps straight back with
     * values()[id]. The current sort gets a check mark and the others get spaces for alignment.
     */
    private void sortMenu(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        for (Core.Sort s : Core.Sort.values())
            pm.getMenu().add(0, s.ordinal(), s.ordinal(), (s == sort ? "\u2713  " : "     ") + s.title);
        pm.setOnMenuItemClickListener(it -> {
            sort = Core.Sort.values()[it.getItemId()];
            refresh();
            return true;
        });
        pm.show();
    }

    /**
     * Items 1 and 2 are handled by their cases, and the default branch handles About, id 3.
     */
    private void moreMenu(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenu().add(0, 1, 0, "Rescan the phone");
        pm.getMenu().add(0, 2, 1, (reel.state.resume ? "\u2713  " : "     ") + "Resume where I left off");
        pm.getMenu().add(0, 3, 2, "About Reel");
        pm.setOnMenuItemClickListener(it -> {
            switch (it.getItemId()) {
                case 1: reel.scan(); break;
                // Flips the resume setting and marks the state changed; onStop saves it.
                case 2: reel.state.resume = !reel.state.resume; reel.changed(); break;
                // Attribution for the bundled libraries.
                default: new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("Reel 1.3")
                        .setMessage("A media player by Larkfield that plays almost anything.\n\n"
                                + "Playback by libVLC (VideoLAN), LGPL 2.1: code.videolan.org/"
                                + "videolan/vlc-android\n\n"
                                + "Download Video by NewPipe Extractor (TeamNewPipe), GPL 3: "
                                + "github.com/TeamNewPipe/NewPipeExtractor. Reel for Android is "
                                + "free software under the GPL 3.")
                        .setPositiveButton("OK", null)
                        .show();
            }
            return true;
        });
        pm.show();
    }

    /** Long-press actions for one item. */
    private void itemMenu(View anchor, int i) {
        Core.Item it = shown.get(i);
        Core.Progress p = reel.state.progress.get(it.id);
        boolean fav = reel.state.favourites.contains(it.id);
        boolean watched = p != null && p.finished;
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenu().add(0, 1, 0, "Play");
        // Video files can also be played as music.
        if (it.kind == Core.Kind.VIDEO) pm.getMenu().add(0, 9, 0, "Play as music");
        pm.getMenu().add(0, 2, 1, "Play from here, shuffled");
        pm.getMenu().add(0, 3, 2, fav ? "Remove from Favourites" : "Add to Favourites");
        pm.getMenu().add(0, 4, 3, watched ? "Mark as unwatched" : "Mark as watched");
        if (p != null) pm.getMenu().add(0, 5, 4, "Remove from watch history");
        pm.getMenu().add(0, 8, 5, "Convert\u2026");
        pm.getMenu().add(0, 6, 6, "Share");
        pm.getMenu().add(0, 7, 7, "Details");
        pm.setOnMenuItemClickListener(mi -> {
            switch (mi.getItemId()) {
                case 1: playFrom(i); break;
                case 9: {
                    // Same queue from this item, played as music.
                    PlaybackService.play(this, shown, i, false, true);
                    startActivity(new Intent(this, PlayerActivity.class));
                    break;
                }
                case 2: {
                    // From this item to the end, shuffled.
                    PlaybackService.play(this, shown.subList(i, shown.size()), 0, true);
                    startActivity(new Intent(this, PlayerActivity.class));
                    break;
                }
                case 3: reel.state.toggleFavourite(it.id); reel.changed(); break;
                case 4: reel.state.setWatched(it.id, !watched); reel.changed(); break;
                case 5: reel.state.forget(Collections.singletonList(it.id)); reel.changed(); break;
                case 6:
                    // The read-grant flag lets the receiving app open the content URI; the MIME
                    // type follows the item kind.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType(it.kind == Core.Kind.AUDIO ? "audio/*" : "video/*")
                            .putExtra(Intent.EXTRA_STREAM, Uri.parse(it.uri))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share"));
                    break;
                case 8: {
                    // Video targets are offered only for video items.
                    List<Core.Convert> ways = new ArrayList<>();
                    // Conversions marked as video are offered only for video items; the rest are
                    // offered for every item.
                    for (Core.Convert c : Core.Convert.ALL)
                        if (!c.video || it.kind == Core.Kind.VIDEO) ways.add(c);
                    String[] labels = new String[ways.size()];
                    for (int j = 0; j < labels.length; j++) labels[j] = ways.get(j).label;
                    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("Convert \u201c" + it.title + "\u201d to")
                            .setItems(labels, (d, w) ->
                                    ConvertService.add(this, it, ways.get(w)))
                            .setNegativeButton("Cancel", null).show();
                    break;
                }
                // Handles Details (id 7): path or, failing that, URI, then size and length, plus
                // the play count when there is history.
                default: {
                    StringBuilder msg = new StringBuilder()
                            .append(it.path != null ? it.path : it.uri).append("\n\n")
                            .append(Formatter.formatFileSize(this, it.size))
                            .append(it.durationMs > 0 ? " \u00b7 " + Core.clock(it.durationMs) : "");
                    if (p != null) msg.append("\nPlayed ").append(p.plays).append("\u00d7");
                    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle(it.title).setMessage(msg)
                            .setPositiveButton("OK", null).show();
                }
            }
            return true;
        });
        pm.show();
    }

    // ---- grid ----

    private final class Adapter extends BaseAdapter {
        boolean rows;

        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int i) { return shown.get(i); }
        @Override public long getItemId(int i) { return i; }
        /**
         * getItemViewType returns one type for all items at a time, so a change of `rows` changes
         * the type of every cell.
         */
        @Override public int getViewTypeCount() { return 2; } // our only two layouts
        @Override public int getItemViewType(int i) { return rows ? 1 : 0; }

        @Override public View getView(int i, View v, ViewGroup parent) {
            Holder h = v == null ? null : (Holder) v.getTag();
            // A recycled view built for the other layout is discarded and rebuilt, because its
            // holder lacks the views the current mode expects.
            if (h == null || h.row != rows) {
                h = rows ? row() : card(parent);
                v = h.root;
            }
            Core.Item it = shown.get(i);
            Core.Progress p = reel.state.progress.get(it.id);
            h.title.setText(it.title);
            h.sub.setText(it.subtitle());
            if (rows) reel.thumb(it, h.thumb, 160, 160);
            else {
                // Cards get a 16:9 thumbnail sized to the column width.
                int w = Math.max(1, parent.getWidth()
                        / Math.max(1, grid.getNumColumns()));
                h.thumb.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, w * 9 / 16));
                reel.thumb(it, h.thumb, 480, 270);
            }
            h.badge.setText(it.durationMs > 0 ? Core.clock(it.durationMs) : "");
            h.badge.setVisibility(it.durationMs > 0 ? View.VISIBLE : View.GONE);
            // Watched progress as a fraction: 0 without history and 1 when finished, otherwise the
            // stored position, which is scaled by 1000 into the bar.
            double f = p == null ? 0 : p.finished ? 1 : p.position;
            // The bar shows only past 2% and only on cards.
            h.bar.setVisibility(f > 0.02 && !rows ? View.VISIBLE : View.GONE);
            h.bar.setProgress((int) (f * 1000));
            // Only finished items get the tick, and not while selecting.
            boolean watched = p != null && p.finished;
            h.done.setVisibility(watched && !selecting ? View.VISIBLE : View.GONE);
            boolean sel = picked.contains(it.id);
            h.pick.setVisibility(selecting ? View.VISIBLE : View.GONE);
            h.pick.setImageResource(sel ? R.drawable.ic_check : R.drawable.ic_circle);
            // White leaves unpicked circles uncoloured.
            h.pick.setColorFilter(sel ? 0xFF7C5CFF : Color.WHITE);
            // While selecting, unpicked cells are dimmed to 75% so the picked ones stand out.
            h.root.setAlpha(selecting && !sel ? 0.75f : 1f);
            return v;
        }

        /**
         * Vertical card: a rounded thumbnail frame with overlays, then a two-line title and a
         * one-line subtitle. The thumbnail's height is set per bind in getView.
         */
        private Holder card(ViewGroup parent) {
            Holder h = new Holder();
            LinearLayout v = new LinearLayout(MainActivity.this);
            v.setOrientation(LinearLayout.VERTICAL);
            FrameLayout frame = new FrameLayout(MainActivity.this);
            frame.setBackground(Ui.round(0xFF1B1E2B, Ui.dp(MainActivity.this, 12)));
            frame.setClipToOutline(true);
            h.thumb = new ImageView(MainActivity.this);
            h.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(h.thumb);
            fillOverlays(h, frame);
            v.addView(frame);
            h.title = Ui.text(MainActivity.this, "", 14, 0xFFF2F3F8, true);
            h.title.setMaxLines(2);
            h.title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            h.title.setPadding(Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 6), 0, 0);
            h.sub = Ui.text(MainActivity.this, "", 12, 0x99F2F3F8, false);
            h.sub.setSingleLine(true);
            h.sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
            h.sub.setPadding(Ui.dp(MainActivity.this, 2), 0, 0, 0);
            v.addView(h.title);
            v.addView(h.sub);
            h.root = v;
            v.setTag(h);
            return h;
        }

        /**
         * Horizontal row: a fixed 52dp square thumbnail with overlays, then single-line title and
         * subtitle filling the rest of the width.
         */
        private Holder row() {
            Holder h = new Holder();
            h.row = true;
            LinearLayout v = new LinearLayout(MainActivity.this);
            v.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout frame = new FrameLayout(MainActivity.this);
            frame.setBackground(Ui.round(0xFF1B1E2B, Ui.dp(MainActivity.this, 8)));
            frame.setClipToOutline(true);
            h.thumb = new ImageView(MainActivity.this);
            h.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(h.thumb, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            fillOverlays(h, frame);
            h.badge.setVisibility(View.GONE);
            int s = Ui.dp(MainActivity.this, 52);
            v.addView(frame, new LinearLayout.LayoutParams(s, s));
            LinearLayout l = new LinearLayout(MainActivity.this);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setPadding(Ui.dp(MainActivity.this, 12), 0, 0, 0);
            h.title = Ui.text(MainActivity.this, "", 15, 0xFFF2F3F8, true);
            h.title.setSingleLine(true);
            h.title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            h.sub = Ui.text(MainActivity.this, "", 13, 0x99F2F3F8, false);
            h.sub.setSingleLine(true);
            h.sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
            l.addView(h.title);
            l.addView(h.sub);
            v.addView(l, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            h.root = v;
            v.setTag(h);
            return h;
        }

        /**
         * Adds the shared overlays to a thumbnail frame: duration badge at bottom-end, watched
         * tick at top-end, selection circle at top-start, and a 3dp progress bar along the bottom.
         */
        private void fillOverlays(Holder h, FrameLayout frame) {
            int m = Ui.dp(MainActivity.this, 6);
            h.badge = Ui.text(MainActivity.this, "", 11, 0xFFFFFFFF, true);
            h.badge.setBackground(Ui.round(0x8C000000, Ui.dp(MainActivity.this, 8)));
            h.badge.setPadding(m, Ui.dp(MainActivity.this, 2), m, Ui.dp(MainActivity.this, 2));
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                    Gravity.END | Gravity.BOTTOM);
            // The extra 3dp of bottom margin lifts the badge above the 3dp progress bar.
            bp.setMargins(m, m, m, m + Ui.dp(MainActivity.this, 3));
            frame.addView(h.badge, bp);
            h.done = new ImageView(MainActivity.this);
            h.done.setImageResource(R.drawable.ic_check);
            h.done.setColorFilter(0xFF00D1FF);
            FrameLayout.LayoutParams dp2 = new FrameLayout.LayoutParams(
                    Ui.dp(MainActivity.this, 22), Ui.dp(MainActivity.this, 22), Gravity.END | Gravity.TOP);
            dp2.setMargins(m, m, m, m);
            frame.addView(h.done, dp2);
            h.pick = new ImageView(MainActivity.this);
            FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
                    Ui.dp(MainActivity.this, 26), Ui.dp(MainActivity.this, 26), Gravity.START | Gravity.TOP);
            pp.setMargins(m, m, m, m);
            frame.addView(h.pick, pp);
            h.bar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleHorizontal);
            h.bar.setMax(1000);
            h.bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF7C5CFF));
            frame.addView(h.bar, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(MainActivity.this, 3),
                    Gravity.BOTTOM));
        }
    }
}
