/*
 * Drives the forms screen reached after signing in as alice and checks what it shows and where its
 * taps lead. The grid helper measures and lays out the GridView before any tile is read, labels
 * collects the tile names, and openProperties taps a tile's info button and returns the next
 * started activity. The rows helper then flattens a properties list into "key=value" strings. Tile
 * 0 is the form with page id 101, which is the id both the tile tap and its ID property report.
 */
package com.dalledor.apps.iform.core.forms;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormInfoPropertiesActivity;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forms grid after sign-in: tiles, search, opening a form, its info and properties. */
@RunWith(RobolectricTestRunner.class)
public class FormsGridTest {

    /**
     * Builds the grid at a fixed 1080x1920 size with exact specs. Without measure and layout the
     * GridView creates no child tiles, so getChildCount would be 0 and labels and openProperties
     * would find nothing.
     */
    private static GridView grid(Activity forms) {
        GridView grid = forms.findViewById(R.id.form_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    /**
     * Reads only the tiles the layout created, in position order, not every adapter item, so a
     * grid too small to show all forms would list fewer names.
     */
    private static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.form_name)).getText().toString());
        }
        return labels;
    }

    /**
     * The grid is laid out again on each call so the tile at index tile exists before its info
     * button is clicked.
     */
    private static Activity openProperties(FormsActivity forms, int tile) throws Exception {
        grid(forms).getChildAt(tile).findViewById(R.id.form_info_info_button).performClick();
        return StandIns.nextActivity();
    }

    /**
     * Reads the adapter rather than child views, so off-screen rows count too.
     */
    private static List<String> rows(Activity properties, int listId) {
        ListView list = properties.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item must be a String[] with at least two entries; any other item type or a
            // shorter array throws instead of yielding a row.
            String[] row = (String[]) list.getAdapter().getItem(i);
            rows.add(row[0] + "=" + row[1]);
        }
        return rows;
    }

    @Test
    public void gridShowsTheUsersFormsUnderTheCompanyTitle() throws Exception {
        FormsActivity forms = StandIns.signIn("alice", "alice-pass");
        GridView grid = grid(forms);
        // The list's toString gives a stable, ordered text, so the check also fixes the tile
        // order.
        assertEquals("[Site inspection, Daily log]", labels(grid).toString());
        // Only the inspection form has an icon on the server.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.form_icon).getVisibility());
        // GONE rather than INVISIBLE, so the missing icon takes no space in the tile.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.form_icon).getVisibility());
        assertEquals("Northwind Forms", forms.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void searchNarrowsTheGridAndSaysWhenNothingMatches() throws Exception {
        FormsActivity forms = StandIns.signIn("alice", "alice-pass");
        SearchView search = forms.findViewById(R.id.searchview);
        search.setQuery("daily", false);
        // The assertion would run too early if the filter result were checked at once, so the test
        // idles until the adapter count drops to 1.
        StandIns.idleUntil(() -> grid(forms).getAdapter().getCount() == 1);
        assertEquals("[Daily log]", labels(grid(forms)).toString());
        search.setQuery("boiler", false);
        // An empty grid alone is not enough: the "no forms found" text must become visible for a
        // query that matches nothing.
        StandIns.idleUntil(() -> grid(forms).getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, forms.findViewById(R.id.tv_no_forms_found).getVisibility());
    }

    @Test
    public void tappingATileOpensTheFormsRecords() throws Exception {
        FormsActivity forms = StandIns.signIn("alice", "alice-pass");
        // Clicking position 0 through the shadow calls the grid's item click listener the way a
        // tap would.
        shadowOf(grid(forms)).performItemClick(0);
        Activity pages = StandIns.nextActivity();
        assertTrue(pages instanceof PagesActivity);
        // With a default of 0, a missing "PageId" extra fails the check instead of passing by
        // chance.
        assertEquals(101L, pages.getIntent().getLongExtra("PageId", 0));
    }

    @Test
    public void infoButtonOpensTheFormsProperties() throws Exception {
        Activity properties = openProperties(StandIns.signIn("alice", "alice-pass"), 0);
        assertTrue(properties instanceof FormInfoPropertiesActivity);
        // Only the first meta row is checked, and it must be the form's id, 101 for tile 0.
        assertEquals("ID=101", rows(properties, R.id.form_info_properties_activity_list_view_meta).get(0));
    }

    @Test
    public void propertiesShowTheRowsTheFormAsksFor() throws Exception {
        Activity properties = openProperties(StandIns.signIn("alice", "alice-pass"), 1);
        // Tile 1's meta list holds exactly these two rows in this order, and its custom list holds
        // the single Owner row.
        assertEquals("[Version=1, Modified by=admin]",
                rows(properties, R.id.form_info_properties_activity_list_view_meta).toString());
        assertEquals("[Owner=Field team]", rows(properties, R.id.form_info_properties_activity_list_view_custom).toString());
    }
}
