/*
 * Checks rows whose tap hands off to another app instead of opening one of the form's editors.
 * tapAndCatch clicks the row in the record editor's list and returns the intent the app then
 * started. The tests inspect that intent's action, type, data and extras. The third-party test
 * first registers a launcher activity with the package manager, so the app has a target to
 * resolve.
 */
package com.dalledor.apps.iform.core.fields;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** An attachment row opens the file the sync brought down; a third-party row launches that app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRowsTest {

    private static Intent tapAndCatch(PageEditActivity page, long elementId) {
        ListView list = page.findViewById(R.id.page_edit_list);
        // Nothing is built from the intent here. The next started activity's intent is returned as
        // it is, or null if none was started.
        list.performItemClick(RecordHost.row(page, elementId), RecordHost.position(page, elementId), elementId);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void attachmentOpensTheDownloadedFile() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Intent view = tapAndCatch(page, 1025);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The file is shared through the app's own content provider, and the last path segment
        // names the file in the attachment folder.
        assertEquals(Constants.PROVIDER_AUTHORITY, view.getData().getAuthority());
        File file = new File(EMApplication.getAttachmentFolder(), view.getData().getLastPathSegment());
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
    }

    @Test
    public void thirdPartyAppIsLaunchedWithTheElementsExtras() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName meter = new ComponentName("com.example.meter", "com.example.meter.ReadActivity");
        shadowOf(packages).addActivityIfNotPresent(meter);
        // A MAIN/LAUNCHER filter makes the component resolvable as the package's launchable
        // activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packages).addIntentFilterForActivity(meter, launcher);

        PageEditActivity page = RecordHost.openNewRecord();
        Intent launch = tapAndCatch(page, 1026);
        assertEquals(meter, launch.getComponent());
        // The test types nothing on the page, so both extras on the launch intent come from the
        // element itself.
        assertEquals("North yard", launch.getStringExtra("site"));
        assertEquals("read", launch.getStringExtra("mode"));
    }
}
