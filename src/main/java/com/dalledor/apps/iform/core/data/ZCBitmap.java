/*
 * Holds an Android bitmap with a string map of selected EXIF tags and an optional file path, and
 * converts between these and JPEG bytes. Images come in through the bitmap-plus-EXIF constructor
 * or through the byte-array constructor, which reads EXIF via a temporary file. The bitmap can be
 * released by recycle and decoded again lazily from the path. toJPEGByteArray re-encodes the
 * bitmap, writes the stored tags into the new JPEG through another temporary file, and then
 * recycles the bitmap, so only tags held in the map survive the round trip.
 */
package com.dalledor.apps.iform.core.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * ZCBitmap class defines object for bitmap image
 * 
 */
public class ZCBitmap {
    /**
     * Decoded lazily from mPhotoPath when null; toJPEGByteArray and recycle may set it back to
     * null.
     */
    private Bitmap      mImageBitmap        = null;
    /**
     * Set only by the byte-array constructor; the other paths keep just the copied tag strings in
     * metaData.
     */
    private ExifInterface mImageMetadata = null;
    /**
     * Maps tag name to value; toJPEGByteArray reads it to refill EXIF, and getMetaData hands out
     * this same map, so caller edits change what is written.
     */
    private HashMap<String,String> metaData=new HashMap<String, String>();
    /**
     * Source for re-decoding; while it is null, recycle leaves the bitmap alone.
     */
    private String      mPhotoPath;

    public ZCBitmap() {

    }

    public ZCBitmap(Bitmap bitmap, ExifInterface ei, String photoPath) {
        mImageBitmap = bitmap;

        // Copies the non-null tags of ei into metaData; a null ei leaves the map empty.
        initialMetaData(ei);
        mPhotoPath = photoPath;
    }

    public ZCBitmap(byte[] byteArray) {

        File tempFile = null;
        try {

            // ExifInterface is built from a path here, so the bytes are first written to a
            // temporary file with a random name.
            tempFile = File.createTempFile(UUID.randomUUID().toString(), null);
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                fos.write(byteArray);
                fos.flush();
            } finally {
                fos.close();
            }

            mImageMetadata = new ExifInterface(tempFile.getAbsolutePath());
            initialMetaData(mImageMetadata);

            ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
            // Decoding uses the in-memory bytes, not the temp file; if an earlier step throws
            // IOException, this is skipped and the bitmap stays null.
            mImageBitmap = BitmapFactory.decodeStream(bais);
            bais.close();

            boolean result = tempFile.delete();
            ZLog.i("ZCBitmap", "Temporary file deletion status: " + result);
        } catch (IOException ex) {
            ZLog.w("ZCBitmap", "Cannot convert image to byte array: " + ex.getMessage());
            // Deletes the temp file on failure too, so it is not left behind.
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    public String getPhotoPath() {
        return mPhotoPath;
    }

    public void setPhotoPath(String photoPath) {
        mPhotoPath = photoPath;
    }

    public Bitmap getImageBitmap() {
        // Re-decodes after recycle has released the bitmap, for example after toJPEGByteArray.
        if (mImageBitmap == null) {
            createImageBitmap();
        }
        return mImageBitmap;
    }

    /** Keeps a bitmap that has no file to be decoded again from. */
    public void recycle() {
        if (mImageBitmap != null && mPhotoPath != null) {
            mImageBitmap.recycle();
            mImageBitmap= null;
        }
    }

    public void createImageBitmap() {
        if (mImageBitmap == null) {
            mImageBitmap = BitmapFactory.decodeFile(mPhotoPath);
        }
    }

    // Convert to byte array
    public byte[] toJPEGByteArray() {

        byte[] byteArray = null;
        File tempFile = null;
        
        ZLog.d("ZCBitmap", "ZCBitmap to JPEG byte array");

        try {

            // Ensures a bitmap exists, since an earlier call may have recycled it.
            createImageBitmap();
            
            tempFile = File.createTempFile(UUID.randomUUID().toString(), null);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encoding at quality 80 yields a JPEG without the source EXIF, which is why the
            // stored tags are written back below.
            mImageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] jpegBytes = baos.toByteArray();
            baos.close();

            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                fos.write(jpegBytes);
                fos.flush();
            } finally {
                fos.close();
            }

            // Opened on the file just written, so saveAttributes rewrites that file's EXIF block.
            ExifInterface ei = new ExifInterface(tempFile.getAbsolutePath());
            
            // Must match the list in initialMetaData: only these 21 tags are read in and written
            // out.
            String[] tags = {
                         "FNumber", 
                         "DateTime", 
                         "ExposureTime", 
                         "Flash", 
                         "FocalLength", 
                         "GPSAltitude", 
                         "GPSAltitudeRef",
                         "GPSDateStamp",
                         "GPSLatitude", 
                         "GPSLatitudeRef", 
                         "GPSLongitude", 
                         "GPSLongitudeRef", 
                         "GPSProcessingMethod", 
                         "GPSTimeStamp",
                         "ImageLength", 
                         "ImageWidth", 
                         "ISOSpeedRatings", 
                         "Make", 
                         "Model", 
                         "Orientation", 
                         "WhiteBalance", 
                           };
        
            for(String t : tags) {
                // metaData can be null after setMetadata(null); in that case no tags are copied.
                if(metaData != null && metaData.containsKey(t)) {
                    ei.setAttribute(t,metaData.get(t));
                    ZLog.d("ZCBitmap", "ZCBitmap save data meta data to JPEG image = "+t+" + " + metaData.get(t));
                }
            }
            
            ei.saveAttributes();
            
            FileInputStream fis = new FileInputStream(tempFile);
            try {
                // Reads the file back after saveAttributes, so the returned bytes include the EXIF
                // data.
                byteArray = Util.readByteArrayFromInputStream(fis);
            } finally {
                fis.close();
            }

            boolean result = tempFile.delete();
            ZLog.i("ZCBitmap", "Temporary file deletion status toJPEGByteArray : " + result);

        } catch (IOException ex) {
            ZLog.w("ZCBitmap", "Cannot convert image to byte array: " + ex.getMessage());
            if (tempFile != null) {
                tempFile.delete();
            }
        }

        // Runs on success and on failure alike. With a photo path the bitmap is freed and decoded
        // again later; without one it is kept. After an IOException the method returns null.
        recycle();

        return byteArray;
    }
    
    public HashMap<String, String> getMetaData() {
        return metaData;
    }

    public void setMetadata(HashMap<String, String> metaData) {
        this.metaData = metaData;
    }
    
    /**
     * Adds to the current map rather than replacing it. A tag whose attribute is null is not
     * stored, so it is not written out later either.
     */
    private void initialMetaData(ExifInterface ei) {
        String[] tags = {
                         "FNumber", 
                         "DateTime", 
                         "ExposureTime", 
                         "Flash", 
                         "FocalLength", 
                         "GPSAltitude", 
                         "GPSAltitudeRef",
                         "GPSDateStamp",
                         "GPSLatitude", 
                         "GPSLatitudeRef", 
                         "GPSLongitude", 
                         "GPSLongitudeRef", 
                         "GPSProcessingMethod", 
                         "GPSTimeStamp",
                         "ImageLength", 
                         "ImageWidth", 
                         "ISOSpeedRatings", 
                         "Make", 
                         "Model", 
                         "Orientation", 
                         "WhiteBalance", 
                           };
        
        if(ei != null) {
            for(String t : tags) {
                String att = ei.getAttribute(t);
                if(att != null) {
                    metaData.put(t, att);
                    ZLog.d("ZCBitmap", "ZCBitmap initialize image meta data tags = "+t+" data = "+att);
                }
            }
        }
    }
}
