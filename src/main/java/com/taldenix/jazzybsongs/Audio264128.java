package com.taldenix.jazzybsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter, which updatePlaylistView creates by passing this activity three
 * times.
 */
public class Audio264128 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
    PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Returned by getActivityTypeForAnalytics as the activity type reported to analytics.
     */
    public static final String ACTIVITY_NAME = "Audio";
    /**
     * Cache index file that the cache connection loads, or switches to after saving whatever file
     * the AudioCacheService had loaded.
     */
    public static final String CACHE_FILENAME = "Audio264128_cache.dat";

    /**
     * Manifest name given to the playlist manager with every load, expand and save request, so all
     * three work on the same stored list.
     */
    private static final String MANIFEST_FILENAME = "Audio264128_playlist.json";
    /**
     * Playlist path set on each PlaylistBuilder, both for the list built from resources in
     * onCreate and for the template handed over in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio264128/playlist_746316_681005_264128";

    /**
     * 86,400 × 1,000 = 86,400,000 ms, well inside int range; widened to long when passed to
     * loadPlaylist from onCreate and onRestart.
     */
    private static final int PLAYLIST_MAX_AGE_MILLISECS = 86400 * 1000; /* 24 hours */
    /**
     * The three REQ_PERM_SET codes double as runtime permission request codes and as
     * pendingRequestCode values; requestStoragePermission and onRequestPermissionsResult map each
     * one to the matching RingtoneManager type.
     */
    private static final int REQ_PERM_SET_ALARM = 3;
    private static final int REQ_PERM_SET_NOTIFICATION = 2;
    private static final int REQ_PERM_SET_RINGTONE = 1;
    /**
     * Request code for the system write-settings page; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int REQ_PERM_WRITE_SETTINGS = 50;
    /**
     * Ids for the legacy showDialog mechanism; onCreateDialog builds and onPrepareDialog fills the
     * dialog for each id.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_ID = 3;

    /**
     * Context menu items use the group id for the action and the item id for the track position,
     * so onContextItemSelected switches on the group and reads the track index from getItemId.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUPID = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUPID = 2;
    private static final int ALARM_CONTEXT_MENU_GROUPID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUPID = 4;
    private static final int TRACK_INFO_GROUPID = 6;
    /**
     * Groups 11 to 19 select download, cancel, playback, queue and cache-deletion actions in
     * onContextItemSelected; onCreatePlaylistContextMenu here adds only the track info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int DOWNLOADING_CONTEXT_MENU_GROUPID = 11;
    private static final int PRIORITY_DOWNLOADING_CONTEXT_MENU_GROUPID = 12;
    private static final int CANCEL_DOWNLOADING_CONTEXT_MENU_GROUPID = 13;
    private static final int PLAY_CONTEXT_MENU_GROUPID = 14;
    private static final int RESUME_CONTEXT_MENU_GROUPID = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUPID = 16;
    private static final int STOP_CONTEXT_MENU_GROUPID = 17;
    private static final int QUEUE_CONTEXT_MENU_GROUPID = 18;
    private static final int DELETE_CACHE_CONTEXT_MENU_GROUPID = 19;

    /**
     * broadcast stuff
     **/
    public static final String AUDIO_BROADCAST_ACTION_STATE_CHANGED = "com.taldenix.jazzybsongs.broadcast.STATE_CHANGED";
    /**
     * Each of these actions is added to the AudioServiceReceiver filter in onStart; a broadcast
     * with an action not in that filter does not reach the receiver.
     */
    public static final String AUDIO_BROADCAST_ACTION_TRACK_CHANGED = "com.taldenix.jazzybsongs.broadcast.TRACK_CHANGED";
    public static final String AUDIO_BROADCAST_ACTION_POSITION_CHANGED = "com.taldenix.jazzybsongs.broadcast.POSITION_CHANGED";
    public static final String AUDIO_BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED = "com.taldenix.jazzybsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String AUDIO_BROADCAST_ACTION_ERROR = "com.taldenix.jazzybsongs.broadcast.ERROR";
    /**
     * Extras read by AudioServiceReceiver: STATE holds a PlaybackState constant name,
     * NOW_PLAYING_TEXT and ERROR_MESSAGE hold display text, and SEEK_POSITION is a position in the
     * seek bar's units.
     */
    public static final String AUDIO_BROADCAST_EXTRA_STATE = "com.taldenix.jazzybsongs.extra.STATE";
    public static final String AUDIO_BROADCAST_EXTRA_NOW_PLAYING_TEXT = "com.taldenix.jazzybsongs.extra.NOW_PLAYING_TEXT";
    public static final String AUDIO_BROADCAST_EXTRA_ERROR_MESSAGE = "com.taldenix.jazzybsongs.extra.ERROR_MESSAGE";
    public static final String AUDIO_BROADCAST_EXTRA_PLAYER_TYPE = "com.taldenix.jazzybsongs.extra.PLAYER_TYPE";
    public static final String AUDIO_BROADCAST_EXTRA_SEEK_POSITION = "com.taldenix.jazzybsongs.extra.SEEK_POSITION";

    /**
     * AudioService action stuff.
     **/
    public static final String AUDIO_SERVICE_ACTION_START = "com.taldenix.jazzybsongs.audio.action.START";

    /* intent extras */
    public static final String AUDIO_SERVICE_EXTRA_TRACK_INDEX = "com.taldenix.jazzybsongs.extra.TRACK_INDEX";
    /**
     * Player type extra; each intent built in this class that sets it puts 0.
     */
    public static final String AUDIO_SERVICE_EXTRA_PLAYER_TYPE = "com.taldenix.jazzybsongs.extra.PLAYER_TYPE";

    /* Playlist manager actions, extras and broadcasts */
    private static final String PLAYLIST_ACTION_LOAD = "com.taldenix.jazzybsongs.Audio264128.PlaylistManager.action.LOAD";
    /**
     * Actions sent to Audio264128_PlaylistManager; the manager answers with one of the
     * PLAYLIST_BROADCAST actions below, which PlaylistManagerReceiver handles.
     */
    private static final String PLAYLIST_ACTION_EXPAND = "com.taldenix.jazzybsongs.Audio264128.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.taldenix.jazzybsongs.Audio264128.PlaylistManager.action.SAVE";
    /**
     * FILENAME goes with every manager request, MAX_AGE with LOAD, the four RES_ID extras carry
     * array resource ids with EXPAND, and SAVE_AFTER_EXPANDING asks the manager to store the
     * expanded list as well.
     */
    private static final String PLAYLIST_EXTRA_FILENAME = "com.taldenix.jazzybsongs.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.taldenix.jazzybsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.taldenix.jazzybsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.taldenix.jazzybsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.taldenix.jazzybsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.taldenix.jazzybsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.taldenix.jazzybsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read from an ERROR broadcast as the name of a PlaylistStatus constant.
     */
    private static final String PLAYLIST_EXTRA_STATUS = "com.taldenix.jazzybsongs.PlaylistManager.extra.STATUS";
    /**
     * LOADED and EXPANDED make the receiver adopt
     * Audio264128_PlaylistManager.getCurrentPlaylist(); NOT_LOADED starts an expansion; ERROR
     * carrying ERROR_EXPANDING stops the refresh animation.
     */
    private static final String PLAYLIST_BROADCAST_LOADED = "com.taldenix.jazzybsongs.Audio264128.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_BROADCAST_NOT_LOADED = "com.taldenix.jazzybsongs.Audio264128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_BROADCAST_SAVED = "com.taldenix.jazzybsongs.Audio264128.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_BROADCAST_EXPANDED = "com.taldenix.jazzybsongs.Audio264128.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_BROADCAST_ERROR = "com.taldenix.jazzybsongs.Audio264128.PlaylistManager.broadcast.ERROR";

    /* Ringtone service actions and extras */
    private static final String RINGTONE_ACTION_RINGTONE_SET = "com.taldenix.jazzybsongs.SetRingtoneService.RINGTONE_SET";
    /**
     * Actions SetRingtoneReceiver is registered for in onStart.
     */
    private static final String RINGTONE_ACTION_ERROR = "com.taldenix.jazzybsongs.SetRingtoneService.ERROR";
    /**
     * Extras sent to SetRingtoneService: the AudioItem, the playlist's resource folder, and a
     * RingtoneManager type constant.
     */
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.taldenix.jazzybsongs.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.taldenix.jazzybsongs.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.taldenix.jazzybsongs.SetRingtoneService.RINGTONE_TYPE";

    /* Cache service actions and extras */
    private static final String CACHE_ACTION_DOWNLOAD = "com.taldenix.jazzybsongs.AudioCache.action.DOWNLOAD";
    /**
     * Used only when cacheService is not bound: the request then goes to AudioCacheService or
     * FileDownloader as a start intent carrying the track URI in FROM_URI.
     */
    private static final String CACHE_ACTION_DELETE = "com.taldenix.jazzybsongs.AudioCache.action.DELETE";
    private static final String DOWNLOADER_ACTION_CANCEL = "com.taldenix.jazzybsongs.FileDownloader.action.CANCEL";
    private static final String CACHE_EXTRA_FROM_URI = "com.taldenix.jazzybsongs.extra.FROM_URI";
    private static final String CACHE_EXTRA_AUTOPLAY = "com.taldenix.jazzybsongs.extra.AUTOPLAY";

    /**
     * Menu item ids, so onPrepareOptionsMenu can find the submenu entry to check from the stored
     * shuffle and repeat modes.
     */
    private static final int PLAY_ORDER_SEQUENTIAL = R.id.shuffle_mode_off;
    private static final int PLAY_ORDER_SHUFFLE = R.id.shuffle_mode_on;
    private static final int REPEAT_ALL = R.id.repeat_mode_all;
    private static final int REPEAT_OFF = R.id.repeat_mode_off;
    private static final int REPEAT_ONE_TRACK = R.id.repeat_mode_single;
    /**
     * Named preferences holding the PLAYLIST_MODE and REPEAT_MODE strings; separate from the
     * getPreferences storage that holds the list position.
     */
    private static final String PREFERENCES_NAME = "com.taldenix.jazzybsongs.AudioActivity";
    /**
     * PLAYER_STATE_KEY, PLAYER_TRACK_KEY and PREF_LIST_INDEX_KEY are keys in the activity's own
     * preferences written by saveListPosition; the keys from LAST_BAD7HTML_KEY down name values in
     * the saved-instance bundle.
     */
    public static final String PLAYER_STATE_KEY = "playerState";
    public static final String PLAYER_TRACK_KEY = "currentTrack";
    public static final String PREF_LIST_INDEX_KEY = "listIndex";
    public static final String LAST_BAD7HTML_KEY = "LastBad7Html";
    public static final String STATUS_TEXT_KEY = "StatusText";
    public static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    public static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    public static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    public static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    public static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    public static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    public static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    public static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    public static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    public static final String START_PROGRESS_ACTION_READY_KEY = "StartProgressWhenActionReady";
    public static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    public static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static boolean firstStart = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last vibrant swatch color, applied as the controls background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; saved in the bundle and compared with the no_track string
     * to decide whether the title may be blanked.
     */
    private String statusText;
    /**
     * Null until playerConnection connects, and again after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; while it is null, download and delete requests fall back to start
     * intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache state, cancelled in onStop; its result only decides
     * whether the adapter is redrawn.
     */
    private SyncCacheStatusTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its rows and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents, written by setTrackInfo, shown by onPrepareDialog and carried
     * through the bundle so a recreated activity can show the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set from the menu choice, cleared by showTrackInfo or a
     * cancel, and saved as a parcelable so a recreated activity knows a lookup was underway.
     */
    AudioItem pendingTrackItem;
    /**
     * Running loader, kept so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * volatile, so a write from any thread is seen by the main thread; isNewHtmlSource treats a
     * URI equal to this value as not new, and live-stream info is then shown without a network
     * lookup.
     */
    volatile String lastFailedBad7Html;
    /**
     * True when the list comes from the playlist manager; it selects the load, refresh, restart
     * and save paths and is carried through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, onServiceConnected or updatePlaylistView, whichever runs
     * with both a playlist and a service, plays track 0 and clears it.
     */
    private boolean pendingAutoplay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null until onCreateOptionsMenu runs with needRefreshAction, and null
     * whenever the action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can start it; carried through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's button and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The displayed list. onServiceConnected may replace it with the service's own matching
     * instance, after which changes to its current index or modes are seen by both sides.
     */
    private Playlist playlist;
    private CacheListener cacheListener;

    /* Manage the audio player controls. */
    private SeekBar seekBar;
    /**
     * Views looked up lazily on first use; onStop clears trackTitleView and seekBar so they are
     * found again, and updateProgressBar re-finds seekBar on every call.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate and left at -1
     * when no entry matches; passed to ActivityTitles for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Ringtone request carried across the explanation dialog, the system prompt and the
     * write-settings page; -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PodcastMode podcastMode = PodcastMode.STREAM;
    /**
     * One Toast reused by showToast, so repeated mode changes replace the text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Active and inactive tints start equal; applyToolbarColors recomputes both from the theme or
     * the toolbar swatch.
     */
    private int tintColor = 0xDFFFFFFF; /* Slightly transparent white*/
    private int inactiveTintColor = 0xDFFFFFFF; /* Slightly transparent white */
    /**
     * serviceBound is true between connection and unbind; serviceStarting is set when bindService
     * is called and reset when onStop unbinds, so onStart does not bind again while a connection
     * is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches for the context and options menus; all start true and are checked both when
     * items are added and when they are selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Visibility the next blink tick applies to the elapsed time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted through it touch views on
     * that thread whichever thread posts them.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioService once bindService from onStart or playTrack connects, then
     * reconciles playlists so the service and this screen work on the same list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a LocalBinder whose serviceRef yields the running service object, so
            // the calls below go to it directly rather than through intents.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar and buttons from the service at once, since a playback may
            // already be in progress.
            updateProgressBar();
            // A paused service makes the elapsed time blink, the same signal the Paused broadcast
            // gives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            /* If the service has no playlist yet, hand it ours; otherwise adopt its
             * playlist when it matches the one shown here. */
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's instance means both sides share one current index and
                    // playback state, so highlighting and service notifications stay in step; a
                    // non-matching list on the service is left untouched.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        // isCacheEnabled returns false, so each hand-off turns caching off on the
                        // service.
                        audioService.setCacheEnabled(isCacheEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An absent or empty service list is replaced with the displayed one, so a
                    // later play request has something to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setCacheEnabled(isCacheEnabled());
                }
                // Autoplay waits for the connection because playTrack sends nothing without a
                // service instance.
                if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }

            // Icons follow the stored preferences rather than the adopted list, matching what
            // loadShuffleMode and loadRepeatMode return.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last reference, so code that
            // tests only audioService for null still reaches that instance.
            serviceBound = false;
        }
    };

    /**
     * Switches the AudioCacheService to this activity's cache index file when a connection
     * arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService cache = cacheService;
            // The length check passes for this non-empty constant, so one of the three branches
            // below runs on each connection.
            if (CACHE_FILENAME.length() > 0) {
                // Another file loaded: remember ours in pendingLoad and save theirs first; ours
                // already loaded: clear pendingLoad; nothing loaded: load ours directly. Example:
                // loadedFile "X_cache.dat" gives pendingLoad = CACHE_FILENAME and
                // startSave("X_cache.dat").
                if (cache.loadedFile != null && cache.loadedFile.length() != 0) {
                    /* Save the cache that is currently loaded before switching to ours. */
                    if (!CACHE_FILENAME.equals(cache.loadedFile)) {
                        cache.pendingLoad = CACHE_FILENAME;
                        cache.startSave(cache.loadedFile);
                    } else {
                        cache.pendingLoad = "";
                    }
                } else {
                    cache.startLoad(CACHE_FILENAME);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its last reference; only the flag and the listener are cleared.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the elapsed time view between visible and invisible; scheduling belongs to
     * BlinkScheduler, started by startBlinking and removed by stopBlinking, which also leaves the
     * view visible.
     */
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so successive ticks alternate visible,
                // invisible, visible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Per-second seek bar refresh while the service plays; updateProgressBar posts it first and it
     * reposts itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // -1 means the service has no position; the time text then reads 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling stops as soon as the service is not playing, so a paused or
                    // stopped track freezes the bar until updateProgressBar runs again.
                    if (audioService.isPlaying()) {
                        /* Update again in a second. */
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, then album, artist and year in parentheses with only the
     * present parts joined by commas, then the URI for remote items. Example: title "Blue", album
     * "Live", year "1961", no artist, remote URI u gives "Blue (Live, 1961) u", formatted through
     * listening_to.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            // A missing title skips album, artist and year entirely, so an untitled item is
            // described by its URI, or by an empty string when that is absent too.
            if (text == null || text.length() <= 0) {
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items get the URI appended after a space so the recipient can open the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        // Even a null item yields the formatted listening_to string, with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Continues a ringtone, notification or alarm request once write-settings access is in place:
     * if storage permission is already granted SetRingtoneService starts at once; otherwise the
     * system prompt is shown, preceded by an explanation dialog when Android asks for a rationale.
     */
    private void requestStoragePermission(int requestCode, int index) {
        // The request code and track index are kept in fields because the permission result
        // callback gets only the request code. onRequestPermissionsResult reads
        // pendingTrackIndex back.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after the user has denied the permission before without
            // choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Declining clears the pending request so a later permission
                                // result or settings return finds nothing to continue.
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Reuses pendingRequestCode as the request code so
                                    // onRequestPermissionsResult maps the answer to the right
                                    // ringtone type.
                                    ActivityCompat.requestPermissions(
                                        Audio264128.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Already granted: dispatch immediately; an unknown request code starts nothing but
            // still clears the pending values below.
            switch (requestCode) {
                case REQ_PERM_SET_RINGTONE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_PERM_SET_NOTIFICATION:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_PERM_SET_ALARM:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored manifest with the given age limit; it replies
     * with LOADED, or with NOT_LOADED, which makes PlaylistManagerReceiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this,
            Audio264128_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, MANIFEST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields from an item and optional stream metadata; artist, album and
     * year are set to empty strings, so onPrepareDialog hides those rows after each lookup.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Metadata counts only when it is present and is not the shared empty instance; otherwise
        // the title is the item's own and the stream section is empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A current song title is appended below a blank line. Example: item title "Radio"
            // with song "Tune" gives "Radio", two line separators, then "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline from streamStatus, where any nonzero value means
            // online, then current and unique listeners, peak, maximum and bitrate, each formatted
            // by its string resource.
            trackInfoShoutcast = new StringBuilder()
                .append(info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(separator)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                .append(getString(R.string.metadata_bitrate, info.bitrate))
                .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Final step of a track info lookup, reached from a loader callback or directly when no loader
     * is needed.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing the task and pending item first means onSaveInstanceState no longer records a
        // lookup in progress.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            // Dialog work is posted to the main-thread handler, so it runs there whichever thread
            // delivered the result.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_ID);
                    setTrackInfo(item, info);
                    // A new lookup starts the description at the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtmlSource(item.uri);
                }
            });
        }
    }

    /**
     * Updates the audio player's shuffle order icon based on the shuffle
     * order mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any other non-shuffle mode reset the drawable and use the inactive tint;
        // SHUFFLE keeps the current drawable and switches to the active tint.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the displayed list, then to the service's list, then updates the
     * icon, stores the choice under PLAYLIST_MODE and shows the optional toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to shuffle draws a new order on the displayed list; switching back only
            // changes the mode and leaves the old order in place.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        /* Apply to the service. */
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                /* Reuse the displayed shuffle order when it fits the service's list. */
                boolean copiedShuffleOrder;
                // The displayed order is copied when the service list has no items or the same
                // number of items. Example: 10 displayed entries and 10 service items are copied;
                // 10 against 12 makes the service list shuffle itself. When both fields hold one
                // adopted instance, the order is copied onto itself.
                if (playlist != null) {
                    if (playlist.shuffleOrder != null
                        && (serviceList.items == null
                        || serviceList.items.size() == 0
                        || playlist.shuffleOrder.size() == serviceList.items.size())) {
                        serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copiedShuffleOrder = true;
                    } else {
                        copiedShuffleOrder = false;
                    }
                } else {
                    copiedShuffleOrder = false;
                }
                if (!copiedShuffleOrder) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences storage = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                // commit writes synchronously, so loadShuffleMode sees the new value straight
                // afterwards.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the audio player's repeat icon based on the repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same sequence as applyShuffleMode for the repeat mode: service, displayed list, icon,
     * REPEAT_MODE preference, toast; the service gets the mode through setRepeatMode rather than
     * through its playlist.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Stored so loadRepeatMode, which drives the repeat button cycle and the menu check marks,
        // returns the new mode.
        SharedPreferences storage = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Callers pass a click listener that switches on the pressed button and a cancel listener that
     * clears pendingRequestCode and pendingTrackIndex, so any way out of the dialog other than the
     * positive button leaves nothing pending.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.c.a builder =
            new android.support.v7.app.c.a(this).b(message).a(okClickListener);
        builder.a.k = builder.a.a.getText(android.R.string.cancel);
        builder.a.l = okClickListener;
        builder.a(cancelListener).a().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. The flag is combined with
     * isPlaylistPlaying, so while the service plays some other list this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path for it; called from SyncCacheStatusTask off the main thread.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * A URI counts as new when it differs from the last failed source; with nothing recorded any
     * non-null URI is new, and a null URI never is.
     */
    private boolean isNewHtmlSource(String htmlSource) {
        return htmlSource != null && !htmlSource.equals(lastFailedBad7Html);
    }

    /**
     * Write-settings access cannot be granted through the runtime prompt, so a positive answer
     * opens the system settings page; onActivityResult resumes with the stored request when that
     * page returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app alone.
                            intent.setData(Uri.parse("package:com.taldenix.jazzybsongs"));
                            startActivityForResult(intent, REQ_PERM_WRITE_SETTINGS);
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the playing track
     * selected in it; nothing happens without both a service and a new list.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // A service with no list simply receives the new one below.
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                boolean unchanged;
                // unchanged means the service still holds the list this screen showed before the
                // reload, either the same instance or one equal in every listed field.
                if (playlist == oldPlaylist) {
                    unchanged = true;
                } else if (playlist != null) {
                    unchanged = ObjectComparator.equal(oldPlaylist.name, playlist.name)
                        && ObjectComparator.equal(oldPlaylist.id, playlist.id)
                        && ObjectComparator.equal(oldPlaylist.className, playlist.className)
                        && ObjectComparator.equal(oldPlaylist.resourceFolder, playlist.resourceFolder)
                        && ObjectComparator.equal(oldPlaylist.shuffleMode, playlist.shuffleMode)
                        && ObjectComparator.equal(oldPlaylist.expansionMode, playlist.expansionMode)
                        && ObjectComparator.equal(oldPlaylist.repeatMode, playlist.repeatMode)
                        && ObjectComparator.equal(oldPlaylist.source, playlist.source)
                        && ObjectComparator.equal(oldPlaylist.items, playlist.items)
                        && ObjectComparator.equal(oldPlaylist.shuffleOrder, playlist.shuffleOrder);
                } else {
                    unchanged = false;
                }
                // When the service holds some other list, it is replaced only if the new list
                // matches it; otherwise the service keeps playing its own list.
                if (!unchanged) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when the old list's item there is the service's
                    // current item; that index number is then applied to the new list.
                    int playingIndex = oldPlaylist.getCurrentIndex();
                    if (playingIndex == -1
                        || !AudioItem.isSame(oldPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        /* Find the playing track in the new list, first by item, then by URI. */
                        AudioItem currentItem = audioService.getCurrentItem();
                        playingIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    // Searches the new list by item equality first, then by URI
                                    // ignoring case, so an item whose other fields changed in the
                                    // reload is still found. Example: current URI "Song.MP3"
                                    // matches a new entry "song.mp3" at index 4, so index 4 is
                                    // selected.
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        playingIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (playingIndex == -1) {
                                String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null) {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            playingIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects -1, so a track absent from the new list leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list takes the service's playback state so the adapter shows the
                // matching play or pause marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * Colors the player controls. A color of -1 means the toolbar theme's primary text color, or
     * the current tint when no theme attribute is set; any other value is used directly.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.tintColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.tintColor = color;
        }
        /* Now tint both the active and inactive colors. */
        this.inactiveTintColor = this.tintColor;
        // The inactive tint, used for shuffle and repeat until a mode is on, becomes the theme's
        // secondary text color derived from the active tint; without a theme attribute it equals
        // the active tint.
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveTintColor = ThemeUtils.getTextColorSecondary(
                ThemeUtils.getThemedContext(this, theme), this.tintColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones, that the device has telephony; the first
     * failing check shows a toast, and only when all pass is SetRingtoneService started.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem playlistItem;
                if (playlist.isValidIndex(index)) {
                    playlistItem = playlist.getItem(index);
                } else {
                    playlistItem = null;
                }
                if (playlistItem != null) {
                    if (playlistItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, playlistItem);
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.resourceFolder);
                        intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily so it works whenever the controls have been inflated.
     */
    public void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the selected item in the playlist.
     */
    private void playTrack(int trackIndex) {
        // The displayed current index moves first, so the list highlight changes even when no
        // service is available.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter's playlist, which updatePlaylistView keeps set to
        // the displayed one; no item or no service means nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // The whole list is handed over and the index travels in the play intent, so the
            // service plays the row that was chosen.
            audioService.setCacheEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next updateProgressBar set the title from
            // the service's now-playing text, since it does so only when that view is not cached.
            trackTitleView = null;
            // An unbound activity binds again so the connection callback refreshes the controls; a
            // bound one refreshes them now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressBar();
            }
        }
    }

    /**
     * Sets the current elapsed play time for the track to the indicated value.
     */
    private void setCurrentTime(String text) {
        // Lazy lookup as in setTotalTime; blinking toggles the visibility of this same view.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Fixed false, so each setCacheEnabled call in this class turns caching off on the service.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Label for the sound type in toasts; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException, and only those three are passed in this class.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String title;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                title = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                title = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                title = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return title;
    }

    /**
     * statusText is stored even when the view is absent, so the text is saved in the bundle and
     * restored in onCreate.
     */
    protected void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays; the template
     * playlist with path, modes and class name is handed over through the manager's static setter
     * before the intent is sent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null,
            getApplicationContext(), Audio264128_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistPath = PLAYLIST_PATH;
        builder.expansionMode = Playlist.PlaylistExpansionMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio264128_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio264128_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio264128_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio264128_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio264128_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, MANIFEST_FILENAME);
        // The manager saves the expanded list itself; the EXPANDED branch of the receiver calls no
        // savePlaylist of its own.
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // The animation stops on an EXPANDED broadcast, on an ERROR broadcast carrying
        // ERROR_EXPANDING, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist.
     */
    private void updatePlaylistView() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The scroll position comes from the activity's own preferences, written by
            // saveListPosition; 0 when nothing was stored.
            SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
            if (data != null) {
                /* Restore list position. */
                int listIndex = data.getInt(PREF_LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay starts track 0 when the service is stopped, or paused on a different list;
            // a service that is playing, or paused on this list, is left alone. The flag is
            // cleared either way.
            if (pendingAutoplay && playlist != null && audioService != null) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }
                pendingAutoplay = false;
            }
        }
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. Enum.valueOf either
     * returns a constant or throws IllegalArgumentException for an unknown name, so the fallback
     * chain below runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffle counterpart of loadRepeatMode: the stored PLAYLIST_MODE value, SEQUENTIAL by
     * default, with the same fallback order of displayed list, service and constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the currently displayed RecyclerView position so that we can
     * restore it later if necessary.
     */
    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, with the playback
        // state name and current index of the displayed list; called from onPause and before a
        // refresh so the list can return to the same place.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
            if (data != null) {
                SharedPreferences.Editor editor = data.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(PLAYER_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means the service holds a list matching the displayed one, not that audio is playing; it
     * gates seeking, previous and next, and every broadcast in AudioServiceReceiver.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android 6.0; below that this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Does nothing until the time view has been looked up; otherwise removes the pending tick,
     * clears running and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, the request is kept in startProgressWhenReady and
     * onCreateOptionsMenu calls this method again once refreshMenuItem is set.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when no menu item exists, so a menu created later does not
     * start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Lazy lookup, then zero position and 0:00 text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes seek bar range, position, times, title and buttons from the service. The bar is
     * disabled whenever the service is absent or holds another list, so dragging it cannot seek a
     * track from that list.
     */
    public void updateProgressBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Before the service is prepared, duration and position are not read and the bar
                // sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    /* Update the status text if needed. */
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 is shown as 0:00 rather than formatted.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        /* Update again in a second. */
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call; only user drags act, seeking the service
                // when this list is on it and updating the time text in any case.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(
                            SeekBar bar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatTime(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar) {
                        }
                    }
                );

                // Passes the service's playing flag; updatePlayPauseButtons rechecks the playlist
                // match itself.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list to save travels through the manager's static setter, as in expandPlaylist; the
     * resulting SAVED broadcast needs no handling in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this,
            Audio264128_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, MANIFEST_FILENAME);
        Audio264128_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps repeated calls from posting the first tick twice.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Icons follow the stored preferences, so they are right even before a playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The track position becomes each item's id, which onContextItemSelected reads back with
     * getItemId; invalid positions get no items at all.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUPID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_CONTEXT_MENU_GROUPID, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_CONTEXT_MENU_GROUPID, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_CONTEXT_MENU_GROUPID, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUPID, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264128_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings page: if access was granted and a request is still
     * pending, it continues to the storage permission step; if not, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_PERM_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Button dispatch. Play, pause and stop go to the service whenever it is known; previous and
     * next go to the service only while it holds this list, and otherwise just move the
     * highlighted row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole list to the service and asks for the current index, or
                    // 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    /* Playlist is not playing on the service; just move the highlighted track. */
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    /* Playlist is not playing on the service; just move the highlighted track. */
                    playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference rather than the list, so it flips
                // whatever was last saved.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group selects the action and the item id is the track position. Items with id -1 and
     * unknown groups go to the superclass; each handled group reports true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result;
        int id = menuItem.getItemId();
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                case RINGTONE_CONTEXT_MENU_GROUPID: {
                    if (ringtoneMenuEnabled) {
                        // Write-settings access comes first; only with it does the storage
                        // permission step run. Notification and alarm sounds follow the same
                        // pattern.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQ_PERM_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQ_PERM_SET_RINGTONE, id);
                        }
                    }
                    break;
                }
                case NOTIFICATION_CONTEXT_MENU_GROUPID: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQ_PERM_SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQ_PERM_SET_NOTIFICATION, id);
                        }
                    }
                    break;
                }
                case ALARM_CONTEXT_MENU_GROUPID: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQ_PERM_SET_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQ_PERM_SET_ALARM, id);
                        }
                    }
                    break;
                }
                case SHARE_CONTEXT_MENU_GROUPID: {
                    if (contextShareEnabled) {
                        final Intent intent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String sharedText = describeTrack(item);
                                // describeTrack wraps its text in listening_to, so the
                                // activity-title fallback covers only an empty formatted result.
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case TRACK_INFO_GROUPID: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // The progress dialog's prepare step starts the loader for
                            // pendingTrackItem, so the field must be set before showDialog.
                            pendingTrackItem = item;
                            showDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                    break;
                }
                case DOWNLOADING_CONTEXT_MENU_GROUPID: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        // Only cacheable, non-live items are downloaded; with the cache service
                        // bound the call is direct, otherwise a start intent carries the URI with
                        // AUTOPLAY true.
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(CACHE_EXTRA_FROM_URI, item.uri);
                                intent.putExtra(CACHE_EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case PRIORITY_DOWNLOADING_CONTEXT_MENU_GROUPID: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        // Same as the plain download except that AUTOPLAY is false and the direct
                        // call's last argument is false.
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, false);
                            } else {
                                Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(CACHE_EXTRA_FROM_URI, item.uri);
                                intent.putExtra(CACHE_EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CANCEL_DOWNLOADING_CONTEXT_MENU_GROUPID: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            AudioCacheService service = cacheService;
                            String uri = item.uri;
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = service.cache.getStatus(uri);
                                // A cancel is sent only while the cache reports DOWNLOADING, and
                                // it goes through the cache service's own context to
                                // FileDownloader.
                                if (state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL,
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra(CACHE_EXTRA_FROM_URI, uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case PLAY_CONTEXT_MENU_GROUPID: {
                    playTrack(id);
                    break;
                }
                case RESUME_CONTEXT_MENU_GROUPID: {
                    playTrack(id);
                    break;
                }
                case PAUSE_CONTEXT_MENU_GROUPID: {
                    // Pause and stop act only when the chosen row is the current track of this
                    // list on the service, so the menu on another row cannot stop playback.
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }
                    break;
                }
                case STOP_CONTEXT_MENU_GROUPID: {
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }
                    break;
                }
                case QUEUE_CONTEXT_MENU_GROUPID: {
                    if (audioService != null && playlist != null) {
                        boolean cacheStatusChanged;
                        // For the current track the service also seeks to 0; in each handled case
                        // the cached progress for the URI is reset to 0 when the cache service is
                        // bound, and the list is redrawn.
                        if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setCacheEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            cacheStatusChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            cacheStatusChanged = true;
                        } else {
                            cacheStatusChanged = false;
                        }
                        if (cacheStatusChanged) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DELETE_CACHE_CONTEXT_MENU_GROUPID: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // Deletion goes to the bound service directly, or through a DELETE
                            // start intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCache(item.uri);
                            } else {
                                Intent intent = new Intent(CACHE_ACTION_DELETE, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(CACHE_EXTRA_FROM_URI, item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Builds the controls and list, restores dialog and flag state, then either starts a manifest
     * load, builds the list from resources, or waits for a load or expansion already running in
     * the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio264128_activity_title);

        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout root already has instead of giving it
            // the stub's.
            controls.setInflatedId(ViewStub.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        /* Find this activity's position in the activity class list. */
        if (activityIndex == -1) {
            // Entries are class names relative to the package. Example: package p and entry
            // "Audio264128" give "p.Audio264128", which matches getClass().getName().
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(packagePrefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean gettingTrackInfo;

        // Restores track info state and flags; gettingTrackInfo records that a lookup or the info
        // dialog was active, which changes the manifest age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastFailedBad7Html = savedInstanceState.getString(LAST_BAD7HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restored status text is shown at once instead of waiting for the service to report.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            gettingTrackInfo = false;
        }

        // Autoplay is off at each creation; nothing later in onCreate sets it.
        pendingAutoplay = false;

        // With the manager idle, an expandable playlist starts a manifest load, passing 0 instead
        // of the 24-hour limit while track info is being restored; otherwise the list is built
        // synchronously from the four resource arrays.
        if (!Audio264128_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                /* Initialize the adapter with the embedded list if the playlist isn't expandable. */
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistPath = PLAYLIST_PATH;
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio264128_track_files),
                    resources.getStringArray(R.array.Audio264128_track_titles),
                    resources.getStringArray(R.array.Audio264128_track_descriptions),
                    resources.getStringArray(R.array.Audio264128_track_types));
                builder.expansionMode = Playlist.PlaylistExpansionMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // The manager is already busy: on a fresh start the flags are computed here, after a
            // restore they came from the bundle, and a running expansion restarts the refresh
            // animation while its result is awaited by PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio264128_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        /* Let the volume keys control the music stream. */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Shows the banner inside contentAdLayout.
        AdBanner.show(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects theme colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Dialog factory for the two track info ids; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
                builder.a.f = builder.a.a.getText(R.string.track_info_dialog_title);
                // The button listener and the cancel listener attached here both clear
                // showingTrackInfo, so a dismissed dialog is not reopened when the activity is
                // recreated.
                dialog = builder.a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .a();
                break;
            }
            case TRACK_INFO_PROGRESS_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts the loader and drops the pending item;
                // with no loader yet, the cancel leaves both fields as they are.
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_ID);
                            }
                        }
                    }
                );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is shown as an always-visible icon or removed; refresh is kept only when
     * needRefreshAction is set, and a refresh requested earlier starts its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                /* The refresh was requested before the menu item existed. */
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running loader and drops references; the service itself is unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Items that return false are also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This item answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // The position is saved first so updatePlaylistView can scroll back once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                result = true;
                break;
            }
            // Repeat items need a playlist; without one they return false.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text unless it is the no_track
                // placeholder, adding the URI for remote items; otherwise the displayed list's
                // current track is described; otherwise the activity title fills listening_to.
                String sharedText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = describeTrack(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                result = true;
                break;
            }
            // Shuffle items apply the mode but return false, so the superclass sees them as well.
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stores the list position on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each row and hides the heading, divider and text of any empty
     * field; for the progress dialog, starts the loader that fits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title string instead of a blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album and year rows share one pattern: visible with text when the field
                // is non-empty, otherwise all three views GONE; setTrackInfo leaves these three
                // empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // The stream section appears only when stream metadata was fetched, since
                // setTrackInfo leaves it empty otherwise.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be limited by the previous content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_ID) {
            // Live streams use a network lookup unless the URI equals the last failed source, in
            // which case the dialog opens at once with empty metadata.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewHtmlSource(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
                        @Override
                        public void onTrackInfoLoaded(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Asset tracks are opened from the assets folder. Example: resourceFolder
                    // "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder opens
                    // "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String resourceFolder = playlist.resourceFolder;
                            String path = resourceFolder != null && !"".equals(resourceFolder)
                                ? resourceFolder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exception) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's own title and description.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks go to the local loader with their URI.
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                // Without a pending item the progress dialog is removed; the removal is posted so
                // it runs after this prepare call returns.
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(TRACK_INFO_PROGRESS_ID);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unrecognised repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem submenuItem = subMenu.findItem(
                    loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? PLAY_ORDER_SEQUENTIAL : PLAY_ORDER_SHUFFLE);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = REPEAT_OFF;
                        break;
                    case ONE_TRACK:
                        id = REPEAT_ONE_TRACK;
                        break;
                    case ALL_TRACKS:
                        id = REPEAT_ALL;
                        break;
                    default:
                        id = REPEAT_OFF;
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a runtime storage request using the track index kept in pendingTrackIndex; an
     * empty grantResults array, which Android delivers when the request is interrupted, counts as
     * denied. Pending values are cleared after every result, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERM_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_PERM_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_PERM_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists refresh on restart: an EXPANDED status starts a new expansion, SAVED
     * reloads the manifest with the 24-hour limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.resume();
            PlaylistStatus status = Audio264128_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets retainingInstance before a configuration-change recreation; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info state so a recreated activity can reopen the dialog or restart the lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only when a lookup is pending; on restore getParcelable then returns null and
        // gettingTrackInfo is false unless the info dialog was showing.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD7HTML_KEY, lastFailedBad7Html);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        /* Store the current scroll position of the track info page. */
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is stored only while the dialog shows; otherwise the key is absent
            // and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_ACTION_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the AudioService with a START intent and registers the three receivers, each only if
     * not already present; onStop reverses all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The podcast mode is reread from PodcastPreferences on each start.
        podcastMode = PodcastPreferences.getPodcastMode(this);

        /* Bind to AudioService. */
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent(AUDIO_SERVICE_ACTION_START,
                null, this, AudioService.class);
            intent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_ACTION_STATE_CHANGED);
            filter.addAction(AUDIO_BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AUDIO_BROADCAST_ACTION_POSITION_CHANGED);
            filter.addAction(AUDIO_BROADCAST_ACTION_TRACK_CHANGED);
            filter.addAction(AUDIO_BROADCAST_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_ACTION_RINGTONE_SET);
            filter.addAction(RINGTONE_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_SAVED);
            filter.addAction(PLAYLIST_BROADCAST_EXPANDED);
            filter.addAction(PLAYLIST_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
        // bindService connects asynchronously, so on a first start audioService is still null here
        // and the bar stays disabled until onServiceConnected refreshes it.
        updateProgressBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels cache
     * sync, unbinds the service, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
            && !Audio264128_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting is reset together with the unbind, allowing onStart to bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on their next use after the activity restarts.
        trackTitleView = null;
        seekBar = null;

        // Also clears a deferred refresh so the next menu creation does not start the animation on
        // its own.
        stopRefreshAnimation();
    }

    /**
     * A vibrant color of -1 leaves the controls background unchanged; the swatch color goes to
     * applyToolbarColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int swatchColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The audio_main layout supplies the ids looked up in this class, including the music_controls
     * stub, the recycler and the ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both install the manager's current
     * playlist; LOADED also saves it, refreshes the seek bar and may start blinking, while
     * EXPANDED stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_BROADCAST_LOADED.equals(action)) {
                // Decided against the previous displayed list before it is replaced: the service
                // gets the new list only if it has none or its list matches what was shown, so a
                // list playing from elsewhere is not overwritten.
                boolean applyToService = true;
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    applyToService = false;
                }
                // Stored modes override whatever the loaded manifest contained, so the user's last
                // choice wins.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio264128_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();

                    /* Save the playlist so that the current settings are stored. */
                    savePlaylist();

                    // applyLoadedPlaylist may already have set this list; it is set again with
                    // startPosition reset when the earlier check allowed it.
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateProgressBar();

                    // A service paused on this list makes the elapsed time blink right after
                    // loading.
                    if (audioService != null
                        && isPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (PLAYLIST_BROADCAST_NOT_LOADED.equals(action)) {
                // No stored manifest was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_BROADCAST_EXPANDED.equals(action)) {
                boolean applyToService = true;
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio264128_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (PLAYLIST_BROADCAST_SAVED.equals(action)) {

            } else if (PLAYLIST_BROADCAST_ERROR.equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, stopping the refresh animation.
                String status = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (status != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this list;
     * broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if (AUDIO_BROADCAST_ACTION_STATE_CHANGED.equals(action)) {
                    String state = intent.getStringExtra(AUDIO_BROADCAST_EXTRA_STATE);

                    // The STATE extra holds a PlaybackState constant name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and pause button and zeroes the position;
                        // Stopped resets the bar and clears the title unless it already shows
                        // no_track; Playing restarts the per-second updates; Paused starts
                        // blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateProgressBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the list so row markers follow the service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (AUDIO_BROADCAST_ACTION_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra(AUDIO_BROADCAST_EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                } else if (AUDIO_BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlayingText = intent.getStringExtra(AUDIO_BROADCAST_EXTRA_NOW_PLAYING_TEXT);
                    // Empty text becomes the no_track string; non-empty text is blanked when the
                    // service is stopped and the title currently shows other text, so a stopped
                    // player does not keep showing a track name.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (AUDIO_BROADCAST_ACTION_TRACK_CHANGED.equals(action)) {

                } else if (AUDIO_BROADCAST_ACTION_ERROR.equals(action)) {
                    // The error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra(AUDIO_BROADCAST_EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with storage and playback off the main thread,
     * returning whether anything changed so onPostExecute can redraw the list; the activity field
     * must be set before execute.
     */
    final class SyncCacheStatusTask extends AsyncTask {
        Audio264128 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            // With no playlist or no cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as available, since cached files only need to be
                // read.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean canDownload = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist
                        .matches(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    // Entries are compared with the service's current item only when this list is
                    // on the service; otherwise they are compared with an empty item.
                    if (isPlaylistPlaying) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int numTracks = activity.playlist.size();
                    // The loop stops early once the task is cancelled, returning what changed so
                    // far.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying;
                            // Items match when AudioItem.getFileName returns names for both URIs
                            // that are equal ignoring case, so names differing only in letter case
                            // still match.
                            if (playingItem != null && item.uri != null && playingItem.uri != null) {
                                isPlaying = AudioItem.getFileName(item.uri)
                                    .equalsIgnoreCase(AudioItem.getFileName(playingItem.uri));
                            } else {
                                isPlaying = false;
                            }
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                /* Drop the downloaded flag when the cached file is gone. */
                                if (cacheItem.downloaded && !(storageAvailable && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading when the network policy allows
                                // and the track is cacheable and not live; PLAYING or STREAMING
                                // records of tracks not currently playing from this list become
                                // STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isPlaying)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // record as it is.
                            if (isPlaylistPlaying && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                && activity.cacheService.getItem(uri).downloaded
                                && !(storageAvailable && activity.hasCachedFile(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
