package com.taldenix.jazzybsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the Android system's part for the app under Robolectric, for the start and the tests:
 * launches the launcher activity, keeps one live instance per service class, delivers each started
 * intent to it, hands a bound service's own binder to the activity, runs background work until
 * nothing is left to do, and registers what each media source holds.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<? extends Activity> controller;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private int startId;
    /** The device's MediaStore: the rows added to its tables. */
    public final MediaRows media;
    /** The live stream's server, on the loopback port that the live-stream setting names. */
    public final shoutcast.ShoutcastServer streamServer;

    public Host() throws IOException {
        // Paused AsyncTasks run on a real thread pool. The counter goes up before the task is
        // queued, so settle never sees 0 between submit and start.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        // The MediaPlayer shadows only know the data sources registered here, so this must come
        // before any playback.
        registerMedia();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Created under MediaStore's authority so the app's MediaStore inserts reach this
        // provider.
        media = Robolectric.buildContentProvider(MediaRows.class).create(MediaStore.AUTHORITY).get();
        // The port comes from the live-stream URL, so the app connects to this server unchanged.
        streamServer = shoutcast.ShoutcastServer.start(android.net.Uri.parse(app.getString(R.string.live_stream_url)).getPort());
        Service player = service(AudioService.class);
        // Binding to AudioService hands back the binder of the same live instance that deliver()
        // starts.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), player.onBind(new Intent()));
    }

    /** MediaStore's part on a device: keeps the rows added to its tables. */
    public static class MediaRows extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Row ids count from 1, in insert order.
         */
        @Override public Uri insert(Uri uri, ContentValues row) { rows.add(row); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Only inserts are kept; everything else does nothing.
         */
        @Override public int delete(Uri u, String w, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
        @Override public Cursor query(Uri u, String[] c, String w, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
    }

    /** The device's part for MediaPlayer: each bundled track and the live stream, with its length. */
    private void registerMedia() throws IOException {
        String folder = "Audio264128";
        for (String name : app.getAssets().list(folder)) {
            AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + name);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd),
                new ShadowMediaPlayer.MediaInfo(wavMillis(folder + "/" + name, afd.getLength()), 0));
            afd.close();
        }
        // The live stream is given a length of one hour.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.live_stream_url)),
            new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    private int wavMillis(String asset, long length) throws IOException {
        // Assumes the 44-byte canonical WAV header with the audio data right after it.
        byte[] header = new byte[44];
        try (InputStream in = app.getAssets().open(asset)) {
            in.read(header);
        }
        // Byte rate, stored little-endian in bytes 28 to 31.
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        // For example, 176444 bytes at 176400 bytes/s gives (176444 - 44) * 1000 / 176400 = 1000
        // ms.
        return (int) ((length - 44) * 1000 / byteRate);
    }

    /** Starts the activity that the manifest's launcher intent names, and settles. */
    public Activity launch() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity matching the launcher intent is used.
        String name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        launcher.setClassName(app, name);
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup();
        settle();
        return controller.get();
    }

    /** The live instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            services.put(cls, c);
        }
        return (S) c.get();
    }

    /** Delivers one started intent to its service's live instance. */
    public void deliver(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        service(cls);
        // Each delivery gets a new start id, counting from 1.
        services.get(cls).withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs started intents, service threads, background tasks and the main looper until all are idle. */
    public void settle() throws ClassNotFoundException {
        // Stops after 200 rounds even if still busy, so endless work cannot hang a test.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            Intent intent;
            // Delivering one intent can start more, so this repeats until none are left.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            // Service and handler threads are idled here. The main looper goes last, so callbacks
            // that tasks post are run in the same round.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // Waits up to 1000 × 5 ms = 5 s per round for background tasks.
            for (int wait = 0; pendingTasks.get() > 0 && wait < 1000; wait++) {
                busy = true;
                sleep(5);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            // A service that stopped itself counts as work, since destroying it can start or
            // broadcast more.
            busy |= stopServicesStoppedBySelf();
            if (!busy) {
                return;
            }
        }
    }

    /** A service that stopped itself with no work left is destroyed, as Android does. */
    private boolean stopServicesStoppedBySelf() {
        List<Class<?>> stopped = new ArrayList<>();
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : services.entrySet()) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                e.getValue().destroy();
                stopped.add(e.getKey());
            }
        }
        // Removed after the loop so the map is not changed while it is being walked.
        services.keySet().removeAll(stopped);
        return !stopped.isEmpty();
    }

    /** Advances the clock, as playback does, then settles. */
    public void play(long millis) throws ClassNotFoundException {
        // Runs main-thread messages that fall due within this time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** Ends what the host started outside Robolectric. */
    public void close() {
        streamServer.stop();
        // shutdownNow interrupts tasks still running on the pool.
        pool.shutdownNow();
    }

    /** The last broadcast of this action, or null. */
    public Intent lastBroadcast(String action) {
        Intent last = null;
        // Scans every broadcast sent so far. The last match wins.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Clicks a view of the launched activity, then settles. */
    public void click(int id) throws ClassNotFoundException {
        controller.get().findViewById(id).performClick();
        settle();
    }

    /** Taps a row of the list, then settles. */
    public void tapRow(int position) throws ClassNotFoundException {
        ((ViewGroup) controller.get().findViewById(R.id.recycler)).getChildAt(position).performClick();
        settle();
    }

    /** The titles that the list's rows show now. */
    public List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        ViewGroup list = controller.get().findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
