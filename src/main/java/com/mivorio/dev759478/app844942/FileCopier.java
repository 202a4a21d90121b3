/*
 * Streams an HTTP response body into a file. copy checks the status and content type first, gives
 * the listener the length, then reads 8 KB chunks into the part file, reporting progress at least
 * getBufferSize bytes apart. Any report may abort the copy. The outer finally deletes the part
 * file on every path except a completed rename, and it always disconnects.
 */
package com.mivorio.dev759478.app844942;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies an HTTP resource into a file. The data goes to "<target>.part" first, which is renamed to
 * the target when complete and deleted when the copy fails or is aborted, so the target is never
 * left half written.
 */
public final class FileCopier {

    public interface ProgressListener {
        /** Bytes between two progress reports. */
        int getBufferSize();

        /** Returns true to abort the copy. */
        boolean onProgress(long processedBytes);

        /** The content length, or -1 when unknown; set before any progress is reported. */
        void setTotalBytes(long totalBytes);
    }

    private FileCopier() {
    }

    /**
     * Throws an IOException for a failed request, a status other than 200, or a content type
     * listed in unacceptableMimeTypes. An abort returns without a target file.
     */
    public static void copy(String fromUri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Example: a target of /data/song.mp3 is written as /data/song.mp3.part, and any existing
        // part file is overwritten by the FileOutputStream.
        File part = new File(target.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Drops parameters and case, so "Audio/MPEG; charset=x" is checked as
                // "audio/mpeg"; the collection must hold lower-case bare types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            long step = listener.getBufferSize();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long processed = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    processed += count;
                    // With a step of 20000 and full 8192-byte reads, reports come at 24576 and
                    // 49152 bytes; a step of 0 or less reports after every read.
                    if (processed - reported >= step) {
                        reported = processed;
                        if (listener.onProgress(processed)) {
                            // complete stays false, so the part file is deleted below; the inner
                            // finally closes both streams first.
                            return;
                        }
                    }
                }
                // Reports the bytes read since the last report, so the listener ends on the full
                // count; an empty body gets no report.
                if ((processed > reported) && listener.onProgress(processed)) {
                    return;
                }
            } finally {
                out.close();
                in.close();
            }
            // Runs only after the streams are closed, so the renamed file holds every byte.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            complete = true;
        } finally {
            if (!complete) {
                part.delete();
            }
            connection.disconnect();
        }
    }
}
