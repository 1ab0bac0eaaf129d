/*
 * Checks the settings language row. Row 1 opens no dialog. Row 10 opens a two-entry language
 * picker. Choosing Türkçe stores locale tr and closes the picker. The next screen started then
 * shows its title and menu rows in Turkish.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

    /**
     * Builds a new view for the row and reads the text of one of its TextViews.
     */
    private static String text(ListView l, int row, int id) {
        return ((TextView) l.getAdapter().getView(row, null, l).findViewById(id)).getText().toString();
    }

    @Test
    public void languageRowPicksTurkishForTheNextScreen() {
        Activity s = start(SettingsActivity.class);
        ListView l = s.findViewById(R.id.lv_settings);
        l.performItemClick(null, 1, 1);
        assertNull(ShadowDialog.getLatestDialog());
        l.performItemClick(null, 10, 10);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The language picker uses the circle-select dialog layout, so its list and row ids are
        // the circle ones.
        ListView languages = d.findViewById(R.id.lv_dialog_circle_select);
        assertEquals(2, languages.getAdapter().getCount());
        assertEquals("English", text(languages, 0, R.id.tv_listitem_circle_select));
        assertEquals("Türkçe", text(languages, 1, R.id.tv_listitem_circle_select));

        languages.performItemClick(null, 1, 1);
        idle();
        assertEquals("tr", prefs().read("locale"));
        assertFalse(d.isShowing());
        Activity next = start(FamilyTrackerMenuActivity.class);
        assertEquals("Menü", next.getTitle().toString());
        assertEquals("Gruplarım", text((ListView) next.findViewById(R.id.lv_family_tracker_menu), 1, R.id.tv_listitem_family_menu_text));
    }
}
