/*
 * Runs AudioCacheService under Robolectric against a local HttpServer with three paths: the full
 * seeded song sent as audio, the first 100 song bytes labelled as HTML, and a slow reply that
 * pauses after 1000 bytes. Intents go to the service through the Host object, and the tests check
 * the cache directory, item states, broadcast extras and the server's request count. Two latches
 * pace the slow reply: sent opens once its first part is flushed, and release lets the rest
 * follow.
 */
package com.taldenix.jazzybsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio cache service's intents: download, delete, save and load, and the replies it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action and broadcast names; the extras' keys use the prefix below.
     */
    private static final String CACHE = "com.taldenix.jazzybsongs.AudioCache.";
    private static final String EXTRA = "com.taldenix.jazzybsongs.extra.";
    /**
     * 50,000 bytes, filled from Random seeded with 1 in setUp, so each run serves the same
     * content.
     */
    private final byte[] song = new byte[50_000];
    /**
     * Counts requests on every path, so a test can prove that a file was fetched exactly once or
     * not at all.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private Host host;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        new java.util.Random(1).nextBytes(song);
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", song.length));
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", 100));
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", -1));
        server.start();
    }

    @After
    public void tearDown() {
        // Opening release first lets a slow handler still waiting on it finish before the server
        // stops.
        release.countDown();
        server.stop(0);
        host.close();
    }

    /** Sends length bytes of the song, or for -1 a part, then the rest once released. */
    private void reply(HttpExchange ex, String type, int length) throws IOException {
        hits.incrementAndGet();
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of 0 makes HttpServer send a chunked body, so the client gets no total size
        // from the headers.
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            // The -1 case flushes 1000 bytes, signals sent, waits up to 10 seconds for release,
            // then writes the other 49,000.
            if (length < 0) {
                out.write(song, 0, 1000);
                out.flush();
                sent.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(song, 1000, song.length - 1000);
            } else {
                out.write(song, 0, length);
            }
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent action(String action, String uri) {
        Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
        // SAVE_CACHE and LOAD_CACHE pass null and get no FROM_URI extra.
        return uri != null ? intent.putExtra(EXTRA + "FROM_URI", uri) : intent;
    }

    private void send(String action, String uri) throws Exception {
        // Delivers the intent, then settles the host before the test's checks run.
        host.deliver(action(action, uri));
        host.settle();
    }

    private AudioCacheService service() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadsTrackIntoCacheOnce() throws Exception {
        String uri = url("song.mp3");
        send("DOWNLOAD", uri);
        File dir = new File(service().getDirectory());
        assertArrayEquals(new String[] {"song.mp3"}, dir.list());
        assertArrayEquals(song, Files.readAllBytes(new File(dir, "song.mp3").toPath()));
        assertTrue(service().getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service().getStatus(uri));
        assertEquals(uri, host.lastBroadcast(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("DOWNLOADED", host.lastBroadcast(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

        // A second DOWNLOAD of a cached URI is answered with ALREADY_IN_CACHE and READY, and the
        // hit count stays at 1.
        send("DOWNLOAD", uri);
        assertEquals(uri, host.lastBroadcast(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheState.READY, service().getStatus(uri));
        assertEquals(1, hits.get());
    }

    @Test
    public void keepsFileAlreadyAtTarget() throws Exception {
        File file = new File(service().getDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        // A file already at the target path counts as cached: its three bytes stay unchanged and
        // no request is made.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        send("DOWNLOAD", url("song.mp3"));
        assertTrue(service().isCached(url("song.mp3")));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertEquals(0, hits.get());
    }

    @Test
    public void refusesHtmlReply() throws Exception {
        String uri = url("page.mp3");
        // The text/html Content-Type leads to the ERROR state, no file left in the directory, and
        // an error broadcast whose FILE extra names the type.
        send("DOWNLOAD", uri);
        assertEquals(CacheItem.CacheState.ERROR, service().getStatus(uri));
        assertFalse(service().isCached(uri));
        assertArrayEquals(new String[0], new File(service().getDirectory()).list());
        assertTrue(host.lastBroadcast(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("slow.mp3");
        host.deliver(action("DOWNLOAD", uri));
        // The DOWNLOAD intent makes the service start another service, which is delivered here to
        // run the download.
        host.deliver(shadowOf(host.app).getNextStartedService());
        // Waiting for sent makes the cancel arrive while the download is mid-body.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        host.deliver(new Intent("com.taldenix.jazzybsongs.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
            .putExtra(EXTRA + "FROM_URI", uri));
        // The remaining 49,000 bytes are released only after the cancel has been delivered.
        release.countDown();
        host.settle();
        // The cancelled download leaves state CANCELLED, no partial file and no DOWNLOADED
        // broadcast.
        assertEquals(CacheItem.CacheState.CANCELLED, service().getStatus(uri));
        assertArrayEquals(new String[0], new File(service().getDirectory()).list());
        assertNull(host.lastBroadcast(CACHE + "broadcast.DOWNLOADED"));
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = url("song.mp3");
        send("DOWNLOAD", uri);
        String path = service().getPath(uri);
        send("DELETE", uri);
        // The file is removed, DELETED carries its path in TO_PATH, and the item goes back to
        // READY with downloaded false.
        assertFalse(new File(path).exists());
        assertEquals(path, host.lastBroadcast(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service().getStatus(uri));
        assertFalse(service().getItem(uri).downloaded);
    }

    @Test
    public void deleteEndingAfterDestroyIsStillReported() throws Exception {
        String uri = url("song.mp3");
        send("DOWNLOAD", uri);
        String path = service().getPath(uri);
        host.deliver(action("DELETE", uri));
        // onDestroy runs after DELETE is delivered but before it settles; DELETED is still
        // expected to be broadcast.
        service().onDestroy();
        host.settle();
        assertFalse(new File(path).exists());
        assertEquals(path, host.lastBroadcast(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        String uri = url("song.mp3");
        String queued = url("other.mp3");
        send("DOWNLOAD", uri);
        AudioCacheService first = service();
        // A QUEUED entry is set by hand, so the saved cache holds an entry that has no file.
        first.setStatus(queued, CacheItem.CacheState.QUEUED);
        send("SAVE_CACHE", null);
        assertNotNull(host.lastBroadcast(CACHE + "broadcast.SAVED"));
        // Stopping the first service makes the LOAD_CACHE below run in a new service, which the
        // assertNotSame checks.
        first.stopSelf();
        host.settle();

        send("LOAD_CACHE", null);
        assertNotSame(first, service());
        assertNotNull(host.lastBroadcast(CACHE + "broadcast.LOADED"));
        assertTrue(service().isCached(uri));
        // The reloaded entry's path lies under the new service's directory, and its DOWNLOADED
        // state is kept.
        assertEquals(new File(service().getDirectory(), "song.mp3").getPath(), service().getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service().getStatus(uri));
        // The queued entry's state survives the save and load, but it still does not count as
        // cached.
        assertEquals(CacheItem.CacheState.QUEUED, service().getStatus(queued));
        assertFalse(service().isCached(queued));
    }

    @Test
    public void repliesForOtherFilesAreIgnored() throws Exception {
        host.deliver(action("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "mine.dat"));
        AudioCache before = service().cache;
        // Replies for another FILENAME and a DOWNLOADED from the downloader arrive before the
        // service's own load has settled.
        host.app.sendBroadcast(new Intent("com.taldenix.jazzybsongs.AudioCacheLoader.broadcast.LOADED")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "other.dat")
            .putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap()));
        host.app.sendBroadcast(new Intent("com.taldenix.jazzybsongs.FileDownloader.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", url("song.mp3")));
        // Only the main looper runs here, so these broadcasts are handled while the real load is
        // still pending.
        shadowOf(Looper.getMainLooper()).idle();
        // The cache object is unchanged, no LOADED is sent and the downloaded URI is not added, so
        // both replies were ignored.
        assertSame(before, service().cache);
        assertNull(host.lastBroadcast(CACHE + "broadcast.LOADED"));
        assertFalse(service().contains(url("song.mp3")));

        host.settle();
        // Once settled, the service's own load for mine.dat replaces the cache and reports
        // mine.dat in LOADED.
        assertNotSame(before, service().cache);
        assertEquals("mine.dat", host.lastBroadcast(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadWaitsForRunningSave() throws Exception {
        AudioCacheService cache = service();
        // startSave starts an AudioCacheSaver, which is held back here so the save stays running.
        cache.startSave("current.dat");
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        host.deliver(action("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "current.dat"));
        // A LOAD_CACHE for the file being saved starts no other service while the save runs.
        assertNull(shadowOf(host.app).peekNextStartedService());

        host.deliver(saver);
        host.settle();
        assertEquals("current.dat", host.lastBroadcast(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("current.dat", host.lastBroadcast(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        // After the save settles, the load runs for the same file: loadedFile is set and
        // pendingLoad is cleared to "".
        assertEquals("current.dat", cache.loadedFile);
        assertEquals("", cache.pendingLoad);
    }
}
