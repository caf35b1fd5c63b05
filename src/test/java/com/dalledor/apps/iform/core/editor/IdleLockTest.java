/*
 * Checks the editor's idle lock: a new work order record is opened, the main looper's clock is
 * moved on by the idle time, and the password dialog must then be showing. Entering the password
 * must remove the dialog, and the editor must then work as usual. That is shown by typing a
 * customer, saving complete and finding the value in the database. No real time passes: the lock
 * is reached only through Robolectric's looper clock.
 */
package com.dalledor.apps.iform.core.editor;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static com.dalledor.apps.iform.core.editor.EditorSteps.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The record editor locks after the company's idle time (3600 s in the seed). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class IdleLockTest {

    /** Idle, the editor asks for the password; once given, the record is saved as usual. */
    @Test
    public void idleEditorLocksUntilThePasswordIsGiven() throws Exception {
        PagesActivity pages = openWorkOrders();
        PageEditActivity edit = editor();
        // idleFor moves the paused main looper's clock 3600 s forward and runs every task that
        // falls due on the way, so the lock shows without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        DialogFragment lock = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("challenge_pass");
        assertNotNull(lock);

        ((EditText) lock.getDialog().findViewById(R.id.password)).setText("bob-pass");
        lock.getDialog().findViewById(R.id.btn_sign_in).performClick();
        // Runs the work queued by the tap, such as the dialog's dismissal, before the fragment
        // lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(edit.getSupportFragmentManager().findFragmentByTag("challenge_pass"));
        // nanoTime makes the customer text unique, so the lookup below can only match the record
        // saved here.
        String customer = "Unlocked " + System.nanoTime();
        type(edit, "Customer", customer);
        assertTrue(menu(edit, R.id.page_edit_action_save));
        // Element 1401 is the Customer field, the one typed into above; a row for it means the
        // complete save went through after unlocking.
        assertNotNull(recordWith(1401, customer));
    }
}
