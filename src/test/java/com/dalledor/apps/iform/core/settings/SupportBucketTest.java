/*
 * Runs the support upload and download through the S3 client against the server that
 * StandIns.startServer returns. For the upload, a dialog asks for a reason and the password again.
 * A wrong password only shows a toast, while the right one starts a database upload service, which
 * this test runs directly. The result is checked as a report dialog, as bucket keys and as the
 * last posted message. For the download, an object is put into the bucket and the download screen
 * browses to it folder by folder. A first attempt fails while the server proxy's client cannot
 * connect, and a retry replaces the local database file.
 */
package com.dalledor.apps.iform.core.settings;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.S3SelectDownloadActivity;
import com.dalledor.apps.iform.core.activities.SettingsActivity;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.services.DbUploadIntentService;
import com.dalledor.apps.iform.core.services.S3FileDownloadIntentService;
import com.dalledor.apps.iform.core.util.AmazonS3Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xmlrpc.android.XMLRPCClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Support transfers through the real AWS SDK to the S3 stand-in (stubs/server S3.java). */
@RunWith(RobolectricTestRunner.class)
public class SupportBucketTest {

    @Test
    public void uploadAsksThePasswordAgainThenPutsDatabaseAndMediaInTheBucket() throws Exception {
        SettingsActivity settings = SettingsScreen.open("alice", "alice-pass");
        // One media file gives the upload one file to send, so the report expects 1/1.
        Files.write(new File(EMApplication.getMediaFolder(), "media_41.jpg").toPath(), new byte[] {1, 2, 3});
        SettingsScreen.tap(settings, settings.getString(R.string.upload_db_title));
        // The reason is typed only here; the second submit passes null and still expects this text
        // in the field.
        submit(settings, "app crashed", "wrong");
        assertEquals(settings.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());

        submit(settings, null, "alice-pass");
        // Robolectric records started services without running them, so the upload service is run
        // here. The report fragment appears only after it.
        SettingsScreen.runStartedService(DbUploadIntentService.class);
        StandIns.idleUntil(() -> settings.getSupportFragmentManager().findFragmentByTag("alert_dialog_fragment") != null);
        DialogFragment report = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("alert_dialog_fragment");
        assertEquals(settings.getString(R.string.upload_database_success) + "\nUploaded 1/1 media files.\n",
                report.getArguments().getString("alert_fragment_message_key"));
        List<String> keys = StandIns.startServer().s3Keys();
        // Keys are the folder, then server host and port, then a number joined to the user name,
        // then either the database file or media/ and the file name.
        assertTrue(keys.toString(), keys.stream().anyMatch(k -> k.matches("Android-db-files/localhost:\\d+/\\d+-alice/alice\\.db")));
        assertTrue(keys.toString(), keys.stream().anyMatch(k -> k.matches("Android-db-files/localhost:\\d+/\\d+-alice/media/media_41\\.jpg")));
        List<String> posts = StandIns.startServer().slackMessages();
        // The last posted message must carry the app version line.
        assertTrue(posts.toString(), posts.get(posts.size() - 1).contains("App Version*: 1.0"));
    }

    @Test
    public void downloadListsTheBucketAndReplacesTheDatabaseFileWithTheChosenOne() throws Exception {
        SettingsActivity settings = SettingsScreen.open("bob", "bob-pass");
        File uploaded = File.createTempFile("support42", ".db");
        Files.write(uploaded.toPath(), "database 42, newer".getBytes(StandardCharsets.UTF_8));
        // The object goes under the path the download screen browses: server folder, then numbered
        // user folder, then file.
        AmazonS3Util.getAwsS3Client("us-east-1", AmazonS3Util.getCredentialsProvider())
                .putObject("mobile-client-logs-2018", "Android-db-files/srv42/1700000000-bob/support42.db", uploaded);
        // A local database of the same name with older content; the last assertion checks that it
        // was overwritten.
        File local = settings.getDatabasePath("support42.db");
        Files.write(local.toPath(), "database 42".getBytes(StandardCharsets.UTF_8));

        SettingsScreen.tap(settings, settings.getString(R.string.download_from_s3));
        S3SelectDownloadActivity download = (S3SelectDownloadActivity) StandIns.nextActivity();
        RecyclerView rows = download.findViewById(R.id.s3_download_recyclerview);
        // Each folder level loads asynchronously, so the test waits for the named row before
        // tapping it.
        for (String name : new String[] {"srv42", "1700000000-bob", "support42.db"}) {
            StandIns.idleUntil(() -> row(rows, name) != null);
            row(rows, name).performClick();
        }
        // While the server can't be reached for credentials, the download reports the failed call.
        Object client = ReflectionHelpers.getField(ServerProxy.getInstance(), "_xmlrpcClient");
        // A client that cannot connect replaces the proxy's own, so the credentials call fails and
        // the service shows a connection error. The original client is put back right after.
        ReflectionHelpers.setField(ServerProxy.getInstance(), "_xmlrpcClient", new XMLRPCClient("https://localhost:1/exzact/xmlrpc2.php"));
        SettingsScreen.runStartedService(S3FileDownloadIntentService.class);
        ShadowLooper.idleMainLooper();
        assertEquals(download.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        ReflectionHelpers.setField(ServerProxy.getInstance(), "_xmlrpcClient", client);
        ((AlertDialog) ((DialogFragment) download.getSupportFragmentManager().findFragmentByTag("downloads")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the error dialog is dismissed, tapping the file again starts a second download
        // with the original client restored.
        row(rows, "support42.db").performClick();
        SettingsScreen.runStartedService(S3FileDownloadIntentService.class);
        AlertDialog progress = (AlertDialog) ((DialogFragment) download.getSupportFragmentManager().findFragmentByTag("downloads")).getDialog();
        // The test waits for the progress dialog's positive button to be enabled before reading
        // the file.
        StandIns.idleUntil(() -> progress.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("database 42, newer", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Fills and submits the upload dialog. A null reason keeps the text already in the field,
     * which must still be the first reason.
     */
    private static void submit(SettingsActivity settings, String reason, String password) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("upload_db_dialog_fragment")).getDialog();
        EditText reasonField = dialog.findViewById(R.id.et_db_upload_reason);
        if (reason != null) {
            reasonField.setText(reason);
        }
        assertEquals("app crashed", reasonField.getText().toString());
        ((EditText) dialog.findViewById(R.id.et_db_upload_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The shown row of the download list with this name, laid out as on a screen. */
    private static TextView row(RecyclerView rows, String name) {
        // Measuring and laying out the list makes it create its row views; without this,
        // getChildCount stays at zero.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(name)) {
                return (TextView) rows.getChildAt(i);
            }
        }
        // Returning null means the row is not shown yet, which the idleUntil calls keep polling
        // for.
        return null;
    }
}
