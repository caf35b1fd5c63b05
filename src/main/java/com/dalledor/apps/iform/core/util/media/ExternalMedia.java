package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens a file served at a URL (icons, images, attachments) for reading.
 */
public class ExternalMedia {

    public static class MediaDownloadException extends Exception {
        public MediaDownloadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Returns the open stream of the response body; the caller closes it. A failed connection or
     * an HTTP status other than 200 throws MediaDownloadException.
     */
    public static InputStream downloadFile(Context context, String url) throws MediaDownloadException {
        try {
            URLConnection connection = new URL(url).openConnection();
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    ((HttpURLConnection) connection).disconnect();
                    throw new MediaDownloadException("HTTP " + status + " for " + url, null);
                }
            }
            return connection.getInputStream();
        } catch (IOException e) {
            throw new MediaDownloadException(e + " for " + url, e);
        }
    }
}
