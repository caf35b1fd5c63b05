package com.dalledor.apps.iform.core.interfaces;

public interface DownloadMediaListener {

    void shouldDownloadMedia(String url, String referenceId1, long elementPrimaryKey);
}
