/*
 * Builds the picklist options from files in the public Downloads directory, replacing the
 * inherited option source. Files are sorted newest first and kept only when they are readable,
 * non-empty, at most 10 MiB and of a MIME type listed in the widget_file_upload_valid_mime_type
 * array. Each kept file becomes an option map whose label and key are the file name.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.dalledor.apps.iform.core.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class FileUploadEditor extends PicklistEditor {

    private static String TAG = "FileUploadEditor";

    @Override
    protected void initializeOptionList() {
        //Create new empty option list
        mOptionList = new ArrayList<>();
        //Fill the option list with readable files from the public Downloads directory.
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A missing or unreadable directory leaves the option list empty rather than failing.
        if (null == downloadDir || false == downloadDir.canRead()) {
            return;
        }
        File downloadFileList[] = downloadDir.listFiles();
        if (downloadFileList == null) {
            return;
        }
        // Newest files first
        Arrays.sort(downloadFileList, new Comparator<File>() {
            @Override
            public int compare(File object1, File object2) {
                // Negating the comparison orders files by lastModified descending, so the most
                // recently changed file comes first.
                return Long.valueOf(object1.lastModified()).compareTo(object2.lastModified()) * -1;
            }
        });

        ContentResolver resolver = getContentResolver();
        HashSet mimetypeFilter = new HashSet(Arrays.asList(getResources().getStringArray(R.array.widget_file_upload_valid_mime_type)));
        for (int index = 0; index < downloadFileList.length; index++) {
            HashMap<String, Object> option_item_map = new HashMap<String, Object>();
            File downloadedFile = downloadFileList[index];
            // 1024 * 1024 * 10 is 10,485,760 bytes; a file of exactly that size is kept, and an
            // empty file is not.
            if (downloadedFile.canRead() && downloadedFile.length() != 0 && downloadedFile.length() <= (1024 * 1024 * 10)) {
                Uri file_uri = Uri.fromFile(downloadedFile);
                String mimetype = resolver.getType(file_uri);
                // If the ContentResolver reports no type for the file URI, the type is taken from
                // the file extension instead.
                if (mimetype == null) {//fall back to the mime type of the file extension
                    String fileExt = MimeTypeMap.getFileExtensionFromUrl(file_uri.toString());
                    if (fileExt != null) {
                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                    }
                }
                if (mimetypeFilter.contains(mimetype)) {
                    option_item_map.put("label", downloadedFile.getName());
                    option_item_map.put("key_value", downloadedFile.getName());
                    // sort_order is the file's position in the date-sorted array, so skipped files
                    // leave gaps, e.g. 0, 2, 3.
                    option_item_map.put("sort_order", index);
                    mOptionList.add(option_item_map);
                }
            }
        }
    }
}
