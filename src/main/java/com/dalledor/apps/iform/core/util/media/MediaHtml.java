package com.dalledor.apps.iform.core.util.media;

import android.util.Log;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.server.ServerProxy;

import java.io.IOException;

/**
 * Downloads an HTML page into the attachment folder.
 */
public class MediaHtml {

    private String mUrl;

    public MediaHtml(String url) {
        mUrl = url;
    }

    /**
     * Returns the local path, or null when the download fails. A null file name takes the last
     * segment of the URL.
     */
    public String downloadHtml(String fileName) {
        try {
            return ServerProxy.downloadAttachment(mUrl, EMApplication.getInstance(), fileName);
        } catch (ExternalMedia.MediaDownloadException | IOException e) {
            Log.e("MediaHtml", e.getMessage());
            return null;
        }
    }
}
