/*
 * Drives the launched activity through Host clicks, menu selections, a restart and a refresh, and
 * checks the shuffle and repeat modes. Each mode must reach the service's playlist, show its
 * toast, icon and tint, survive the restart and refresh, and steer which track plays next. The
 * last test builds a three-track Playlist directly, without the service, to pin down the advance
 * rules. Each test gets a new Host with a launched activity, and tearDown closes it.
 */
package com.taldenix.jazzybsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Shuffle and repeat: the buttons, the menu, the kept choice, and the service following them. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    private Host host;
    private Audio264128 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = (Audio264128) host.launch();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Reads the playlist from the AudioService instance that Host keeps live, so the checks see
     * the service's state.
     */
    private Playlist playlist() {
        return host.service(AudioService.class).getPlaylist();
    }

    /**
     * An indicator counts as on when its color filter equals the play button's filter, which
     * serves as the reference tint.
     */
    private boolean tintedOn(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter()
            .equals(((ImageView) activity.findViewById(R.id.play)).getColorFilter());
    }

    /**
     * Gives the resource id the current drawable was created from, so icons compare as ints.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleButtonTogglesTheModeWithItsMessageAndIcon() throws Exception {
        assertFalse(tintedOn(R.id.indicator_shuffle));
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        // shuffleOrder must be a permutation of the four track indexes; comparing sets ignores the
        // random order.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(playlist().shuffleOrder));
        assertTrue(tintedOn(R.id.indicator_shuffle));

        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        assertFalse(tintedOn(R.id.indicator_shuffle));
    }

    @Test
    public void repeatButtonCyclesTheModesWithTheirMessagesAndIcons() throws Exception {
        // The arrays are indexed by click count from OFF: ONE_TRACK with the repeat-one icon, then
        // ALL_TRACKS, then OFF. OFF keeps the plain repeat icon but loses the tint.
        String[] messages = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        boolean[] on = {true, true, false};
        for (int i = 0; i < 3; i++) {
            host.click(R.id.indicator_repeat);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.service(AudioService.class).getRepeatMode());
            assertEquals(icons[i], icon(R.id.indicator_repeat));
            assertEquals(on[i], tintedOn(R.id.indicator_repeat));
        }
    }

    @Test
    public void menuSetsTheModesAndChecksTheCurrentOnes() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);

        // A PopupMenu with no anchor supplies an empty Menu for the activity to fill and then mark
        // as checked.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void theChoiceComesBackOnTheNextStartAndAfterARefresh() throws Exception {
        host.click(R.id.indicator_shuffle);
        host.click(R.id.indicator_repeat);
        // The activity is torn down fully before settling, so the next launch has to take the
        // modes from the kept choice.
        host.controller.pause().stop().destroy();
        host.settle();

        activity = (Audio264128) host.launch();
        // One shuffle click and one repeat click before the restart should come back as SHUFFLE
        // and ONE_TRACK.
        Playlist shown = Audio264128_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
        assertTrue(tintedOn(R.id.indicator_shuffle));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio264128_PlaylistManager.getCurrentPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio264128_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    @Test
    public void servicePlaysInTheShuffledOrderRepeatsOneTrackAndWrapsAll() throws Exception {
        AudioService service = host.service(AudioService.class);
        host.click(R.id.indicator_shuffle);
        List<Integer> order = new ArrayList<>(playlist().shuffleOrder);
        // Starts from the first entry of the shuffle order unless that entry is 3, in which case
        // it uses the second. Example: order [3,1,0,2] gives start 1, and next is expected at
        // order[(1+1)%4], which is 0.
        int start = order.get(0) == 3 ? order.get(1) : order.get(0);
        host.tapRow(start);
        host.click(R.id.next);
        assertEquals(order.get((order.indexOf(start) + 1) % 4).intValue(), playlist().getCurrentIndex());

        // This click turns shuffle off. The first repeat click then sets ONE_TRACK, because repeat
        // was still OFF.
        host.click(R.id.indicator_shuffle);
        host.click(R.id.indicator_repeat);
        host.tapRow(1);
        // Moving the clock 3500 ms must leave track 1 current and still playing under ONE_TRACK.
        host.play(3500);
        assertEquals(1, playlist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // The second repeat click gives ALL_TRACKS, so next from row 3, the last of four, wraps to
        // the first track.
        host.click(R.id.indicator_repeat);
        host.tapRow(3);
        host.click(R.id.next);
        assertEquals("Morning Chime", service.getCurrentItem().title);
    }

    @Test
    public void advanceRulesAtTheLastTrackAndInShuffleOrder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("a/list", "List");
        builder.setTracks(new String[]{"1", "2", "3"}, new String[]{"one", "two", "three"}, null, null);
        Playlist list = builder.build();
        // Index 2 is the last of the three tracks, and repeat starts OFF here.
        list.setCurrentIndex(2);
        // With repeat OFF, a track ending on the last track fails and the index stays put.
        assertFalse(list.next(Playlist.PlaylistAdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index when a track ends. A manual next at the last track
        // still fails.
        assertTrue(list.next(Playlist.PlaylistAdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.next(Playlist.PlaylistAdvanceReason.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps next from 2 to 0, and previous from 0 back to 2.
        assertTrue(list.next(Playlist.PlaylistAdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index 2 is first in the order [2,0,1], so next steps to 0 and then to 1. At
        // 1, the last in the order, a track ending with repeat OFF fails, and previous steps back
        // in the order to 0.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        list.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(list.next(Playlist.PlaylistAdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.PlaylistAdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        assertFalse(list.next(Playlist.PlaylistAdvanceReason.TRACK_ENDED));
        assertTrue(list.previous());
        assertEquals(0, list.getCurrentIndex());
        assertNotEquals(-1, list.getCurrentIndex());
    }
}
