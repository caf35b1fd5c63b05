/*
 * Checks the audio row of page 106's record editor for bob. Recording uses the row's private
 * MediaRecorder, whose output file the test fills with known bytes; the second click on the record
 * button ends recording and stores those bytes in the controller and then in the saved draft.
 * Playback uses a media length set through ShadowMediaPlayer. A refused microphone permission
 * leaves the row unable to record.
 */
package com.dalledor.apps.iform.core.media;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.data.ZCDataField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Element id of the voice note row on page 106.
     */
    private static final long VOICE_NOTE = 1702;

    /** A recording made in the row is stored with the record and plays back to its end. */
    @Test
    public void recordingIsStoredAndPlays() throws Exception {
        // Granted before the record is opened, so the row does not need to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PageEditActivity page = RecordHost.openNewRecord(RecordHost.BOB, 106);
        View row = RecordHost.row(page, VOICE_NOTE);
        View record = row.findViewById(R.id.record_button);
        View play = row.findViewById(R.id.play_button);
        // The first click starts recording; the second, after the file is written, stops it.
        record.performClick();

        // The microphone's sound, as the platform's recorder writes it to the output file.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(row, "_recorder"));
        // Written to the recorder's output path so the stored value can be compared byte for byte.
        byte[] sound = {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'};
        try (FileOutputStream out = new FileOutputStream(recorder.getOutputPath())) {
            out.write(sound);
        }
        record.performClick();
        // The controller holds exactly the bytes from the output file.
        assertArrayEquals(sound, (byte[]) RecordHost.controller(page).getDataValue(VOICE_NOTE));

        // Every source reports a 1000 ms length with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        play.performClick();
        // Recording is disabled while playback runs.
        assertFalse(record.isEnabled());
        // 1100 ms passes the 1000 ms length, so playback completes and recording is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(record.isEnabled());

        ZCDataField field = RecordHost.saveDraft(page, VOICE_NOTE);
        // The saved field has type 4 and the same bytes as recorded.
        assertEquals(4, field.getFieldType());
        assertArrayEquals(sound, (byte[]) field.getValue());
    }

    /** Recording refused by the user: the audio row can no longer record. */
    @Test
    public void refusedMicrophoneDisablesTheRow() throws Exception {
        // No permission is granted here, so the row must ask for it.
        PageEditActivity page = RecordHost.openNewRecord(RecordHost.BOB, 106);
        RecordHost.row(page, VOICE_NOTE);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Delivers a refusal for the request the row made, with its own request code.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // The row is looked up again so the check sees its state after the refusal.
        assertFalse(RecordHost.row(page, VOICE_NOTE).findViewById(R.id.record_button).isEnabled());
    }
}
