/*
 * Exercises the playlist manager as the app uses it: each launch either loads the saved manifest
 * or expands the list from the bundled arrays, then saves it, and reports each step as a
 * broadcast. The broadcasts helper turns those intents into short names and clears them, so each
 * assertion sees only the steps since the last one, in order. restart and manifestDated rewrite
 * the manifest between launches to force the missing, stale, future-dated and unreadable cases,
 * while direct intents test cancelling. The last test skips the activity and round-trips a built
 * Playlist through PlaylistFile write and load.
 */
package com.taldenix.jazzybsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opening the player screen, and the playlist manager's load, expansion, save and cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * A broadcast's name is whatever follows this prefix in its action, and requests are built by
     * adding an action name to ACTION.
     */
    private static final String BROADCAST = "com.taldenix.jazzybsongs.Audio264128.PlaylistManager.broadcast.";
    private static final String ACTION = "com.taldenix.jazzybsongs.Audio264128.PlaylistManager.action.";
    /**
     * Extra keys are this prefix plus a name such as STATUS, FILENAME or FILES_RES_ID.
     */
    private static final String EXTRA = "com.taldenix.jazzybsongs.PlaylistManager.extra.";
    /**
     * The bundled tracks in list order; every load or rebuild must show exactly these rows.
     */
    private static final List<String> TITLES = Arrays.asList("Morning Chime", "Evening Hum", "Night Pulse", "Live Radio");
    private Host host;
    private File manifest;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The saved playlist in the app's private files directory; the tests read its date and
        // contents and overwrite it.
        manifest = new File(host.app.getFilesDir(), "Audio264128_playlist.json");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The manager's broadcasts since the last call, as "NAME" or "ERROR:STATUS". */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(BROADCAST)) {
                String name = intent.getAction().substring(BROADCAST.length());
                // A failed step carries a STATUS extra, giving for example
                // PLAYLIST_NOT_LOADED:NOT_FOUND; successful steps carry none and appear by name
                // alone.
                String status = intent.getStringExtra(EXTRA + "STATUS");
                names.add(status != null ? name + ":" + status : name);
            }
        }
        // Clearing the recorded intents makes each call return only what was sent since the
        // previous call.
        shadowOf(host.app).clearBroadcastIntents();
        return names;
    }

    /** Leaves the app, puts this manifest in place of the saved one (none: keeps it), and starts again. */
    private void restart(String json) throws Exception {
        // Leaving goes through pause, stop and destroy in lifecycle order, and settle lets the
        // save on leaving finish, so the JSON written next replaces that save instead of being
        // overwritten by it.
        host.controller.pause().stop().destroy();
        host.settle();
        if (json != null) {
            java.nio.file.Files.write(manifest.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
        // Drops the broadcasts from leaving, so the caller sees only those of the new launch.
        broadcasts();
        host.launch();
    }

    /**
     * Rewrites the first timestamp and Morning Chime's title; the changed title shows whether a
     * later launch used the file or rebuilt the list. The pattern expects the compact form
     * "timestamp":digits with no space after the colon.
     */
    private String manifestDated(long timestamp) throws Exception {
        String json = new String(java.nio.file.Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        return json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + timestamp)
            .replace("\"title\":\"Morning Chime\"", "\"title\":\"Saved title\"");
    }

    @Test
    public void openingTheAppListsTheBundledTracksAndKeepsThemInTheManifest() throws Exception {
        Audio264128 activity = (Audio264128) host.launch();
        assertEquals("Jazzy B Songs", activity.getActionBar().getTitle().toString());
        assertTrue(activity.findViewById(R.id.music_controls) != null && activity.findViewById(R.id.seekbar) != null);
        assertEquals(TITLES, host.rowTitles());
        // No manifest exists on a first launch, so loading fails with NOT_FOUND, the list is
        // expanded from the arrays and then saved, which creates the file.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertTrue(manifest.isFile());

        restart(null);
        // The second launch finds the fresh manifest and loads it, and still saves afterward.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(TITLES, host.rowTitles());

        // A recreated activity keeps the same rows; no broadcasts are checked for it.
        host.controller.recreate();
        host.settle();
        assertEquals(TITLES, host.rowTitles());
    }

    @Test
    public void refreshShowsProgressRebuildsTheListAndStopsOnExpandedOrError() throws Exception {
        Audio264128 activity = (Audio264128) host.launch();
        // A real Menu, so the refresh item can take an action view; onCreateOptionsMenu fills it
        // as the activity would.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        broadcasts();
        // Emptying the list in memory means rows that come back can only have come from a new
        // expansion.
        Audio264128_PlaylistManager.getCurrentPlaylist().items.clear();
        long saved = manifest.lastModified();

        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While refresh runs, its item shows a progress bar; after settle the view is removed
        // again.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(TITLES, host.rowTitles());
        // The comparison is >= because file modification times can be coarse, so a save within the
        // same tick can leave the time unchanged.
        assertTrue(manifest.lastModified() >= saved);

        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // Clearing the current playlist after refresh has been asked for makes that expansion fail
        // with ERROR_EXPANDING, and the progress view must still go away.
        Audio264128_PlaylistManager.setCurrentPlaylist(null);
        host.settle();
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), broadcasts());
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void staleFutureOrUnreadableManifestsAreRebuiltFromTheArrays() throws Exception {
        host.launch();
        // One timestamp is a day and a millisecond old (86,400,001 ms) and one is a minute ahead;
        // both are rejected as STALE and rebuilt, so the edited title never shows.
        for (long timestamp : new long[]{System.currentTimeMillis() - 86_400_001L, System.currentTimeMillis() + 60_000L}) {
            restart(manifestDated(timestamp));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertEquals(TITLES, host.rowTitles());
        }
        // A manifest one second old is accepted: its edited first title appears, showing that the
        // file, not the arrays, supplied the rows.
        restart(manifestDated(System.currentTimeMillis() - 1000));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals("Saved title", host.rowTitles().get(0));

        // Truncated JSON cannot be parsed, which gives ERROR_LOADING and a rebuild.
        restart("{\"id\": ");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(TITLES, host.rowTitles());
    }

    @Test
    public void cancelReachesALoadOrAnExpansion() throws Exception {
        host.launch();
        broadcasts();
        // Kept to show that the cancelled expansion leaves the current playlist equal to what was
        // shown.
        Playlist shown = Audio264128_PlaylistManager.getCurrentPlaylist();
        Intent cancel = new Intent(ACTION + "CANCEL", null, host.app, Audio264128_PlaylistManager.class);
        // The cancel is delivered ahead of the load, and after settle CANCELLED_LOADING is the
        // only broadcast, with no load or save reported.
        host.deliver(cancel);
        host.deliver(new Intent(ACTION + "LOAD", null, host.app, Audio264128_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", "Audio264128_playlist.json"));
        host.settle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), broadcasts());

        // The same cancel intent is reused before an expansion request, which ends as
        // CANCELLED_EXPANDING.
        host.deliver(cancel);
        host.deliver(new Intent(ACTION + "EXPAND", null, host.app, Audio264128_PlaylistManager.class)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio264128_track_files));
        host.settle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
        assertEquals(shown, Audio264128_PlaylistManager.getCurrentPlaylist());

        // A builder cancelled after its tracks are set returns null from build instead of a
        // playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("a/b", "B");
        builder.setTracks(new String[]{"x"}, null, null, null);
        builder.cancel();
        assertNull(builder.build());
    }

    @Test
    public void leavingSavesAndComingBackReexpandsOrReloads() throws Exception {
        host.launch();
        // With the manifest deleted before leaving, stopping alone writes it again: the only
        // broadcast is PLAYLIST_SAVED and the file exists.
        manifest.delete();
        broadcasts();
        host.controller.pause().stop();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());
        assertTrue(manifest.isFile());

        // Coming back without being destroyed reloads from that file and then saves.
        host.controller.restart().start().resume();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());

        host.controller.pause().stop();
        host.settle();
        // Storing EXPANDED as the manager's status in its preferences makes the next return expand
        // from the arrays instead of loading the file.
        host.app.getSharedPreferences("com.taldenix.jazzybsongs.Audio264128.PlaylistManager", Context.MODE_PRIVATE)
            .edit().putString("STATUS", "EXPANDED").commit();
        broadcasts();
        host.controller.restart().start().resume();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(TITLES, host.rowTitles());
    }

    @Test
    public void aWrittenManifestReadsBackAsTheSamePlaylist() throws Exception {
        // The id's first path segment becomes the resource folder, so Audio264128/list yields
        // Audio264128, which is checked at the end.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio264128/list", "List");
        // Tracks are given as parallel arrays with one entry per track: file, title, a further
        // text and type; here a local file and a live stream URL.
        builder.setTracks(new String[]{"a.wav", "http://localhost/b.mp3"}, new String[]{"A", "B"},
            new String[]{"first", "second"}, new String[]{"FILE", "LIVE_STREAM"});
        // Modes, class name, current index and an artist set after build are all filled in, so the
        // round trip has to carry each of them.
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.className = Audio264128.class.getName();
        Playlist list = builder.build();
        list.setCurrentIndex(1);
        list.items.get(0).artist = "Artist";
        // Written to a separate file, so the manager's own manifest is left alone.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("copy.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(list).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "copy.json");
        Playlist copy = new Playlist(file, host.app);
        // Items compare with equals, so the artist added after build must come back too, and the
        // shuffle order must match.
        assertEquals(list.items, copy.items);
        assertEquals(list.shuffleOrder, copy.shuffleOrder);
        assertEquals(Arrays.asList(list.id, list.title, list.name, list.className, list.resourceFolder, list.shuffleMode,
            list.repeatMode, list.expansionMode, 1), Arrays.asList(copy.id, copy.title, copy.name, copy.className,
            copy.resourceFolder, copy.shuffleMode, copy.repeatMode, copy.expansionMode, copy.getCurrentIndex()));
        assertArrayEquals(list.fileIds, copy.fileIds);
        assertArrayEquals(list.typeIds, copy.typeIds);
        assertEquals("Audio264128", copy.resourceFolder);
    }
}
