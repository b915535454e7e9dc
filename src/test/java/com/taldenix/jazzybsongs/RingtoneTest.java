/*
 * Uses a row's long-press menu to set a bundled track as ringtone, notification sound or alarm,
 * and follows each step of the permission flow: write-settings access through the system settings
 * screen, then storage permission, with or without a reason dialog first. Robolectric's app-ops,
 * permission and telephony shadows play the system's part, and host.media records the rows
 * inserted into the media store. A successful set copies the asset into the matching public
 * folder, adds a media row flagged for that use and makes it the default of that type. Refusals
 * are checked by their toast and by no service being started, and share from the same menu is
 * covered.
 */
package com.taldenix.jazzybsongs;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** A bundled track as ringtone, notification sound or alarm, the refusals, and share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The extra that carries the requested permission names, read from the request and sent back
     * in the answer in the same form the system uses.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private Host host;
    private Audio264128 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = (Audio264128) host.launch();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void setsTheTrackAsEachSoundOnceAllowed() throws Exception {
        // Only the notification case shows the reason dialog first, so both paths of the storage
        // request are covered.
        setsSound("Ringtone", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE, false);
        setsSound("Notification sound", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
            MediaStore.Audio.Media.IS_NOTIFICATION, true);
        setsSound("Alarm", RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, false);
    }

    /** Sets the first track as the sound, granting write settings, then storage (asked with a reason or not). */
    private void setsSound(String label, int type, String folder, String flag, boolean reason) throws Exception {
        // Each call starts with both accesses withheld, since the previous sound's run left them
        // granted.
        setCanWriteSettings(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        // This decides whether the reason dialog comes before the system's storage request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, reason);

        assertTrue(choose(0, label));
        // The app first explains why it needs write-settings access; accepting starts the system's
        // manage-write-settings screen for a result.
        answer(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted as the settings screen would leave it, then RESULT_OK goes back to the
        // activity, which moves on to the storage step.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        if (reason) {
            answer(R.string.file_save_permission_request, BUTTON_POSITIVE);
        }
        answerStorageRequest(PERMISSION_GRANTED);
        host.settle();

        // The copy lands in that sound type's public folder under the asset's file name and must
        // be exactly as long as the asset.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), "morning_chime.wav");
        assertEquals(host.app.getAssets().openFd("Audio264128/morning_chime.wav").getLength(), file.length());
        // The newest media row must point at the copy and carry this use's flag; the test expects
        // its id to equal the row count, and that row's URI to become the default sound of this
        // type.
        ContentValues row = host.media.rows.get(host.media.rows.size() - 1);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, host.media.rows.size()),
            RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    @Test
    public void refusalsStartNothing() throws Exception {
        // Storage is granted, so the refusals below happen before any permission step.
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 3 is the live stream, which cannot be set as a sound.
        assertTrue(choose(3, "Notification sound"));
        assertStartedNothing("A live stream cannot be set as the notification sound");

        // Unmounted storage refuses the set; it is mounted again so the later steps can proceed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(choose(0, "Alarm"));
        assertStartedNothing("No external storage to set the alarm");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without telephony no ringtone is offered; a menu opened before refuses it.
        ListView menu = openMenu(0);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(pick(menu, "Ringtone"));
        assertStartedNothing("This device cannot ring, so no ringtone can be set");
        assertFalse(choose(0, "Ringtone"));

        shadowOf(host.app).denyPermissions(STORAGE);
        setCanWriteSettings(false);
        assertTrue(choose(0, "Alarm"));
        // Declining the explanation starts no settings screen.
        answer(R.string.write_settings_permission_request, BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        setCanWriteSettings(true);
        assertTrue(choose(0, "Alarm"));
        // With settings access already allowed, the flow goes straight to storage, and denying it
        // starts no service.
        answerStorageRequest(PERMISSION_DENIED);
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void sharesTheTrackText() throws Exception {
        // Reads the activity's private playlist field by reflection, to give the first item an
        // album, artist and year.
        AudioItem first = ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(0);
        first.album = "Blue Train";
        first.artist = "John Coltrane";
        first.year = "'57";
        assertTrue(choose(0, "Share"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The extras follow the title in parentheses, in the order album, artist, year.
        assertEquals("Listening to Morning Chime (Blue Train, John Coltrane, '57)", sent.getStringExtra(Intent.EXTRA_TEXT));

        // For the live stream, share sends the stream's URL after the title.
        assertTrue(choose(3, "Share"));
        assertEquals("Listening to Live Radio " + activity.getString(R.string.live_stream_url),
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Answers the storage request as the system's permission screen does. */
    private void answerStorageRequest(int result) {
        // The request must name storage first; when the answer is yes, the shadow grants the
        // permission before the result arrives, so a later check agrees with the answer.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(STORAGE, ask.getStringArrayExtra(NAMES)[0]);
        if (result == PERMISSION_GRANTED) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(NAMES, new String[]{STORAGE})
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** Write-settings access as the system's settings screen leaves it. */
    private void setCanWriteSettings(boolean allowed) {
        // Write-settings access is an app-op, where MODE_ERRORED counts as not allowed.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses a row and picks that menu item; false when it is not offered. */
    private boolean choose(int row, String label) {
        return pick(openMenu(row), label);
    }

    private ListView openMenu(int row) {
        ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long press opens an AlertDialog whose list holds the menu's items.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private boolean pick(ListView menu, String label) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Labels must match exactly; after the click, idle lets the main looper run what the
            // choice posted.
            if (label.equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
                shadowMainLooper().idle();
                return true;
            }
        }
        return false;
    }

    /** Checks the dialog's message and presses a button. */
    private void answer(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message identifies which request is showing before the button is pressed.
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowMainLooper().idle();
    }

    /**
     * Every refusal must show this toast and start no service.
     */
    private void assertStartedNothing(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
