package com.zalvivia.reel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.widget.SeekBar;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The scanned list: the assertions take index 0 as "A" (10 s) and index 1 as "B" (20 s).
     */
    private List<Core.Item> items;
    /**
     * Kept so that a test can destroy the service; svc is the instance that press() delivers
     * intents to.
     */
    private ServiceController<PlaybackService> service;
    private PlaybackService svc;

    @Before public void phone() throws Exception {
        Host.newProcess();
        // 16,000 bytes a second: 10 s and 20 s.
        Host.phone(tmp.getRoot(), "Movies/a.mp4", 160_000, "Movies/b.mp4", 320_000);
        Reel reel = Reel.get(Host.app());
        reel.scan();
        // items is read only once scanning clears, so the list is complete.
        Host.until(() -> !reel.scanning);
        items = reel.items;
    }

    private void play(int at) {
        // The queue and start index are handed over before the service is created;
        // playerScreenShowsAndControls keeps the same order.
        PlaybackService.play(Host.app(), items, at, false);
        service = Robolectric.buildService(PlaybackService.class).create();
        svc = service.get();
        Host.run(0);
    }

    private Notification note() {
        return shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(1);
    }

    /** What the notification's button with this title asks of the service, delivered. */
    private void press(String action) {
        for (Notification.Action x : note().actions) {
            if (x.title.toString().equals(action)) {
                // Replays the PendingIntent's saved Intent straight into onStartCommand (flags 0,
                // start id 2) instead of sending it, so the test's svc handles it at once.
                svc.onStartCommand(shadowOf(x.actionIntent).getSavedIntent(), 0, 2);
                Host.run(0);
                return;
            }
        }
        // A title that no action carries fails the test instead of being skipped.
        throw new AssertionError("no " + action);
    }

    @Test public void playsToTheEndAndMovesOn() throws Exception {
        play(0);
        assertTrue(svc.isPlaying());
        Host.run(10_500);
        assertEquals("B", svc.current().title);
        Core.Progress done = Reel.get(svc).state.progress.get(items.get(0).id);
        assertTrue(done.finished);
        assertEquals(1, done.plays);
        // 21 s passes B's 20 s, and nothing follows B in the queue.
        Host.run(21_000);
        assertTrue(svc.isEnded());
        assertFalse(svc.isPlaying());
    }

    @Test public void notificationAndSessionDriveIt() throws Exception {
        play(0);
        Notification n = note();
        assertEquals("A", n.extras.getString(Notification.EXTRA_TITLE));
        // Index 1 holds the play/pause button, whose title flips between Pause and Play.
        assertEquals("Pause", n.actions[1].title.toString());
        press("Pause");
        assertFalse(svc.isPlaying());
        assertEquals("Play", note().actions[1].title.toString());
        press("Next");
        assertEquals("B", svc.current().title);
        Host.run(5000);
        // Previous at 5 s into B restarts B, so the time drops below 1 s instead of moving back to
        // A.
        press("Previous");
        assertEquals("B", svc.current().title);
        assertTrue(svc.mp.getTime() < 1000);
        // Reflection reaches the callback the service registered, two mCallback fields below its
        // session.
        MediaSession.Callback c = Host.get(Host.get(Host.get(svc, "session"), "mCallback"), "mCallback");
        // Called with B near 0 s, skip-to-previous moves back to A, unlike the restart at 5 s
        // above.
        c.onSkipToPrevious();
        Host.run(0);
        assertEquals("A", svc.current().title);
        c.onPause();
        assertFalse(svc.isPlaying());
        c.onPlay();
        assertTrue(svc.isPlaying());
        c.onSeekTo(7000);
        // The check uses >= because the clock may already have run past 7000.
        assertTrue(svc.mp.getTime() >= 7000);
        c.onSkipToNext();
        Host.run(0);
        assertEquals("B", svc.current().title);
    }

    @Test public void theSessionCarriesTheNewPositionAfterASeek() throws Exception {
        play(1);
        // With B paused the clock adds nothing, so the published positions are exact: 7000, then
        // 7000 + 10,000 = 17,000 (under B's 20 s), then 0 after Previous restarts B.
        svc.pause();
        MediaSession session = Host.get(svc, "session");
        MediaSession.Callback c = Host.get(Host.get(session, "mCallback"), "mCallback");
        c.onSeekTo(7000);
        assertEquals(7000, position(session));
        svc.seekBy(10_000);
        assertEquals(17_000, position(session));
        svc.previous();
        assertEquals(0, position(session));
    }

    /** The position the session last gave the lock screen and the notification. */
    private static long position(MediaSession session) throws Exception {
        // Reads mPlaybackState, the last state the service gave its session.
        return Host.<PlaybackState>get(session, "mPlaybackState").getPosition();
    }

    @Test public void pausedHalfwayItResumesThere() throws Exception {
        play(0);
        Host.run(5000);
        svc.pause();
        Reel reel = Reel.get(svc);
        // 5 s of A's 10 s is stored as the fraction 0.5.
        assertEquals(0.5, reel.state.progress.get(items.get(0).id).position, 0.05);
        // The half-watched A is the only item that CONTINUE lists.
        assertEquals(List.of(items.get(0)), Core.Lists.CONTINUE.items(reel.items, reel.state, 0));
        service.destroy();
        // After the service is destroyed and Reel rescans, the progress has to come back from
        // storage: play(0) then starts at 5 s or later.
        Host.newProcess();
        reel = Reel.get(Host.app());
        reel.scan();
        Host.until(() -> !Reel.get(Host.app()).scanning);
        items = reel.items;
        play(0);
        assertTrue(svc.mp.getTime() >= 5000);
        // With resume off, the same item starts from 0.
        reel.state.resume = false;
        play(0);
        assertTrue(svc.mp.getTime() < 1000);
    }

    @Test public void playerScreenShowsAndControls() throws Exception {
        PlaybackService.play(Host.app(), items, 0, false);
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        android.view.View v = screen.get().getWindow().getDecorView();
        // The service starts after the screen: it waits rather than closing.
        Host.run(1000);
        assertFalse(screen.get().isFinishing());
        svc = Robolectric.buildService(PlaybackService.class).create().get();
        Host.run(3000);
        // Host.texts shows the title, folder, elapsed time and length: 3 s into A's 0:10.
        assertTrue(Host.texts(v), Host.texts(v).contains("A\nMovies\n0:03\n0:10"));
        Host.tap(v, "Forward 10 seconds");
        assertTrue(svc.mp.getTime() >= 9000);
        Host.tap(v, "Back 10 seconds");
        assertTrue(svc.mp.getTime() < 1000);
        Host.tap(v, "Play or pause");
        assertFalse(svc.isPlaying());
        Host.tap(v, "Next");
        assertTrue(Host.texts(v).contains("B\nMovies\n0:00\n0:20"));
        Host.tap(v, "Previous");
        assertTrue(Host.texts(v).contains("A\nMovies"));
        SeekBar seek = Host.get(screen.get(), "seek");
        // 500 lands at 5 s of A's 10 s, so the test expects the bar to run from 0 to 1000 over the
        // length.
        seek.setProgress(500);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        assertEquals(5000, svc.mp.getTime(), 500);
        screen.pause().stop();
        // Pausing and stopping the screen must remove it from PlaybackService's static watchers
        // list.
        assertEquals(0, Host.<List<?>>get(PlaybackService.class, "watchers").size());
    }
}
