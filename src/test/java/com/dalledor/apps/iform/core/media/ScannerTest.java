package com.dalledor.apps.iform.core.media;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.editors.ManateeScannerEditor;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.manateeworks.BarcodeScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private static final long LICENCE = 1703;
    private static final int PDF417 = 64;
    private static final int QR = 1;

    /** A driver's licence held to the camera is read into its named fields and stored with the record. */
    @Test
    public void scannedLicenceIsStoredAsFields() throws Exception {
        Map<?, ?> stored = scan(PDF417, "@\n\u001e\rANSI 636014080002DL00410278ZC03190008DLDAQD1234562\n"
                + "DCSPUBLIC\nDACJOHN\nDBB08291977\nDBA08292030\nDBC1\nDAIANYTOWN\nDAJCA\nDAK958110000\nDCGUSA\r");
        assertEquals("D1234562", stored.get("licenseNumber"));
        assertEquals("PUBLIC", stored.get("lastName"));
        assertEquals("08/29/1977", stored.get("dateOfBirth"));
        assertEquals("95811", stored.get("postalCode"));
    }

    /** A code that is not a licence is kept whole under "raw", without its line breaks. */
    @Test
    public void otherCodeIsStoredRaw() throws Exception {
        assertEquals(Collections.singletonMap("raw", "PUMP-A/P-100"), scan(QR, "PUMP-A/\r\nP-100\n"));
    }

    /** Opens the scanner from a new record, holds the code to the camera and returns the value stored with the record. */
    private static Map<?, ?> scan(int type, String text) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        PageEditActivity page = RecordHost.openNewRecord(RecordHost.BOB, 106);
        ManateeScannerEditor editor = (ManateeScannerEditor) RecordHost.tapRow(page, LICENCE);
        // The platform creates the preview surface.
        SurfaceView preview = editor.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, 800, 480);
        }
        BarcodeScanner.setNextResult(type, text.getBytes(StandardCharsets.UTF_8));
        StandIns.idleUntil(editor::isFinishing);

        assertTrue(RecordHost.controller(page).getDataValue(LICENCE) instanceof Map);
        ZCDataField field = RecordHost.saveDraft(page, LICENCE);
        assertEquals(7, field.getFieldType());
        return (Map<?, ?>) field.getValue();
    }
}
