/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a fuller playlist from the loaded one plus string-array resources, SAVE writes the
 * current playlist to a private file, and CANCEL interrupts whatever is running. Each step records
 * a status in a volatile field and in shared preferences, so static helpers can query it from any
 * context. The latest loaded or expanded playlist is held in a static field. Results go out as
 * broadcasts carrying the file name, status or playlist id. CANCEL is acted on in onStartCommand,
 * on the main thread, because onHandleIntent handles queued intents one at a time.
 */
package com.taldenix.jazzybsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio264128_PlaylistManager extends IntentService {


	/**
	 * Static, so it outlives each service instance within the process and is the only hand-off of
	 * results to other code.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a private file; returns null if it is missing, stale or unreadable.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist newPlaylist = null;

		// Stored in the shared field rather than a local so onStartCommand and onDestroy can mark
		// an in-progress load as cancelled.
		playlistFile = new Playlist.PlaylistFile();

		if (null != playlistFile) {
			try {
				// Taken before load so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);

				if ( !playlistFile.hasErrors()
				  && (playlistFile.state != Playlist.PlaylistFile.FileState.ERROR)
					) {
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds the limit and the file is STALE; a timestamp in the future gives a
					// negative age, also STALE; maxAgeMillis of zero or less skips the age check.
					long age = now - playlistFile.timestamp;

					if ((maxAgeMillis > 0)
					 && (age < 0 || age > maxAgeMillis)
						) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistFile.hasErrors()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Reads the last status persisted in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returned unchanged when nothing has been stored yet; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preference file name and key must match those in setStatus, or the two would read
		// and write different stores.
		SharedPreferences prefs = context.getSharedPreferences(
			"com.taldenix.jazzybsongs.Audio264128.PlaylistManager",
			Context.MODE_PRIVATE
		);

		if ((null != prefs) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Writes the playlist to a private file and broadcasts PLAYLIST_SAVED on success; a null
	 * playlist, a null or empty name, or any IOException ends instead with ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist loadedPlaylist, String fileName) {
		boolean isSaved = false;

		if ((null != loadedPlaylist)
		 && (null != fileName) && ! "".equals(fileName)
		   ) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(loadedPlaylist);

			if (null != playlistFile) {
				try {
					playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;

					DataOutputStream fileDataStream = null;

					try {
						// MODE_PRIVATE replaces any earlier file of the same name instead of
						// appending to it.
						fileDataStream = new DataOutputStream(
							new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE))
						);

						playlistFile.write(fileDataStream);
						playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;

					} catch (IOException ex) {
						playlistFile.state = Playlist.PlaylistFile.FileState.ERROR;
						// Rethrown so the outer catch skips the success status and broadcast,
						// leaving isSaved false.
						throw ex;

					} finally {
						// Close runs even if flush throws; an exception from either still reaches
						// the outer catch and turns the save into a failure.
						if (null != fileDataStream) {
							try {
								fileDataStream.flush();
							} finally {
								fileDataStream.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.taldenix.jazzybsongs.Audio264128.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.FILENAME", fileName);

					sendBroadcast(broadcastIntent);
					isSaved = true;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The single failure exit for every path that did not reach isSaved = true.
		if (!isSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile   Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL; once true it stays true for the rest of this service instance.
	 */
	private volatile          boolean cancelled;

	/**
	 * Stores the status and persists it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
			"com.taldenix.jazzybsongs.Audio264128.PlaylistManager",
			Context.MODE_PRIVATE
		);

		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (null != prefsEditor) {
				prefsEditor.putString(
					"STATUS",
					status.name()
				);

				// commit() writes synchronously, so readStatus called right after returning sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.taldenix.jazzybsongs.Audio264128.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers set the specific error status before
		// calling this.
		broadcastIntent.putExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.STATUS", status.name());

		if (null != fileName) {
			broadcastIntent.putExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.FILENAME", fileName);
		}

		if (null != id) {
			broadcastIntent.putExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.PLAYLIST_ID", id);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance and return the last status written by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ( (status == PlaylistStatus.LOADING)
		 || (status == PlaylistStatus.EXPANDING)
	       );
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ( (status == PlaylistStatus.SAVING)
		 || (status == PlaylistStatus.EXPANDING)
			);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Mark an unfinished load or save as cancelled
		//
		if ( (PlaylistStatus.SAVING != status)
		 && (null != playlistFile)
		 && ( (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING)
		 || (playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)
		   )
		   ) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		// Stop a running expansion
		//
		if ( (null != expander)
		 && ( (expander.source == Playlist.PlaylistBuilder.BuilderSource.RESOURCE)
		 || (expander.source == Playlist.PlaylistBuilder.BuilderSource.FILE)
		   )
		   ) {
			// Only builders whose source is RESOURCE or FILE are cancelled here.
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();

			/*******************************************************************************************************
			 * LOAD PLAYLIST
			 ******************************************************************************************************/
			if ("com.taldenix.jazzybsongs.Audio264128.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.FILENAME");
				// Defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(
					"com.taldenix.jazzybsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24 * 60 * 60 * 1000L
				);
				Playlist loadedPlaylist;

				if ( (null != fileName) && ! "".equals(fileName)) {
					loadedPlaylist = loadPlaylist(
						fileName,
						maxAgeMillis
					);

					// Checked before the result, so a load whose file reports errors, or a
					// cancelled builder left over from an earlier EXPAND, counts as a cancelled
					// load even when a playlist came back.
					if ( cancelled
					 || ( (null != playlistFile) && playlistFile.hasErrors() )
					 || ( (null != expander) && expander.isCancelled() )
					   ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);

					} else if (null != loadedPlaylist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.taldenix.jazzybsongs.Audio264128.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist changes only on a successful load; status stays
						// FRESH from loadPlaylist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.FILENAME", fileName);

						sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.taldenix.jazzybsongs.Audio264128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.FILENAME", fileName);

						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			/*******************************************************************************************************
			 * EXPAND PLAYLIST
			 ******************************************************************************************************/
			}  else if ("com.taldenix.jazzybsongs.Audio264128.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist kept from an earlier LOAD or EXPAND; no file is
				// read here.
				Playlist loadedPlaylist = currentPlaylist;

				if (null != loadedPlaylist) {
					Playlist expandedPlaylist = null;
					String id = loadedPlaylist.id;
					// Callers must supply all four array resource ids; the default 0 is not a
					// valid resource id, so getStringArray would throw
					// Resources.NotFoundException.
					int sourceFilesId = intent.getIntExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int sourceTitlesId = intent.getIntExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int sourceDescriptionsId = intent.getIntExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int sourceTrackTypesId = intent.getIntExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.FILENAME");
					// An empty name disables saving; a null name passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterLoad = (!"".equals(fileName) && intent.getBooleanExtra(
						"com.taldenix.jazzybsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
					);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);

					} else {
						Resources appResources =  getResources();

						if (null != appResources) {
							// Kept in the field so a CANCEL or onDestroy can call cancel() while
							// build() runs.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);

							if (null != expander) {
								String[] sourceFilesArray = appResources.getStringArray(sourceFilesId);
								String[] sourceTitlesArray = appResources.getStringArray(sourceTitlesId);
								String[] sourceDescriptionArray = appResources.getStringArray(sourceDescriptionsId);
								String[] sourceTrackTypeArray = appResources.getStringArray(sourceTrackTypesId);

								// The builder combines the index lists of the loaded playlist with
								// the resource arrays to produce the expanded entries.
								expander.descriptionIds = loadedPlaylist.descriptionIds;
								expander.titleIds = loadedPlaylist.titleIds;
								expander.fileIds = loadedPlaylist.fileIds;
								expander.typeIds = loadedPlaylist.typeIds;

								expandedPlaylist = expander
									.setArrays(
										sourceFilesArray,
										sourceTitlesArray,
										sourceDescriptionArray,
										sourceTrackTypeArray
									)
									.build();
							}
						}
					}

					// Checked first so a cancelled build reports CANCELLED_EXPANDING even if
					// build() still returned a playlist.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);

					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.taldenix.jazzybsongs.Audio264128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

						sendBroadcast(broadcastIntent);

						// Saving runs after the EXPANDED broadcast, so the status then moves to
						// SAVING and to SAVED or ERROR_SAVING.
						if (saveAfterLoad) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// No playlist has been loaded, so there is neither a file name nor an id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			/*******************************************************************************************************
			 * SAVE PLAYLIST
			 ******************************************************************************************************/

			}  else if ("com.taldenix.jazzybsongs.Audio264128.PlaylistManager.action.SAVE".equals(action)) {
				// Set before the current playlist is checked, so a null playlist still passes
				// through SAVING on its way to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra("com.taldenix.jazzybsongs.PlaylistManager.extra.FILENAME"));

			/*******************************************************************************************************
			 * CANCEL (handled in onStartCommand)
			 ******************************************************************************************************/
			} else if ("com.taldenix.jazzybsongs.Audio264128.PlaylistManager.action.CANCEL".equals(action)) {

			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued, which lets CANCEL
	 * reach a task already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();

			if ("com.taldenix.jazzybsongs.Audio264128.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (null != playlistFile) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (null != expander) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// Every intent, CANCEL included, is still queued by the superclass; the queued CANCEL does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The name given to the superclass is used for its worker thread.
	 */
	public Audio264128_PlaylistManager() {
		super("Audio264128_PlaylistManager");
	}
}
