/*
 * Callbacks reporting an image size choice; two of them carry a list position index and top
 * offset.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface ImageSizeAlertListener {

    void refreshFragment(int positionIndex, int positionTop);

    void onExtraLargeSelected(int positionIndex, int positionTop);

    void onSmallMediumLargeSelected();
}
