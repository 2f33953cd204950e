package com.welvetor.cantocodornadenordesteoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH, one request at a time. The data is written to
 * TO_PATH + ".tmp" and moved to TO_PATH only when complete, so a file at TO_PATH is always whole.
 * Reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI, TO_PATH and
 * AUTOPLAY as received; ERROR also carries ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {
    /**
     * The URI whose running download is to stop. CANCEL sets it on the main thread while the
     * download runs on the worker thread.
     */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL would wait in the queue behind the download it is meant to stop, so it is taken
        // at once. It is still queued, as a no-op, so that the service stops as usual.
        if ("com.welvetor.cantocodornadenordesteoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelUri = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.welvetor.cantocodornadenordesteoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.welvetor.cantocodornadenordesteoffline.extra.UNACCEPTABLE_MIME_TYPES");
        // A cancel can only be sent after DOWNLOADING, so one left from an earlier download is
        // dropped.
        cancelUri = null;
        File file = new File(toPath);
        // Without OVERWRITE an existing file is kept and reported as downloaded.
        if (file.exists() && !intent.getBooleanExtra("com.welvetor.cantocodornadenordesteoffline.extra.OVERWRITE", false)) {
            broadcast("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.DOWNLOADED", intent, null);
            return;
        }
        File tempFile = new File(toPath + ".tmp");
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            InputStream in = connection.getInputStream();
            boolean cancelled = false;
            try {
                String contentType = connection.getContentType();
                String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    broadcast("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.ERROR", intent, "Unacceptable content type " + mimeType + " from " + fromUri);
                    return;
                }
                broadcast("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.DOWNLOADING", intent, null);
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (fromUri.equals(cancelUri)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled) {
                tempFile.delete();
                broadcast("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.CANCELLED", intent, null);
            } else if (tempFile.renameTo(file)) {
                broadcast("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.DOWNLOADED", intent, null);
            } else {
                throw new IOException("Unable to move " + tempFile + " to " + file);
            }
        } catch (IOException e) {
            tempFile.delete();
            broadcast("com.welvetor.cantocodornadenordesteoffline.FileDownloader.broadcast.ERROR", intent, e.toString());
        }
    }

    private void broadcast(final String action, final Intent request, final String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", request.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI"));
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TO_PATH", request.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.TO_PATH"));
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", request.getBooleanExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", false));
        if (errorMessage != null) {
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
