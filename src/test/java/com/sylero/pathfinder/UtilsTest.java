/*
 * Checks three helpers in Utils. Time formatting is checked with the default zone and locale
 * pinned. Forcing a locale is checked through a translated string. The error helper must show the
 * error toast. Each test that changes a global default restores it in a finally block so later
 * tests are unaffected.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.*;

import com.sylero.pathfinder.utils.Utils;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UtilsTest extends AppTest {

    @Test
    public void timeStringsShowDayMonthYearAnd24HourTime() {
        // The defaults are saved here and restored in the finally block below.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        try {
            long t = 1551794829000L; // 2019-03-05 14:07:09 UTC
            // Day.month.year, the word at, then 24-hour time with seconds; the short form drops
            // the time.
            assertEquals("05.03.2019 at 14:07:09", Utils.getTimeString(t));
            assertEquals("05.03.2019", Utils.getShortTimeString(t));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void turkishIsForcedAndAnEmptyLocaleChangesNothing() {
        String english = app.getString(R.string.circles_title);
        // An empty code leaves the current language as it is, both before and after Turkish has
        // been forced.
        Utils.forceCustomLocale(app, "");
        assertEquals(english, app.getString(R.string.circles_title));
        try {
            Utils.forceCustomLocale(app, "tr");
            assertEquals("Gruplarım", app.getString(R.string.circles_title));
            Utils.forceCustomLocale(app, "");
            assertEquals("Gruplarım", app.getString(R.string.circles_title));
        } finally {
            // Forces English back so later tests see English strings.
            Utils.forceCustomLocale(app, "en");
        }
    }

    @Test
    public void errorOccuredShowsTheErrorToast() {
        // Takes only a context and must show the generic error text as a toast.
        Utils.errorOccured(app);
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }
}
