/*
 * Keeps the in-memory audio cache map, answers queries about each cached file, and runs downloads,
 * deletions, saves and loads by starting helper services and listening for their result
 * broadcasts. Clients either bind and call the CacheInfoHolder methods directly, or send start
 * commands whose actions map to save, load, download and delete. A relay listener on the map turns
 * every status change into a STATUS_CHANGE broadcast and also passes it to one optional in-process
 * listener. Saves and loads are matched to their results by file name, and a pending name lets a
 * load wait until the current cache has been saved. A finished load replaces the whole map, and
 * onDestroy saves the map back to the last loaded file.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.welvetor.cantocodornadenordesteoffline.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that holds the audio cache map, loads and saves it, and handles downloads and deletions
 * of cached audio files.
 */

public class AudioCacheService extends Service implements CacheInfoHolder {
    private final Handler mainHandler = new Handler();
    /**
     * Every CacheInfoHolder method delegates to this map. It is replaced wholesale when a load
     * finishes and set to null in onDestroy, which is why each delegating method checks it for
     * null.
     */
    private CacheInfoHolder cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose contents are in cache. It stays empty until the first load succeeds.
     * requestLoad uses it to decide whether to save first, and onDestroy uses it as the save
     * target.
     */
    private String loadedFileName = "";
    private boolean saving;
    /**
     * Matches incoming saver broadcasts to the save in flight. While it holds a name, startSaving
     * ignores another request for that same name.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Matches loader broadcasts to the load in flight. loadCache ignores a repeat request for the
     * name held here.
     */
    private String loadingFileName;
    /**
     * File to load once the current save finishes, whether it succeeds, is cancelled or fails.
     * Empty means nothing is waiting.
     */
    private String pendingFileName = "";
    /**
     * Single optional observer. The relay calls it after sending the STATUS_CHANGE broadcast.
     */
    private CacheInfoHolder.Listener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned on every bind, so bound clients call the
        // service's methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Only a null map or the shared AudioCacheMap.EMPTY instance is swapped for a fresh map;
        // any other existing map is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // The relay sends each status change out as a broadcast and then forwards it to the
        // optional listener. The same relay is installed again when a loaded map replaces this
        // one, because the new map starts with no listener.
        cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(String fileName, Status newStatus) {
                broadcastStatusChange(fileName, newStatus);
                if (listener != null) {
                    listener.onStatusChanged(fileName, newStatus);
                }
            }
        });
        // Each receiver is created and registered only when its field is null, which avoids
        // registering twice. onDestroy unregisters them, so they live exactly as long as the
        // service.
        if (downloaderReceiver == null) {
            // These action strings must match, character for character, the ones the downloader
            // broadcasts, or its results never reach FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welvetor.cantocodornadenordesteoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // The save-tracking state is reset whenever the receiver is registered, so a new
                // receiver never waits for a result from an earlier request.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welvetor.cantocodornadenordesteoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On TIRAMISU and newer, receivers are registered as not exported, so broadcasts from other
     * apps cannot reach them. Older versions use the plain two-argument call.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // All receivers are unregistered before the final save, so this service never sees the
        // result of that save.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must run while cache is still set, because startSaving ignores the call when cache is
        // null. savingFileName was cleared just above, so its duplicate check cannot block this
        // save. If no load has completed, loadedFileName is empty and nothing is saved.
        startSaving(loadedFileName);
        if (cache != null) {
            // The listener is detached from the map so the map no longer calls back into this
            // destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START does nothing more. Starting the service keeps it running after bound clients
        // unbind.
        if (action.equals("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.welvetor.cantocodornadenordesteoffline_cache.dat";
            }
            startSaving(fileName);
        } else if (action.equals("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.welvetor.cantocodornadenordesteoffline_cache.dat";
            }
            // Calls loadCache rather than requestLoad, so the current map is not saved first and
            // is simply replaced when the load completes.
            loadCache(fileName);
        } else if (action.equals("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI");
            // overwrite and autoplay both default to false when their extras are absent.
            final boolean overwrite = intent.getBooleanExtra("com.welvetor.cantocodornadenordesteoffline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", false);
            downloadAudio(fromUri, overwrite, autoplay);
        } else if (action.equals("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI");
            deleteAudio(fromUri);
        }
        // With START_NOT_STICKY, the system does not recreate the service on its own after killing
        // the process.
        return START_NOT_STICKY;
    }

    @Override
    public final void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean hasItem(final String fileName) {
        // The query methods return neutral values when cache is null, before a map exists or after
        // onDestroy: false, NONE, an empty string or an empty item.
        return cache != null ? cache.hasItem(fileName) : false;
    }

    @Override
    public final boolean isCached(final String fileName) {
        return cache != null ? cache.isCached(fileName) : false;
    }

    @Override
    public final Status getState(final String fileName) {
        return cache != null ? cache.getState(fileName) : Status.NONE;
    }

    @Override
    public final String getFilePath(final String fileName) {
        return cache != null ? cache.getFilePath(fileName) : "";
    }

    @Override
    public final String getTempPath(final String fileName) {
        return cache != null ? cache.getTempPath(fileName) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(final String fileName) {
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final void setProgress(final String fileName, final int progress) {
        // Like the other setters, this does nothing when cache is null.
        if (cache != null) {
            cache.setProgress(fileName, progress);
        }
    }

    @Override
    public final void setProgressWithStatus(final String fileName, final int progress, Status newStatus) {
        if (cache != null) {
            cache.setProgressWithStatus(fileName, progress, newStatus);
        }
    }

    @Override
    public final void setStatus(final String fileName, final Status newStatus) {
        if (cache != null) {
            cache.setStatus(fileName, newStatus);
        }
    }

    @Override
    public final void setFilePath(final String fileName, final String filePath) {
        if (cache != null) {
            cache.setFilePath(fileName, filePath);
        }
    }

    @Override
    public final void setDownloaded(final String fileName, final boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fileName, downloaded);
        }
    }

    @Override
    public final String generatePath(final String fileName) {
        return cache != null ? cache.generatePath(fileName) : "";
    }

    private void startSaving(final String fileName) {
        // No-op for an empty name, a null cache, or a save already in flight under the same name.
        // A save to a different name still starts; savingFileName then points at the newer save,
        // so the saver receiver ignores results for the older one.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map travels in the intent as a parcelable extra. The cast requires cache
            // to be an AudioCacheMap.
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME", fileName);
            saving = true;
            // The name is recorded so AudioCacheSaverReceiver can match the SAVED, CANCELLED or
            // ERROR result that arrives later.
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Attempts to download an audio file. Unless overwrite is true, a file that is already cached
     * and still present on disk is not downloaded again; instead an ALREADY_IN_CACHE broadcast is
     * sent with the path of the local copy. Otherwise, if CacheSettings allows it, the file is
     * queued for download with FileDownloader.
     * The autoplay flag is passed along so that the file can be played once it is available.
     *
     * @return true if the file was already cached or its download was started
     */
    public final boolean downloadAudio(final String fromUri, final boolean overwrite, final boolean autoplay) {
        // Without a map or a non-empty URI nothing is attempted, and the item's status does not
        // change.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!overwrite && cache.isCached(fromUri)) {
            String filePath = cache.getFilePath(fromUri);
            File file = new File(filePath);
            // The cached flag alone is not enough; the file must also exist. If it was removed
            // from disk, control falls through and downloads it again when caching is enabled.
            if (file.exists()) {
                // Status is set to READY so listeners and STATUS_CHANGE receivers see that the
                // file is usable, as well as the ALREADY_IN_CACHE receivers.
                cache.setStatus(fromUri, Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TO_PATH", filePath);
                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        // When caching is disabled and no local copy was found, the method returns false and
        // leaves the item's status unchanged.
        if (CacheSettings.isEnabled()) {
            // QUEUED marks the request as accepted. DOWNLOADING is set only later, when the
            // downloader's broadcast arrives at FileDownloaderReceiver.
            cache.setStatus(fromUri, Status.QUEUED);
            // Creates the cache directory if it is missing. The mkdirs result is not checked.
            new File(cache.getCacheDirectory()).mkdirs();
            String path = cache.generatePath(fromUri);
            // The generated path is stored in the item first, and the intent reads it back with
            // getFilePath, so the item and the downloader use the same target.
            cache.setFilePath(fromUri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", fromUri);
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TO_PATH", cache.getFilePath(fromUri));
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", autoplay);
            // The downloader always receives OVERWRITE false. The method's overwrite argument only
            // decides whether the cached-copy shortcut above is skipped.
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.OVERWRITE", false);
            ArrayList<String> list = new ArrayList<>();
            list.add("text/html");
            intent.putStringArrayListExtra("com.welvetor.cantocodornadenordesteoffline.extra.UNACCEPTABLE_MIME_TYPES", list);
            startService(intent);
            return true;
        }

        return false;
    }

    /**
     * There are three cases. With nothing loaded, the file loads at once. Example of the second
     * case: "a.dat" is loaded and "b.dat" is requested, so pendingFileName becomes "b.dat" and
     * "a.dat" is saved; when the saver reports back, AudioCacheSaverReceiver calls
     * loadCache("b.dat"). Requesting "a.dat" again is the third case and only clears any pending
     * switch.
     */
    public final void requestLoad(final String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                // Save the current cache first; the pending file is loaded once saving ends.
                pendingFileName = fileName;
                startSaving(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * No-op for an empty name, a null cache, or a load of that same name already in flight.
     * Package-private so the receivers and onStartCommand can use it.
     */
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // Starting the pending file's load means it is no longer pending, so the saver
            // receiver will not start it a second time.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Only an item whose status is DOWNLOADING gets a cancel request; a QUEUED item is left alone.
     * The status changes to CANCELLED only when FileDownloaderReceiver gets the downloader's
     * CANCELLED broadcast.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final Status status = cache.getState(fromUri);
            if (status == Status.DOWNLOADING) {
                // The intent names FileDownloader explicitly and is built on the application
                // context, carrying the CANCEL action and the URI to stop.
                Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when nothing is cached or caching is disabled. true means the deletion was
     * handled or started, not that it succeeded; a real delete reports its outcome later through
     * the callback's broadcasts.
     */
    public final boolean deleteAudio(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isEnabled() || !cache.isCached(fromUri)) {
            return false;
        }

        final String toPath = cache.getFilePath(fromUri);
        // With no recorded path there is nothing to delete. The method returns true without
        // changing the item.
        if (toPath == null || toPath.length() <= 0) {
            return true;
        }

        File file = new File(toPath);
        if (file.exists()) {
            // The callback gets the delete result. On success the item is marked not downloaded
            // and READY, and DELETED is broadcast. On failure an ERROR broadcast carries a
            // localized message with the path.
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, Status.READY);
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                        Intent intent = new Intent();
                        intent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.ERROR_MESSAGE", errorMessage);
                        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILE", fromUri);
                        sendBroadcast(intent);
                    }
                }
            });
            fileDeleteTask.execute(toPath);
        } else {
            // The file is already gone, so the item is updated right away and no DELETED broadcast
            // is sent; listeners see only the status change.
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, Status.READY);
        }

        return true;
    }

    /**
     * STATUS holds the enum constant's name as a string, so receivers can turn it back into a
     * Status with valueOf.
     */
    final void broadcastStatusChange(final String fileName, final Status newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.STATUS", newStatus.name());
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE. Used when a helper service reports a
     * failure without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILE", "");
        sendBroadcast(intent);
    }

    private void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * CANCELLED carries the save or load file under FILENAME, unlike download broadcasts, which
     * use FROM_URI.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * FileDownloaderReceiver receives broadcast events from FileDownloader and informs the cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI");
                // Broadcasts for URIs this map does not hold are ignored, for example after a load
                // has replaced the map during a download.
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.TO_PATH");
                    // Setting the status already produces a STATUS_CHANGE through the relay. This
                    // extra DOWNLOADING broadcast also carries the target path.
                    cache.setStatus(fromUri, Status.DOWNLOADING);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TO_PATH", toPath);
                    sendBroadcast(broadcastIntent);
                }
            }
            // This starts a separate if chain rather than continuing the one above. Each action
            // string is distinct, so at most one branch matches.
            if ("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.TO_PATH");
                    // The downloaded flag is set before the status, so a listener woken by the
                    // DOWNLOADED status change already sees the flag.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, Status.DOWNLOADED);
                    // autoplay is echoed from the downloader's broadcast back to clients, so
                    // whoever asked for playback can start once the file exists.
                    boolean autoplay = intent.getBooleanExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", false);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // A cancelled download only changes status. Clients learn of it from
                    // STATUS_CHANGE, since no separate broadcast is sent.
                    cache.setStatus(fromUri, Status.CANCELLED);
                }
            } else if ("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, Status.ERROR);
                    String error = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.ERROR_MESSAGE");
                    // With a message, a specific ERROR broadcast is sent naming the URI. Without
                    // one, the generic broadcastError is used, which has an empty FILE.
                    if (error != null && error.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.ERROR_MESSAGE", error);
                        broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILE", fromUri);
                        sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Matches save results to savingFileName and ignores results for any other name. Each of the
     * three outcomes clears the saving state first and then starts a pending load, so a switch
     * between cache files goes ahead even if the save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvetor.cantocodornadenordesteoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFileName = "";
                    // savingFileName is cleared before the pending load starts. loadCache already
                    // clears pendingFileName when it starts that file, and the explicit clear also
                    // covers the case where loadCache ignored the request.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.welvetor.cantocodornadenordesteoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.welvetor.cantocodornadenordesteoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Matches load results to loadingFileName. Only LOADED changes the cache; CANCELLED and ERROR
     * report the outcome and clear the loading state, leaving the current map and loadedFileName
     * as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvetor.cantocodornadenordesteoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recording the name first makes this file the target of later saves from
                    // requestLoad and onDestroy.
                    loadedFileName = fileName;
                    // The map is replaced wholesale by the one carried in the broadcast. Item
                    // state kept only in the previous map is not carried over.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map needs the same relay as the one installed in onCreate, or its
                    // status changes would produce no broadcasts and reach no listener.
                    cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(String fileName, Status newStatus) {
                            broadcastStatusChange(fileName, newStatus);
                            if (listener != null) {
                                listener.onStatusChanged(fileName, newStatus);
                            }
                        }
                    });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    // Loading state is cleared only after LOADED is broadcast. A later request for
                    // this same file name is then accepted again.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.welvetor.cantocodornadenordesteoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.welvetor.cantocodornadenordesteoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
