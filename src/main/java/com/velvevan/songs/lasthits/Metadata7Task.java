/*
 * Fetches the /7.html page from the host and port of a stream url and turns its comma-separated
 * statistics into a TrackMetadata. retrieve downloads the first part of the page and hands its
 * text to parse. parse cuts out the body and reads six numbers and a title from it. Any failure
 * leaves as an exception, which the base task reports to its callback as an error.
 */
package com.velvevan.songs.lasthits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server statistics from the page /7.html on the stream's server: seven
 * comma-separated fields inside body, namely current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title, which becomes the description.
 */
public class Metadata7Task extends MetadataRetriever<String> {

    public Metadata7Task(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata retrieve(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Only the protocol, host and port of the stream are kept, and its path and query are
        // replaced. A url without a port gives -1, which makes URL use the protocol's default
        // port.
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();

        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Stream servers answer this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            // Reading stops once 64 KiB has been collected, so the page can run up to one buffer
            // past that size.
            while ((count = in.read(buffer)) != -1 && page.size() < 65536) {
                page.write(buffer, 0, count);
            }
            return parse(page.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    static TrackMetadata parse(String html) throws IOException {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        // When start is -1, indexOf treats the negative start as 0, and the check below still
        // rejects the page.
        int end = lower.indexOf("</body>", start);

        if (start < 0 || end < 0) {
            throw new IOException("No body in the statistics page");
        }

        // The limit of 7 keeps any commas of the song title inside the last field:
        // "12,1,40,500,33,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);

        if (fields.length < 7) {
            throw new IOException("The statistics page has " + fields.length + " fields, not 7");
        }

        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, the stream status, is stored in online.
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            // A field that is not a whole number, such as an empty one, fails the same way as a
            // missing body.
            throw new IOException("The statistics page is not numbers: " + e.getMessage());
        }
    }
}
