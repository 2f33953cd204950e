package com.welvetor.cantocodornadenordesteoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file named by extra.FILENAME, as AudioCacheSaver wrote it, and reports LOADED with
 * the map as extra.AUDIO_CACHE, or ERROR, with that name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        Intent broadcastIntent = new Intent();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.state = CacheItem.Status.valueOf(in.readUTF());
                    item.downloaded = in.readBoolean();
                    item.filePath = in.readUTF();
                    item.progress = in.readInt();
                    cache.items.put(key, item);
                }
            } finally {
                in.close();
            }
            broadcastIntent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            // A file that was never saved loads as an empty map. The service then counts it as
            // loaded and saves to it later.
            broadcastIntent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException e) {
            broadcastIntent.setAction("com.welvetor.cantocodornadenordesteoffline.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcastIntent);
    }
}
