// Stand-in for the Android Support Library, written for this project.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Passes the object through as is; the library's version also retains fragment state
        // alongside it.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object getLastCustomNonConfigurationInstance() {
        return getLastNonConfigurationInstance();
    }
}
