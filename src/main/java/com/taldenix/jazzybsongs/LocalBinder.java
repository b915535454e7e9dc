package com.taldenix.jazzybsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service instance itself, within this process. */
public class LocalBinder<S> extends Binder {
    /**
     * Weak, so get() returns null once the service has been collected.
     */
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
