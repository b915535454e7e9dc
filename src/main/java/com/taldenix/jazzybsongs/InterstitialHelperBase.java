/*
 * Holds one pending action per interstitial show request and runs it at the point that the
 * subclass's getState names: before showing, after showing, on failure, or on failure or close.
 * Subclasses supply loading and showing, and call handleFailure or handleClosed from their ad
 * callbacks. Each path calls InterstitialAds.update afterwards. The static half registers one
 * broadcast receiver that, while awaitingItem is set, captures the playing item on the next Paused
 * broadcast.
 */
package com.taldenix.jazzybsongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean enabled = true;
    protected abstract int getState();
    protected abstract void load();
    protected abstract boolean canShow(Activity activity);
    protected abstract boolean isAdLoaded();
    protected abstract boolean tryShow(Activity activity);

    private Runnable pendingAction;

    /**
     * Clearing after running means that when several later steps reach this call, the action runs
     * at most once.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Each call replaces any action still pending from an earlier call. With BEFORE_SHOW the
     * action runs before tryShow, and the second check finds nothing left. If tryShow returns
     * false, a pending action runs at once.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            InterstitialAds.update();
        }
        final boolean shown = tryShow(activity);
        if (!shown || getState() == InterstitialState.AFTER_SHOW) {
            runPendingAction();
            InterstitialAds.update();
        }
        return shown;
    }

    /**
     * Only the two failure states release the action here, but the ad state is refreshed in every
     * case.
     */
    protected final void handleFailure() {
        if (getState() == InterstitialState.ON_FAILURE ||
                getState() == InterstitialState.ON_FAILURE_OR_CLOSE) {
            runPendingAction();
        }
        InterstitialAds.update();
    }

    protected void onAdClosed() {
    }

    /**
     * ON_FAILURE_OR_CLOSE is the only state that runs the action on close.
     */
    protected final void handleClosed() {
        if (getState() == InterstitialState.ON_FAILURE_OR_CLOSE) {
            runPendingAction();
        }
        InterstitialAds.update();
    }

    static AudioItem currentItem;
    /**
     * The receiver sets currentItem only while awaitingItem is true, then clears it, so only the
     * first pause after the flag is set is captured.
     */
    static boolean awaitingItem, ready;
    static Context appContext;
    private static AudioServiceReceiver stateReceiver;

    /**
     * The static field guards against registering twice. The same receiver must later be removed
     * with unregisterReceiver.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.jazzybsongs.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * The field is reset even when unregistering throws, so a later registerReceiver can register
     * a new receiver.
     */
    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    // Remembers the item that was playing when playback got paused.
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.taldenix.jazzybsongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.taldenix.jazzybsongs.extra.STATE");
                // valueOf needs the extra to name a PlaybackState constant; a null or unknown name
                // throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.taldenix.jazzybsongs.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
