/*
 * Single-method callback receiving the key of the file the user clicked.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface S3FileClickHandler {

    void onFileClicked(String key);
}
