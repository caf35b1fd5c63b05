/*
 * Callbacks to start downloading a named file or to report that a download was cancelled.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface S3DownloadListener {

    void startDownload(String fileName);

    void onDownloadCanceled();
}
