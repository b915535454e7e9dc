/*
 * Runs each test on a fresh Host and checks four things: how the interstitial helper times the
 * caller's action, which item its playback receiver keeps once playback pauses, that Glide loads
 * the single manifest module with ARGB_8888, and that the first hardware-accelerated draw records
 * texture limits. Shown is a stub helper. Its tryShow records how many times the action had run
 * when the ad showed, which lets each state's timing be compared. The helper statics are cleared
 * both before and after each test.
 */
package com.taldenix.jazzybsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.ManifestParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The interstitial helper and its playback receiver, the Glide module, the texture limits. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private Host host;
    /**
     * runs counts calls to the action, runsAtShow is the value of runs when tryShow was reached,
     * and loads counts calls to Shown.load only.
     */
    private int runs, runsAtShow, loads;

    /** A helper whose ad always shows, run in a given state. */
    private class Shown extends InterstitialHelperBase {
        int state;
        @Override protected int getState() { return state; }
        @Override protected void load() { loads++; }
        @Override protected boolean canShow(Activity activity) { return true; }
        /**
         * With no ad loaded, this helper is one that a failure asks to load an ad.
         */
        @Override protected boolean isAdLoaded() { return false; }
        /**
         * Saving runs here lets the rules table tell an action run before the ad from one run
         * after it: BEFORE_SHOW gives 1 here, and every other state gives 0.
         */
        @Override protected boolean tryShow(Activity activity) { runsAtShow = runs; return true; }
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        forgetHelpers();
    }

    @After
    public void tearDown() {
        forgetHelpers();
        host.close();
    }

    /** Statics outlive the Application of a test; the next launch makes the helper anew. */
    private static void forgetHelpers() {
        InterstitialHelperBase.unregisterReceiver(InterstitialHelperBase.appContext);
        InterstitialHelperBase.ready = false;
        InterstitialAds.helpers.clear();
    }

    @Test
    public void showRunsTheActionOnce() throws Exception {
        Activity activity = host.launch();
        // The launched activity put its helper at index 0. Its show runs the action once right
        // away, and a later close must not run it a second time.
        InterstitialAds.helpers.get(0).show(activity, () -> runs++);
        assertEquals(1, runs);
        InterstitialAds.helpers.get(0).handleClosed();
        assertEquals(1, runs);

        Shown shown = new Shown();
        InterstitialAds.helpers.add(shown);
        // Worked row: with ON_FAILURE the action has not run after show or after close, and it
        // runs once on the first failure. The second failure leaves the count at 1, giving 0 0 0
        // 1.
        int[][] rules = { // state; runs at tryShow, after show, after close, after two failures
            {InterstitialState.BEFORE_SHOW, 1, 1, 1, 1}, {InterstitialState.AFTER_SHOW, 0, 1, 1, 1},
            {InterstitialState.ON_FAILURE, 0, 0, 0, 1}, {InterstitialState.ON_FAILURE_OR_CLOSE, 0, 0, 1, 1}};
        for (int[] rule : rules) {
            // runs is reset before each rule, so each row counts only that state's calls.
            runs = 0;
            shown.state = rule[0];
            assertTrue(shown.show(activity, () -> runs++));
            String seen = runsAtShow + " " + runs;
            shown.handleClosed();
            seen += " " + runs;
            shown.handleFailure();
            shown.handleFailure();
            assertEquals("state " + rule[0], rule[1] + " " + rule[2] + " " + rule[3] + " " + rule[4], seen + " " + runs);
        }
        // A failure asks each helper without an ad to load one, unless it is disabled.
        loads = 0;
        // The first failure raises loads to 1. The second comes after enabled is set false and
        // must add nothing.
        shown.handleFailure();
        shown.enabled = false;
        shown.handleFailure();
        assertEquals(1, loads);
    }

    @Test
    public void receiverKeepsTheFirstPausedItem() throws Exception {
        Audio264128 activity = (Audio264128) host.launch();
        AudioService service = host.service(AudioService.class);
        // A null item with awaitingItem set arms the receiver to take the next item it sees
        // paused.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingItem = true;
        activity.onPlaylistItemClick(0);
        host.settle();
        assertTrue(service.isPlaying());
        // Playback alone records nothing; only a pause stores an item.
        assertNull(InterstitialHelperBase.currentItem);
        AudioItem first = service.getCurrentItem();
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(first.uri, InterstitialHelperBase.currentItem.uri);
        // Once the first item is taken, the receiver stops waiting, so later pauses leave
        // currentItem alone.
        assertFalse(InterstitialHelperBase.awaitingItem);

        activity.onPlaylistItemClick(1);
        host.settle();
        host.click(R.id.pause);
        // This confirms the second pause was on a different track, so the unchanged currentItem
        // shows that the first item is kept.
        assertTrue(service.isPaused() && !first.uri.equals(service.getCurrentItem().uri));
        assertEquals(first.uri, InterstitialHelperBase.currentItem.uri);
    }

    @Test
    public void glideTakesTheManifestModuleAndPrefersArgb8888() throws Exception {
        // Glide's decodeFormat field is read through reflection.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(1, new ManifestParser(host.app).parse().size());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(host.app)));
    }

    @Test
    public void firstHardwareDrawRecordsTextureLimits() {
        // The limits are zeroed first, so a recorded value cannot be a leftover from an earlier
        // draw.
        BitmapLimits.maxHardwareTextureWidth = BitmapLimits.maxHardwareTextureHeight = 0;
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        View soft = LayoutInflater.from(host.app).inflate(R.layout.audio_main, null);
        // A plain bitmap canvas is not hardware accelerated, so the limits stay at zero. Even so,
        // the view reports willNotDraw after this first draw, unlike a freshly inflated view.
        soft.draw(new Canvas(bitmap));
        assertEquals(0, BitmapLimits.maxHardwareTextureWidth + BitmapLimits.maxHardwareTextureHeight);
        assertTrue(soft.willNotDraw());

        View gpu = LayoutInflater.from(host.app).inflate(R.layout.audio_main, null);
        assertFalse(gpu.willNotDraw());
        // This canvas claims hardware acceleration with a width limit different from its height
        // limit, so a swapped width and height would fail the checks.
        gpu.draw(new Canvas(bitmap) {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 8192; }
        });
        assertEquals(4096, BitmapLimits.maxHardwareTextureWidth);
        assertEquals(8192, BitmapLimits.maxHardwareTextureHeight);
        assertTrue(gpu.willNotDraw());
    }
}
