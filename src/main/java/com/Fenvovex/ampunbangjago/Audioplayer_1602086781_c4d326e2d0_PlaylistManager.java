/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, and reports each
 * outcome to the app through local broadcasts. onHandleIntent dispatches on the intent action.
 * LOAD reads a file through a PlaylistLoader, EXPAND builds a new playlist from currentPlaylist
 * plus four string-array resources through a PlaylistExpander and may then save it, and SAVE
 * writes currentPlaylist. Every step records a PlaylistStatus both in a field and in private
 * shared preferences, which readStatus and the isX helpers read back. A CANCEL action is handled
 * in onStartCommand before queuing: it flags cancellation, cancels the active loader and expander
 * and stops the service.
 */
package com.Fenvovex.ampunbangjago;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602086781_c4d326e2d0_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent. Like the broadcast actions below, they all begin with the
     * string getActionPrefix returns.
     */
    private static final String LOAD = "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager.action.LOAD";

    private static final String EXPAND = "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager.action.EXPAND";

    private static final String SAVE = "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager.action.SAVE";

    private static final String CANCEL = "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager.action.CANCEL";

    /**
     * Name of the private shared-preferences file that holds the status under key STATUS.
     */
    private static final String STATUS_FILE = "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Broadcast actions, sent through LocalBroadcastManager, so only receivers registered inside
     * this app's process get them.
     */
    public static final String PLAYLIST_LOADED = "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED = "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_EXPANDED = "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED = "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * An ERROR broadcast carries EXTRA_STATUS, the name of the status that tells which step failed
     * or was cancelled, and also the file name or playlist id when known.
     */
    public static final String ERROR = "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.Fenvovex.ampunbangjago.PlaylistManager.extra.FILENAME";

    /**
     * createLoadIntent puts 0 here, which turns off the age check in loadPlaylist. If the extra is
     * absent, onHandleIntent falls back to 86400000 ms, one day.
     */
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.Fenvovex.ampunbangjago.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.Fenvovex.ampunbangjago.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.Fenvovex.ampunbangjago.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.Fenvovex.ampunbangjago.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Fenvovex.ampunbangjago.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Fenvovex.ampunbangjago.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Fenvovex.ampunbangjago.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.Fenvovex.ampunbangjago.PlaylistManager.extra.STATUS";

    /**
     * Static, so it is shared by every instance and by callers through getCurrentPlaylist and
     * setCurrentPlaylist. The broadcast helpers write it on a successful load or expand, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate. Every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1602086781_c4d326e2d0_PlaylistManager() {super("Audioplayer_1602086781_c4d326e2d0_PlaylistManager");}

    /**
     * A max age of 0 accepts a saved playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(LOAD, null, context, Audioplayer_1602086781_c4d326e2d0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /**
     * Expands the current playlist with the tracks of four string-array resources, then saves it
     * under fileName when saveAfterExpanding is set.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId, String fileName, boolean saveAfterExpanding) {
        // onHandleIntent reads each resource id back with a default of 0.
        Intent intent = new Intent(EXPAND, null, context, Audioplayer_1602086781_c4d326e2d0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * The worker thread writes these fields, and onStartCommand and onDestroy read them on the
     * main thread. Volatile makes each write visible across those threads.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a CANCEL in onStartCommand. It is checked after loading and before an expansion
     * is built.
     */
    private volatile boolean cancelled;

    /**
     * Needs a non-null playlist and a non-empty file name, otherwise it goes straight to
     * ERROR_SAVING with an error broadcast. On success it returns early with SAVED and
     * PLAYLIST_SAVED. An IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a CANCEL can mark this loader cancelled. onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeTo(Audioplayer_1602086781_c4d326e2d0_PlaylistManager.this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Latest status of this instance. It supplies EXTRA_STATUS in the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Updates the field and the preference together, so other components can see progress through
     * readStatus without binding to the service.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatusPref(STATUS, this.status);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist find the loaded playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, which is acceptable because this runs on the worker thread.
     */
    private void writeStatusPref(String keyPrefix, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_FILE, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                statusPrefsEditor.putString(keyPrefix, status.name());
                statusPrefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_FILE, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(STATUS)) {
            String statusStr = statusPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * status holds the value set just before the call, so receivers learn which failure occurred.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, which stays stored after the service stops, so they
     * report the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless a save is in progress, a loader that is still loading or saving is marked cancelled,
     * so a file write under way is left to finish. An expander still preparing or expanding is
     * always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // Mark as being cancelled.
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPreparing() || expander.isExpanding())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time. A CANCEL also
     * reaches here, but it matches an empty branch and does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // Loading. Notify other components that we are trying to load a playlist.
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);
                    // Cancellation takes precedence, even when a playlist was read. The outcome is
                    // CANCELLED_LOADING, although loadPlaylist may already have set FRESH and
                    // notified AudioService.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            // The playlist could not be loaded, let interested parties know
                            Intent broadcastIntent = new Intent();
                            // Reached when loadPlaylist returned null. The status extra tells why,
                            // for example STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty file name fails at once, without touching a loader.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Works on a snapshot, so a concurrent setCurrentPlaylist cannot switch the target
                // midway.
                Playlist targetPlaylist = currentPlaylist;
                String playlistId = null;
                if (targetPlaylist != null) {
                    playlistId = targetPlaylist.id;
                    // A missing extra yields id 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name passes this check, because "".equals(null) is false, and
                    // savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveToStorage = false;
                    if (! "".equals(fileName)) {
                        saveToStorage = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any work, so a CANCEL that arrived earlier skips building
                    // entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylist.id);
                        return;
                    } else if (targetPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that a CANCEL or onDestroy can stop it while it
                            // builds. It copies the target's id, name and metadata.
                            expander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.name);
                            if (expander != null) {
                                String[] filesStr = resources.getStringArray(filesResId);
                                String[] titlesStr = resources.getStringArray(titlesResId);
                                String[] descriptionsStr = resources.getStringArray(descriptionsResId);
                                String[] trackTypesStr = resources.getStringArray(trackTypesResId);
                                expander.author = targetPlaylist.author;
                                expander.artwork = targetPlaylist.artwork;
                                expander.description = targetPlaylist.description;
                                expander.category = targetPlaylist.category;
                                playlist = expander.addTracks(filesStr, titlesStr, descriptionsStr, trackTypesStr).build();
                            }
                        }
                    }

                    // Cancellation wins over any result built. Otherwise a built playlist means
                    // success, and a null one means an error.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else  if (playlist != null) {
                        // Order: status EXPANDED, then AudioService is told, then the broadcast
                        // replaces currentPlaylist, then an optional save, which moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveToStorage) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand without a current playlist.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
                // when they are not.
                updateStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (CANCEL.equals(action)) {
            }
        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once even
     * while the worker is busy. The intent is still passed on to super afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null?intent.getAction():null;
        if (CANCEL.equals(action)) {
            cancelled = true;

            if (loader != null) {
                // Mark as being cancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only if the read succeeded, was not cancelled and is fresh enough. For
     * example, with a max age of 86400000, a file saved 2 h ago gives 7200000 and is FRESH, while
     * one saved 25 h ago gives 90000000 and is STALE. A savedAt in the future gives a negative
     * age, which is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent reading does not count toward the age.
                long loadStartTime = System.currentTimeMillis();
                loader.readFrom(Audioplayer_1602086781_c4d326e2d0_PlaylistManager.this, fileName);
                if (! loader.isCancelled() && !loader.hasFailed()) {
                    final long timeSinceLoadingMilliSecs = loadStartTime - loader.savedAt;
                    // A saved playlist older than the allowed age (or dated in the future) is not used
                    if (maxAgeInMilliSecs > 0 && (timeSinceLoadingMilliSecs < 0 || timeSinceLoadingMilliSecs > maxAgeInMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the PLAYLIST_LOADED
                        // broadcast, and even if onHandleIntent later reports CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

}
