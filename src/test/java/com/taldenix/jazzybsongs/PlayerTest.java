/*
 * Drives the player screen through a Host that launches the activity and hands out the running
 * AudioService, then checks the service's state against the controls it updates: play and pause
 * buttons, title, elapsed and total time, and the seek bar. Playback time is moved on with
 * host.play, and host.settle runs pending work before the screen is read. Row indexes follow the
 * bundled order, which the tests bear out: 0 Morning Chime, 1 Evening Hum, 2 Night Pulse, 3 Live
 * Radio. Each test gets its own launch in setUp and closes the host in tearDown.
 */
package com.taldenix.jazzybsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback from the player screen, through AudioService as the activity binds and starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Host host;
    private Audio264128 activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = (Audio264128) host.launch();
        // Taken once after launch and kept for the whole test, so every assertion reads the same
        // service the activity works with.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The view under the id must be a TextView, or the cast fails before any assertion runs.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * getCurrentItem is only asked after a row has been tapped, so a current item exists whenever
     * this runs.
     */
    private String playing() {
        return service.getCurrentItem().title;
    }

    @Test
    public void tapRowPlaysTrackAndShowsItsProgress() throws Exception {
        // Row 1 is Evening Hum, three seconds long: the total reads 0:03 and the bar's max is
        // 3000, so the bar counts milliseconds.
        host.tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Evening Hum", playing());
        assertEquals("Evening Hum", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());

        // After 2500 ms of playback the elapsed time reads 0:02, showing that partial seconds are
        // dropped rather than rounded up.
        host.play(2500);
        assertEquals("0:02", text(R.id.time_current));
        // The bar may trail the service's position between updates, so the check takes a range
        // from 2000 up to the current position rather than an exact value.
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() <= service.getCurrentPosition());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesTheSameTrack() throws Exception {
        host.tapRow(0);
        // A second of playback before pausing makes the position kept across the pause greater
        // than zero.
        host.play(1000);
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        int position = service.getCurrentPosition();

        // While paused, the elapsed time blinks: its visibility flips on each 500 ms step, so the
        // test records the current state and expects the opposite after one step and the same
        // after two, whichever phase it started in.
        boolean shown = visible(R.id.time_current);
        host.play(500);
        assertEquals(!shown, visible(R.id.time_current));
        host.play(500);
        assertEquals(shown, visible(R.id.time_current));

        host.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Morning Chime", playing());
        // Resuming keeps the place: the position may have moved on a little, but by less than 500
        // ms and never backward.
        assertTrue(service.getCurrentPosition() >= position && service.getCurrentPosition() < position + 500);
        // Resuming ends the blink with the time shown, even if the pause had left it hidden.
        assertTrue(visible(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuResetsTheControls() throws Exception {
        host.tapRow(0);
        host.play(1000);
        // The menu handler is called directly with a fake item; settle then lets the stop reach
        // the service and the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertTrue(service.isStopped());
        // Stop resets all three controls: progress 0, elapsed 0:00 and an empty title.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMovePlaybackOrOnlyTheHighlightedRow() throws Exception {
        // Taken before any click, so the index it reports can be checked as next and prev move it.
        Playlist list = Audio264128_PlaylistManager.getCurrentPlaylist();
        // With nothing playing, next only moves the highlighted row: the first press puts the
        // index at 0 and the second at 1, while the service stays stopped.
        host.click(R.id.next);
        assertTrue(service.isStopped());
        assertEquals(0, list.getCurrentIndex());
        host.click(R.id.next);
        assertEquals(1, list.getCurrentIndex());
        host.click(R.id.prev);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isStopped());

        // Once a row is playing, next and prev change the playing track itself, from Evening Hum
        // to Night Pulse and back, and playback goes on.
        host.tapRow(1);
        host.click(R.id.next);
        assertEquals("Night Pulse", playing());
        host.click(R.id.prev);
        assertEquals("Evening Hum", playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() throws Exception {
        host.tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener the activity registered, with fromUser true as a drag reports it;
        // setting the bar's progress directly would report false instead.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        // The seek lands exactly: 2000 ms in the service and 0:02 on screen.
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void unplayableSourceShowsTheErrorAsTitle() throws Exception {
        // Makes Robolectric's media player throw for the live stream's URL with the message "no
        // stream", so playing row 3 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity.getString(R.string.live_stream_url)),
            new IllegalArgumentException("no stream"));
        host.tapRow(3);
        assertTrue(service.isStopped());
        // The failure goes out as an error broadcast, and the same text, prefixed with the track's
        // title, replaces the title on screen while the service stays stopped.
        Intent error = host.lastBroadcast(Audio264128.AUDIO_BROADCAST_ACTION_ERROR);
        assertEquals("Unable to play Live Radio: no stream",
            error.getStringExtra(Audio264128.AUDIO_BROADCAST_EXTRA_ERROR_MESSAGE));
        assertEquals("Unable to play Live Radio: no stream", text(R.id.track_title));
    }

    @Test
    public void shareAndGoToCurrentTrackFromTheMenu() throws Exception {
        // With no row chosen yet, share names the app instead of a track.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Jazzy B Songs", sharedText());

        // Next only highlights Morning Chime here, yet share already names it, so share follows
        // the highlighted row even when nothing plays.
        host.click(R.id.next);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Morning Chime", sharedText());

        host.tapRow(3);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // For the live stream, share adds the stream's URL after the title.
        assertEquals("Listening to Live Radio " + activity.getString(R.string.live_stream_url), sharedText());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // The go-to-current item answers with a toast that there is no current track, even after
        // row 3 was tapped.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each share is read exactly once
        // and in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
