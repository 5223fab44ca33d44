package com.velvevan.songs.lasthits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a url into a file over HTTP. The file only appears once the whole body is written: an
 * error, a refused content type or a cancel leaves none.
 */
public final class Downloader {

    /** Told the size, then asked after each chunk whether to stop (true stops). */
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        boolean onProgress(long bytesTransferred);
    }

    private Downloader() {
    }

    /**
     * Throws IOException for an HTTP error, for a content type in unacceptableMimeTypes, and when
     * the transfer fails. A cancel returns without the file.
     */
    public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File partFile = new File(file.getPath() + ".part");

        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }

            String type = connection.getContentType();
            String mimeType = (type != null ? type.split(";")[0].trim().toLowerCase() : "");
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }

            listener.setTotalBytes(connection.getContentLength());
            long chunkSize = Math.max(listener.getChunkSize(), 1);
            long transferred = 0;
            long nextReport = chunkSize;
            long reported = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);

            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    if (transferred >= nextReport) {
                        nextReport += chunkSize;
                        reported = transferred;
                        if (listener.onProgress(transferred)) {
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (transferred != reported && listener.onProgress(transferred)) {
                return;
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
