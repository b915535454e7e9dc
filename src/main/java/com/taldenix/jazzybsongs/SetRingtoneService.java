package com.taldenix.jazzybsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the shared
 * folder of that sound type, adds it to MediaStore with the type's flag, sets it as the default,
 * and broadcasts RINGTONE_SET, or ERROR with a message when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String ACTION_RINGTONE_SET = "com.taldenix.jazzybsongs.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.taldenix.jazzybsongs.SetRingtoneService.ERROR";
    static final String EXTRA_AUDIO_ITEM = "com.taldenix.jazzybsongs.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.taldenix.jazzybsongs.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.taldenix.jazzybsongs.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_MESSAGE = "com.taldenix.jazzybsongs.SetRingtoneService.MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type (-1) makes sharedFolder throw, which is reported as ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        Intent result;
        // Any failure, including a missing item, becomes an ERROR broadcast; the message ends with
        // the exception's message, which may be "null".
        try {
            // The copy comes first so MediaStore gets its real size, and the default is set only
            // once a uri exists.
            File file = copyTrack(item, folder, sharedFolder(type));
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_MESSAGE, "Unable to set " + (item != null ? item.title : "the track")
                + ": " + e.getMessage());
        }
        // A receiver's filter must declare CATEGORY_DEFAULT to match these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /** The shared folder of a RingtoneManager sound type. */
    private static File sharedFolder(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return Environment.getExternalStoragePublicDirectory(name);
    }

    /** Copies an asset under the folder, or a local file, into the shared folder. */
    private File copyTrack(AudioItem item, String folder, File sharedFolder) throws IOException {
        // An existing folder is reused; mkdirs also creates missing parents.
        if (!sharedFolder.isDirectory() && !sharedFolder.mkdirs()) {
            throw new IOException("Cannot create " + sharedFolder);
        }
        // Named after the track's file, so a copy from an earlier run with the same name is
        // overwritten.
        File file = new File(sharedFolder, AudioItem.getFileName(item.uri));
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(folder));
        } else {
            in = new FileInputStream(AudioItem.getLocalPath(item.uri));
        }
        // If opening the output fails, source is still closed, because resources already opened
        // are closed in reverse order.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Adds the file to MediaStore as a sound of the type. A row left for the same path by an
     * earlier run is removed first, as MediaStore keeps one row per path.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        // Null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag for the chosen type is set; any type other than ringtone or notification
        // is marked as an alarm. An invalid type never gets here, because sharedFolder throws
        // first.
        values.put(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
            : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
            : MediaStore.Audio.AudioColumns.IS_ALARM, true);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(table, values);
        // insert returns null when the provider rejects the row.
        if (uri == null) {
            throw new IOException("MediaStore did not add " + path);
        }
        return uri;
    }
}
