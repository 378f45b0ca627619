/*
 * Drives MainActivity's library screen under Robolectric over a phone folder that Host.phone fills
 * with four files of set sizes. Titles, durations and lists are all derived from those files. Each
 * test builds its state, starts the screen through Host.library, which waits for the first scan,
 * then taps views found by text or description. shown() reads the activity's private shown list by
 * reflection, so checks see the grid's data in order. favouritesAndWatchedOutliveARestart clears
 * statics with Host.newProcess between two starts, so what it finds afterwards was read back from
 * storage.
 */
package com.zalvivia.reel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before public void phone() throws Exception {
        Host.newProcess();
        // 16,000 bytes a second: the episode runs 3 s, the film 45 minutes, the song 2 s.
        root = Host.phone(tmp.getRoot(), "Movies/Show.Name.S01E02.mkv", 48_000,
                "Movies/The.Long.Film.2019.1080p.mp4", 43_200_000L, "Movies/clip_one.mp4", 64_000,
                "Music/Sea Shanty.mp3", 32_000);
    }

    /**
     * An item's key in Core.State is the file's full path under root, so state set here matches
     * what the scan finds.
     */
    private String id(String path) {
        return new File(root, path).getPath();
    }

    private void start() throws Exception {
        controller = Host.library();
        a = controller.get();
    }

    /**
     * Titles of the private shown list, in the order the grid has them.
     */
    private List<String> shown() throws Exception {
        List<String> titles = new ArrayList<>();
        for (Core.Item it : Host.<List<Core.Item>>get(a, "shown")) titles.add(it.title);
        return titles;
    }

    private View screen() {
        return a.getWindow().getDecorView();
    }

    /** Opens the popup from the view with this description and picks the item with this id. */
    private void menu(String anchor, int id) {
        Host.tap(screen(), anchor);
        Host.pick(id);
    }


    @Test public void listsThePhonesFiles() throws Exception {
        start();
        // By default the list is in title order, with titles made from the file names.
        assertEquals(List.of("Clip One", "Episode 2", "Sea Shanty", "The Long Film (2019)"), shown());
        String text = Host.texts(screen());
        // Total time is 3 + 2700 + 4 + 2 = 2709 s, which is 45:09; the film's 43,200,000 bytes at
        // 16,000 a second give 2700 s.
        assertTrue(text, text.contains("Everything\n4 items · 45:09"));
        GridView g = Host.get(a, "grid");
        // Position 1 in title order is the episode file; its 48,000 bytes give 0:03.
        assertTrue(Host.texts(g.getAdapter().getView(1, null, g)).contains("0:03\nEpisode 2\nShow Name · S1E2"));
    }

    @Test public void eachListShowsItsItems() throws Exception {
        // State is set before the screen starts, so the first scan already sees it.
        Core.State s = Reel.get(Host.app()).state;
        s.setPosition(id("Movies/clip_one.mp4"), 0.5, 2000);
        s.markStarted(id("Music/Sea Shanty.mp3"), 1000);
        s.markStarted(id("Music/Sea Shanty.mp3"), 1000);
        s.setWatched(id("Movies/Show.Name.S01E02.mkv"), true);
        s.toggleFavourite(id("Movies/The.Long.Film.2019.1080p.mp4"));
        long now = System.currentTimeMillis();
        // The episode is the newest, then the film, then the clip. Sea Shanty, dated 0, is absent
        // from Recently Added.
        new File(root, "Movies/Show.Name.S01E02.mkv").setLastModified(now - 1_000_000);
        new File(root, "Movies/The.Long.Film.2019.1080p.mp4").setLastModified(now - 2_000_000);
        new File(root, "Movies/clip_one.mp4").setLastModified(now - 3_000_000);
        new File(root, "Music/Sea Shanty.mp3").setLastModified(0);
        start();
        // Clip One leads Recently Watched with 2000 against Sea Shanty's 1000. Sea Shanty leads
        // Most Played, having been started twice.
        String[][] expected = {
                {"Videos", "Clip One", "Episode 2", "The Long Film (2019)"},
                {"Music", "Sea Shanty"},
                {"Continue", "Clip One"},
                {"Recently Watched", "Clip One", "Sea Shanty"},
                {"Recently Added", "Episode 2", "The Long Film (2019)", "Clip One"},
                {"Favourites", "The Long Film (2019)"},
                {"Most Played", "Sea Shanty", "Episode 2"},
                {"Unwatched", "Clip One", "The Long Film (2019)"},
                {"Movies", "The Long Film (2019)"},
                {"TV Shows", "Episode 2"},
                {"Clips", "Clip One"}};
        for (String[] list : expected) {
            // Each list is opened by tapping its name, and its titles replace the last list's.
            Host.tap(screen(), list[0]);
            assertEquals(list[0], List.of(list).subList(1, list.length), shown());
        }
    }

    @Test public void searchNarrowsAndSays() throws Exception {
        start();
        Host.tap(screen(), "Search");
        EditText search = Host.get(a, "search");
        // Spaces around the query and its case are ignored, so "  shanty " finds Sea Shanty.
        search.setText("  shanty ");
        assertEquals(List.of("Sea Shanty"), shown());
        search.setText("nothing like it");
        assertTrue(Host.texts(screen()).contains("No matches for \u201cnothing like it\u201d"));
        // Back closes search and brings back all four items.
        a.onBackPressed();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(4, shown().size());
    }

    @Test public void sortOrdersTheList() throws Exception {
        start();
        // Sort items use Core.Sort ordinals as ids. SIZE orders largest first: 43,200,000, 64,000,
        // 48,000, then 32,000 bytes.
        menu("Sort", Core.Sort.SIZE.ordinal());
        assertEquals(List.of("The Long Film (2019)", "Clip One", "Episode 2", "Sea Shanty"), shown());
        menu("Sort", Core.Sort.TITLE.ordinal());
        assertEquals(List.of("Clip One", "Episode 2", "Sea Shanty", "The Long Film (2019)"), shown());
    }

    @Test public void rescanFindsNewFilesAndResumeCanBeTurnedOff() throws Exception {
        start();
        // A new file added after the first scan; it only shows after a rescan, which More item 1
        // starts.
        Host.phone(root, "Movies/new.mp4", 16_000);
        menu("More", 1);
        Reel reel = Reel.get(a);
        Host.until(() -> !reel.scanning);
        assertTrue(shown().contains("New"));
        menu("More", 2);
        assertFalse(reel.state.resume);
        Host.tap(screen(), "More");
        // With resume off, item 2's title is the text behind five spaces.
        assertEquals("     Resume where I left off",
                ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2).getTitle().toString());
    }

    @Test public void itemMenuMarksAndShows() throws Exception {
        start();
        Core.State s = Reel.get(a).state;
        String song = id("Music/Sea Shanty.mp3");
        // Position 2 in title order is Sea Shanty; every pick acts on the item pressed last.
        Host.longPress(a, 2);
        Host.pick(3);
        assertTrue(s.favourites.contains(song));
        Host.longPress(a, 2);
        Host.pick(4);
        assertTrue(s.progress.get(song).finished);
        Host.longPress(a, 2);
        // Once watched, item 4's title turns into Mark as unwatched.
        assertEquals("Mark as unwatched", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(4).getTitle());
        Host.pick(5);
        // Item 5 takes the song's progress out entirely rather than setting it.
        assertFalse(s.progress.containsKey(song));
        Host.longPress(a, 2);
        Host.pick(7);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(song));
        Host.longPress(a, 2);
        Host.pick(6);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", share.getType());
        // Sharing goes through a chooser that wraps the real intent; the stream is the media
        // content URI the provider gives for the song.
        assertEquals("content://media/external/audio/media/4", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test public void historyCanBeSelectedAndCleared() throws Exception {
        Core.State s = Reel.get(Host.app()).state;
        // Sea Shanty is given 2000 and Clip One 1000, so Sea Shanty is first in Recently Watched
        // and is the item selected at position 0.
        s.markStarted(id("Movies/clip_one.mp4"), 1000);
        s.markStarted(id("Music/Sea Shanty.mp3"), 2000);
        start();
        Host.tap(screen(), "Recently Watched");
        Host.tap(screen(), "Select");
        GridView g = Host.get(a, "grid");
        g.performItemClick(g, 0, 0);
        Host.tap(screen(), "Remove 1");
        assertEquals(List.of("Clip One"), shown());
        Host.tap(screen(), "Clear");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the looper finish what the dialog's button posted before progress is checked.
        Host.run(0);
        assertTrue(s.progress.isEmpty());
        assertTrue(Host.texts(screen()).contains("Nothing watched yet"));
    }

    @Test public void playShuffleAndMusicOpenThePlayer() throws Exception {
        start();
        Host.tap(screen(), "Play");
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The service is created after Play was tapped and still finds the queue Play started.
        PlaybackService svc = Robolectric.buildService(PlaybackService.class).create().get();
        assertEquals("Clip One", svc.current().title);
        assertFalse(svc.soundOnly());
        Host.longPress(a, 3);
        // Item 9 on the film plays it with sound only.
        Host.pick(9);
        assertEquals("The Long Film (2019)", svc.current().title);
        assertTrue(svc.soundOnly());
        Host.longPress(a, 1);
        Host.pick(2);
        assertEquals("Episode 2", svc.current().title);
        // Item 2 on the episode makes it current, with three items in the queue.
        assertEquals(3, svc.queue.size());
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void miniPlayerFollowsAndControlsPlayback() throws Exception {
        start();
        View mini = Host.get(a, "mini");
        // The mini player stays hidden until something plays.
        assertEquals(View.GONE, mini.getVisibility());
        Host.tap(screen(), "Play");
        PlaybackService svc = Robolectric.buildService(PlaybackService.class).create().get();
        // A second of clock lets the mini player catch up with the service.
        Host.run(1000);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertTrue(Host.texts(mini).contains("Clip One\nMovies"));
        Host.tap(mini, "Play or pause");
        assertFalse(svc.isPlaying());
        Host.tap(mini, "Next");
        // Next moves to Episode 2, the item after Clip One in title order.
        assertTrue(Host.texts(mini).contains("Episode 2\nShow Name · S1E2"));
        Host.tap(mini, "Episode 2");
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void withoutPermissionItAsks() throws Exception {
        // With media access denied, the screen shows its prompt in place of the library.
        shadowOf(Host.app()).denyPermissions(Host.MEDIA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        assertTrue(Host.texts(screen()).contains("Reel needs permission to see the videos and music on this phone."));
        // Clears activities recorded at start so that only what the Allow button causes is looked
        // at.
        shadowOf(a).clearNextStartedActivities();
        Host.tap(screen(), "Allow access to your videos and music");
        assertEquals(android.Manifest.permission.READ_MEDIA_VIDEO,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void favouritesAndWatchedOutliveARestart() throws Exception {
        start();
        Host.longPress(a, 2);
        Host.pick(3);
        Host.longPress(a, 3);
        Host.pick(4);
        // The activity is taken through its full teardown and statics are cleared, so the second
        // start has to read favourites and progress back from storage.
        controller.pause().stop().destroy();
        Host.newProcess();
        start();
        Core.State s = Reel.get(a).state;
        assertTrue(s.favourites.contains(id("Music/Sea Shanty.mp3")));
        assertTrue(s.progress.get(id("Movies/The.Long.Film.2019.1080p.mp4")).finished);
        Host.tap(screen(), "Favourites");
        assertEquals(List.of("Sea Shanty"), shown());
    }
}
