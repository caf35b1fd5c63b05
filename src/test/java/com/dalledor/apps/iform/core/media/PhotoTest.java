/*
 * Checks both ways of filling form 101's photo element as alice, each ending in a saved draft read
 * back from the database. The gallery path answers the editor's permission request by hand, serves
 * a generated PNG through a registered content stream and returns it as the picker's result. The
 * camera path grants camera access up front, writes a JPEG to the file behind the capture intent's
 * output address and returns an empty result. In both paths the editor is closed with its done
 * item before RecordHost saves the draft and loads the field.
 */
package com.dalledor.apps.iform.core.media;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.editors.ImageEditor;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCDataField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the content resolver, permission and activity-result shadows used below.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Element id of the photo row on form 101.
     */
    private static final long PHOTO = 1012;

    /** A picture chosen from the gallery is scaled to the image size setting and stored with the record. */
    @Test
    public void galleryPhotoIsStoredWithTheRecord() throws Exception {
        // Opens a new record on form 101 as alice.
        PageEditActivity page = RecordHost.openNewRecord(RecordHost.ALICE, 101);
        ImageEditor editor = (ImageEditor) RecordHost.tapRow(page, PHOTO);
        // The pick button lives in the chooser dialog the editor shows when it opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.pick_image).performClick();
        // The user allows access to the pictures when asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
        // Grants the requested permissions in the shadow application, so later permission checks
        // in the editor pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The shadow records the request but never answers it, so the editor's callback is invoked
        // directly with the request's own code and permissions, reported as granted.
        editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Skips other started-for-result intents until the one with the GET_CONTENT action.
        Intent gallery = RecordHost.startedFor(editor, Intent.ACTION_GET_CONTENT);
        // A 1000 by 600 image filled with one colour, so any pixel inside the scaled result should
        // read blue.
        Bitmap picture = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The URI has nothing behind it until a stream is registered for it on the shadow content
        // resolver.
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(chosen, new ByteArrayInputStream(png.toByteArray()));
        // Returning the result against the gallery intent routes it to the request code the editor
        // used.
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(chosen));
        shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done);

        // The editor must finish with result code 284.
        assertEquals(284, shadowOf(editor).getResultCode());
        ZCDataField field = RecordHost.saveDraft(page, PHOTO);
        // The saved field must have type code 10.
        assertEquals(10, field.getFieldType());
        Bitmap stored = ((ZCBitmap) field.getValue()).getImageBitmap();
        // A 1000-pixel-wide picture must come back 500 wide, and (250, 150) lies within that
        // width.
        assertEquals(500, stored.getWidth());
        assertEquals(Color.BLUE, stored.getPixel(250, 150));
    }

    /** The camera writes through the FileProvider address it was given; the photo keeps the device's make and model. */
    @Test
    public void cameraPhotoIsTaggedAndStored() throws Exception {
        // Camera access is granted before the editor opens, so this path needs no permission
        // callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PageEditActivity page = RecordHost.openNewRecord(RecordHost.ALICE, 101);
        ImageEditor editor = (ImageEditor) RecordHost.tapRow(page, PHOTO);
        ShadowDialog.getLatestDialog().findViewById(R.id.take_picture).performClick();

        // The capture intent carries the EXTRA_OUTPUT address where the camera app is expected to
        // write.
        Intent camera = RecordHost.startedFor(editor, MediaStore.ACTION_IMAGE_CAPTURE);
        // The class-typed getParcelableExtra overload requires Android 13 (API 33) or later.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // The camera app writes the picture where the FileProvider address leads: the app's files folder.
        assertEquals("/files/" + output.getLastPathSegment(), output.getPath());
        // Try-with-resources closes the stream before the result is delivered, so the JPEG is
        // complete when read.
        try (OutputStream out = new FileOutputStream(new File(editor.getFilesDir(), output.getLastPathSegment()))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera returns no data intent; the editor has to take the picture from the output
        // file.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done);

        ZCDataField field = RecordHost.saveDraft(page, PHOTO);
        // The stored metadata must hold the device model under the key "Model".
        assertEquals(Build.MODEL, ((ZCBitmap) field.getValue()).getMetaData().get("Model"));
        // The stored picture stays 300 wide, the width of the written image.
        assertEquals(300, ((ZCBitmap) field.getValue()).getImageBitmap().getWidth());
    }
}
