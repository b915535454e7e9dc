/*
 * Resolves a display label through the package manager. The index picks a class name from a string
 * array, and that name is qualified with the package name to find the activity's manifest entry
 * and its label.
 */
package com.taldenix.jazzybsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The label of the activity at this index of activity_000_classes, else the app's. */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                // A class that is not declared as an activity throws NameNotFoundException; its
                // trace is printed and the application label is used instead.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
