/*
 * Covers the track info dialog the activity shows for a row: choosing it shows a progress dialog
 * while a loader gathers data, then an info dialog with title, artist, album, year, stream status
 * and description, where each empty row is hidden together with its heading. For bundled files the
 * data comes from Robolectric's metadata retriever, keyed by where the asset sits; for the live
 * stream it comes from the status of a stream server that host provides. Helpers open the dialog
 * for a row and read a row's text, null when it is hidden. Other tests cover cancelling the
 * loader, keeping the dialog across recreate and parsing the server's status line.
 */
package com.taldenix.jazzybsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/** The Track info dialog for bundled files and the live stream, through the activity. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * In the bundled order, row 3 is the live stream.
     */
    private static final int LIVE_ROW = 3;
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.launch();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Audio264128 activity() {
        return (Audio264128) host.controller.get();
    }

    /** Chooses "Track info" on a row, as its context menu does: a progress dialog shows. */
    private Dialog chooseTrackInfo(int row) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(6);
        item.setItemId(row);
        activity().onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing straight after the call, before settle lets
        // the loader finish.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** The info dialog shown once the loader is done. */
    private Dialog trackInfo(int row) throws Exception {
        Dialog progress = chooseTrackInfo(row);
        // Settle lets the loader finish; the progress dialog then closes and the info dialog
        // becomes the latest one.
        host.settle();
        assertFalse(progress.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.c && dialog.isShowing());
        return dialog;
    }

    /** A row's text, or null when the row is hidden with its heading. */
    private static String row(Dialog dialog, int text, int heading) {
        TextView view = dialog.findViewById(text);
        boolean shown = view.getVisibility() == View.VISIBLE;
        // A row and its heading must share visibility, so a mismatch fails here.
        assertEquals(shown, dialog.findViewById(heading).getVisibility() == View.VISIBLE);
        return shown ? view.getText().toString() : null;
    }

    private static void assertOnlyTitleAndDescription(Dialog dialog, String title, String description) {
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertNull(row(dialog, R.id.artist_text, R.id.artist_heading));
        assertNull(row(dialog, R.id.album_text, R.id.album_heading));
        assertNull(row(dialog, R.id.year_text, R.id.year_heading));
        assertNull(row(dialog, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertEquals(description, row(dialog, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void bundledTrackShowsWhatItsFileSays() throws Exception {
        // The device's part: what the first track's file says of itself, keyed by its place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // The retriever finds data by source; the transform turns a descriptor into "apk@" plus
        // the offset, so this key, built from the asset's offset and length, is equal to the one
        // made when the same asset is opened elsewhere.
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio264128/morning_chime.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise Bells");
        // The test expects 1411200 bits per second to appear as 1411 kbps, the thousands with the
        // remainder dropped.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "1411200");

        Dialog dialog = trackInfo(0);
        // A file's own title follows the list title after a blank line.
        assertEquals("Morning Chime\n\nSunrise Bells", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertTrue(row(dialog, R.id.shoutcast_text, R.id.shoutcast_heading).endsWith("Bitrate: 1411 kbps"));
        assertEquals("A bright rising chime, three seconds long.", row(dialog, R.id.description_text, R.id.description_heading));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK and settling closes the dialog.
        host.settle();
        assertFalse(dialog.isShowing());

        // A file that says nothing: the title and description only.
        assertOnlyTitleAndDescription(trackInfo(1), "Evening Hum", "A low steady hum, three seconds long.");
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        host.streamServer.setTitle("Blue Train, Take 2");
        int port = Uri.parse(host.app.getString(R.string.live_stream_url)).getPort();
        // Connecting and reading the 200 reply makes one listener, which the status then shows as
        // Listeners: 1 (1 unique); the socket stays open while the dialog loads, so it still
        // counts.
        try (Socket listener = new Socket("127.0.0.1", port)) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
            assertEquals("HTTP/1.0 200 OK", new BufferedReader(new InputStreamReader(listener.getInputStream())).readLine());

            Dialog dialog = trackInfo(LIVE_ROW);
            assertEquals("Live Radio\n\nBlue Train, Take 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 128 kbps",
                row(dialog, R.id.shoutcast_text, R.id.shoutcast_heading));
            assertEquals("The live stream of the station.", row(dialog, R.id.description_text, R.id.description_heading));
        }
    }

    @Test
    public void liveStreamWithItsServerDownShowsTitleAndDescription() throws Exception {
        // With the server stopped, no status row is shown, and the dialog keeps only the title and
        // description.
        host.streamServer.stop();
        assertOnlyTitleAndDescription(trackInfo(LIVE_ROW), "Live Radio", "The live stream of the station.");
    }

    @Test
    public void cancellingTheProgressCancelsTheLoader() throws Exception {
        Dialog progress = chooseTrackInfo(LIVE_ROW);
        // Kept before cancelling, because the activity clears this field once the loader is
        // cancelled.
        TrackInfoLoader<?> loader = activity().trackInfoTask;
        // What the back key runs, before the loader's result can reach the main thread.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        host.settle();
        // Cancelling must stop the loader, clear the field and close the progress dialog.
        assertTrue(loader.isCancelled());
        assertNull(activity().trackInfoTask);
        assertFalse(progress.isShowing());
        // The progress dialog is still the latest one, so no info dialog opened after the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreatingKeepsTheDialogsContentAndScroll() throws Exception {
        Dialog before = trackInfo(LIVE_ROW);
        ScrollView scroll = before.findViewById(R.id.scrollview);
        // Scrolling 40 px lets the restored position be told apart from the default 0.
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        String title = ((TextView) scroll.findViewById(R.id.title_text)).getText().toString();
        String status = ((TextView) scroll.findViewById(R.id.shoutcast_text)).getText().toString();

        host.controller.recreate();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After recreate, a new dialog instance must be showing, with the same title, status and
        // scroll as before.
        assertTrue(dialog != before && dialog instanceof android.support.v7.app.c && dialog.isShowing());
        // The stream's own title was appended, so the comparisons below are on loaded content, not
        // just the list title.
        assertTrue(title.startsWith("Live Radio\n\n"));
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(status, row(dialog, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertEquals(40, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusPageParse() {
        // Fields are taken in order: 3 current listeners, status 1, peak 5, maximum 32, 4 unique
        // and bitrate 96, with everything after the sixth comma, its own comma included, as the
        // song title.
        ShoutcastInfo info = RemoteTrackInfoTask.parse("<html><body>3,1,5,32,4,96,Blue Train, Take 2</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("Blue Train, Take 2", info.getSongTitle());

        // Text without the fields in this form, or with non-numeric ones, gives the shared empty
        // instance rather than a partly filled one.
        assertSame(ShoutcastInfo.empty(), RemoteTrackInfoTask.parse("<html><body>Server Full</body></html>"));
        assertSame(ShoutcastInfo.empty(), RemoteTrackInfoTask.parse("one,two,three,four,five,six,seven"));
    }
}
