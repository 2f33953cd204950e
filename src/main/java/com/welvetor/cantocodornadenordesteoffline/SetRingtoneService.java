package com.welvetor.cantocodornadenordesteoffline;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's sound to the shared Ringtones, Notifications or Alarms folder, registers it
 * with the MediaStore and makes it the default sound of the RingtoneManager type it was given.
 * Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // Assets are found the same way as for playback: the playlist folder joined to the URI.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            // From Android 10 on, the MediaStore names the file and its content is written through
            // the row; before, the file is written here and the row points at it.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (!scoped) {
                copy(in, new FileOutputStream(file));
            }

            String path = file.getAbsolutePath();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            ContentValues values = new ContentValues();
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                values.put(MediaStore.MediaColumns.DATA, path);
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A file set before already has a row, which is updated instead of added again.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            Uri uri;
            Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                getContentResolver().update(uri, values, null, null);
            } else {
                uri = getContentResolver().insert(contentUri, values);
            }
            if (cursor != null) {
                cursor.close();
            }
            if (uri == null) {
                throw new IllegalStateException("Not added to the MediaStore: " + path);
            }
            if (scoped) {
                copy(in, getContentResolver().openOutputStream(uri, "wt"));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (Exception e) {
            e.printStackTrace();
            sendBroadcast(new Intent(PREFIX + "ERROR"));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.close();
        in.close();
    }
}
