// Stand-in for the Android Support Library (menu item helper), written for this project.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {

    public static void b(MenuItem item) {
        if (item == null) {
            return;
        }
        ProgressBar progress = new ProgressBar(ActivityThread.currentApplication());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }

    public static void a(MenuItem item) {
        if (item == null) {
            return;
        }
        item.setActionView(null);
    }
}
