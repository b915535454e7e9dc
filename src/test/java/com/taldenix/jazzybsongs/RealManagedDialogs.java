package com.taldenix.jazzybsongs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs for the host: Robolectric's ShadowActivity keeps its own dialog map,
 * whose showDialog skips onPrepareDialog for a dialog made before, whose removeDialog does not dismiss,
 * and which the activity does not save and restore. This runs the framework's code instead.
 */
@Implements(Activity.class)
public class RealManagedDialogs extends ShadowActivity {
    /**
     * The activity this shadow is attached to.
     */
    @RealObject
    private Activity activity;

    @Implementation
    protected void showDialog(int id) {
        // Every override forwards to Activity's own code through Framework, so dialogs are
        // created, prepared, dismissed and saved as on a device.
        reflector(Framework.class, activity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, activity).removeDialog(id);
    }

    /**
     * direct = true calls the real Activity methods rather than these shadow methods, which would
     * otherwise call themselves.
     */
    @ForType(value = Activity.class, direct = true)
    interface Framework {
        void showDialog(int id);

        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
