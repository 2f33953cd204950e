package com.welvetor.cantocodornadenordesteoffline;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast-style status page, http://host:port/7.html, whose body is the line
 * "currentlisteners,status,peak,max,unique,bitrate,songtitle" (the song title may hold commas).
 * A page that cannot be fetched is reported as -1 and one in another format as -3, each with the
 * stream URL; the listener then gets StreamMetadata.empty(), so the progress dialog still closes.
 */
class StreamMetadataTask extends TrackInfoLoader<String, StreamMetadata> {

    interface Listener {
        void onMetadataReady(StreamMetadata metadata);

        default void onErrorReported(String url, int code) {
        }
    }

    private final Listener listener;
    private String url;
    private int errorCode;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // The server sends the stream itself instead of the page to a client it does not take
            // for a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // The page is a few hundred characters; reading stops at 4096 in case audio comes.
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[4096];
                int length = 0;
                int count;
                while ((length < buffer.length) && ((count = reader.read(buffer, length, buffer.length - length)) > 0)) {
                    length += count;
                }
                page = new String(buffer, 0, length);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }

        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length == 7) {
            try {
                StreamMetadata metadata = new StreamMetadata(fields[6].trim());
                metadata.currentListeners = Integer.parseInt(fields[0].trim());
                metadata.online = Integer.parseInt(fields[1].trim());
                metadata.peakListeners = Integer.parseInt(fields[2].trim());
                metadata.maxListeners = Integer.parseInt(fields[3].trim());
                metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
                metadata.bitrate = Integer.parseInt(fields[5].trim());
                return metadata;
            } catch (NumberFormatException e) {
            }
        }
        errorCode = -3;
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onErrorReported(url, errorCode);
            metadata = StreamMetadata.empty();
        }
        listener.onMetadataReady(metadata);
    }
}
