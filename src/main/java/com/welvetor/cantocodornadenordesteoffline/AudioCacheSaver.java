/*
 * Writes the map to a private app file through a DataOutputStream: first a record count, then for
 * each record the URI key, the status name, the downloaded flag, the file path and the progress.
 * The order of fields must stay in step with AudioCacheLoader's reads, or every record after the
 * first is misread.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap given as extra.AUDIO_CACHE to the app file named by extra.FILENAME,
 * and reports SAVED or ERROR with that name. AudioCacheLoader reads the same layout.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUDIO_CACHE");
        Intent broadcastIntent = new Intent();
        try {
            // MODE_PRIVATE replaces any earlier contents, so each save writes the whole map anew.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                // The count comes first because the loader reads exactly that many records.
                out.writeInt(cache.items.size());
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    out.writeUTF(entry.getKey());
                    // The status is stored by its enum name, so renaming a Status constant makes
                    // valueOf fail when older files are loaded.
                    out.writeUTF(entry.getValue().state.name());
                    out.writeBoolean(entry.getValue().downloaded);
                    out.writeUTF(entry.getValue().filePath);
                    out.writeInt(entry.getValue().progress);
                }
            } finally {
                // Closing in finally flushes the buffer; if close itself throws an IOException,
                // that also reaches the catch, and ERROR is broadcast.
                out.close();
            }
            broadcastIntent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            broadcastIntent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCacheSaver.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
