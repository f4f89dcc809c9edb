/*
 * Robolectric tests of the HTML fragments that MessageBuilder.buildMessages returns under the keys
 * "icon", "instruction", "eta", "speed", "clock", "mid" and "main". Each test sets the static
 * screen fields on WatchSettingsManager and the default shared preferences, calls buildMessages
 * through the build or eta helper, and checks substrings of the returned map. Margins, widths and
 * truncation are checked against a given screen size and shape. The @Before method runs first and
 * restores a 360x360 round screen, app version 410 and empty preferences, because these statics
 * would otherwise carry over from one test to the next.
 */
package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageBuilderTest {

    /**
     * Compared with assertEquals, so this exact markup is required whenever the ETA row is turned
     * off or has nothing to show.
     */
    private static final String HIDDEN_ETA = "<div id=\"eta\" style=\"visibility:hidden;height:0px;\"></div>";

    @Before
    public void reset() {
        NLService.prefs = null;
        // A fresh tracker whose unit label is "km/h", which the speed fragment is expected to
        // contain.
        NLService.locationTracker = new LocationTracker();
        NLService.locationTracker.unitLabel = "km/h";
        // commit rather than apply, so the cleared values are in place before buildMessages reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        WatchSettingsManager.watchWidth = 360;
        WatchSettingsManager.watchHeight = 360;
        WatchSettingsManager.displayIsCircular = 1;
        WatchSettingsManager.watchAppVersion = 410;
    }

    /**
     * Writes the three preferences these tests vary: the ETA mode string, the clock checkbox and
     * the speed checkbox.
     */
    private static void prefs(String etaMode, boolean clock, boolean speed) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("preferences_listpref_eta", etaMode)
                .putBoolean("preferences_checkbox_clock", clock).putBoolean("preferences_checkbox_speed", speed).commit();
    }

    /**
     * A non-null icon makes buildMessages lay out the icon row; its pixels are not checked.
     */
    private static Bitmap icon() {
        Bitmap b = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return b;
    }

    /**
     * Fixes the travel time at "12 min" and the remaining distance at "5 km", with no extra ETA
     * text.
     */
    private static Map<String, String> build(Bitmap icon, String distance, String narrative, String eta, String speed) {
        return MessageBuilder.buildMessages(app(), icon, distance, narrative, eta, "12 min", "5 km", null, speed);
    }

    /**
     * Turns the clock on and speed off, uses "14:30" as the ETA with no icon, and returns only the
     * "eta" fragment.
     */
    private static String eta(String mode, String etaTime, String etaDistance, String etaExtra) {
        prefs(mode, true, false);
        return MessageBuilder.buildMessages(app(), null, "", "Turn", "14:30", etaTime, etaDistance, etaExtra, null).get("eta");
    }

    @Test
    public void roundScreenInsetsByBottomRows() {
        prefs("false", true, false);
        // With the ETA row off on a round screen, the icon is 10px from the top, the instruction
        // is inset 54px and the ETA markup is the hidden form.
        Map<String, String> m = build(icon(), "200 m", "Turn left", "14:30", null);
        assertTrue(m.get("icon").contains("margin-top:10px;"));
        assertTrue(m.get("instruction").contains("margin-left:54px;"));
        assertEquals(HIDDEN_ETA, m.get("eta"));

        prefs("true", true, false);
        // Showing the ETA narrows the side inset to 36px, leaving 360 - 2 * 36 = 288px of
        // instruction width.
        m = build(icon(), "200 m", "Turn left", "14:30", null);
        assertTrue(m.get("instruction").contains("margin-left:36px;"));
        assertTrue(m.get("instruction").contains("width:288px;"));

        prefs("true", true, true);
        // Turning on speed cuts the long instruction to "Turn left onto Long Stre..." and puts the
        // speed value before a span that carries the unit.
        m = build(icon(), "200 m", "Turn left onto Long Street Avenue", "14:30", "42");
        assertTrue(m.get("instruction").contains("<span>Turn left onto Long Stre...</span>"));
        assertTrue(m.get("speed").contains("margin-bottom:-4px;"));
        assertTrue(m.get("speed").contains("42 <span"));
        assertTrue(m.get("speed").contains("km/h"));

        prefs("false", false, false);
        // With no icon, distance, ETA or clock, the instruction starts 21px down and is 295px
        // tall, and the clock is hidden.
        m = build(null, "", "Turn left", null, null);
        assertTrue(m.get("instruction").contains("margin-top:21px;"));
        assertTrue(m.get("instruction").contains("height:295px;"));
        assertTrue(m.get("clock").contains("visibility:hidden"));
    }

    @Test
    public void wideSquareScreensShareOneBottomRow() {
        // A square screen, still 360px wide.
        WatchSettingsManager.displayIsCircular = 0;
        prefs("true", true, false);
        // ETA and clock share one row at half width each, ETA floated left and clock right, and
        // "10:15 am" is shortened to "10:15a.".
        Map<String, String> m = build(icon(), "200 m", "Turn left", "10:15 am", null);
        assertTrue(m.get("eta").contains("float:left;"));
        assertTrue(m.get("eta").contains("width:50%;"));
        assertTrue(m.get("eta").contains("10:15a."));
        assertTrue(m.get("clock").contains("float:right;"));
        // The main fragment holds mid, speed, eta and clock in exactly this order.
        assertTrue(m.get("main").contains(m.get("mid") + m.get("speed") + m.get("eta") + m.get("clock")));

        prefs("true", true, true);
        // With speed on, the row splits into three columns of 33.3%.
        m = build(icon(), "200 m", "Turn left", "10:15 am", "42");
        assertTrue(m.get("speed").contains("float:left;"));
        assertTrue(m.get("speed").contains("width:33.3%;"));
        assertTrue(m.get("clock").contains("width:33.3%;"));

        // At 300px wide the ETA keeps its full "10:15 am" at 100% width and the clock is not
        // floated.
        WatchSettingsManager.watchWidth = 300;
        prefs("true", true, false);
        m = build(icon(), "200 m", "Turn left", "10:15 am", null);
        assertTrue(m.get("eta").contains("10:15 am"));
        assertTrue(m.get("eta").contains("width:100%;"));
        assertFalse(m.get("clock").contains("float:"));
    }

    @Test
    public void etaModesChooseTheBottomText() {
        // Modes: "false" hides the row, "true" shows only the ETA, and the other modes join the
        // ETA, travel time and distance with a middle-dot entity.
        assertEquals(HIDDEN_ETA, eta("false", "12 min", "5 km", null));
        assertTrue(eta("true", "12 min", "5 km", null).endsWith("  14:30</div>"));
        assertTrue(eta("eta_time", "12 min", "5 km", null).endsWith("  14:30 &#183; 12 min</div>"));
        assertTrue(eta("eta_distance", "12 min", "5 km", null).endsWith("  14:30 &#183; 5 km</div>"));
        assertTrue(eta("time_distance", "12 min", "5 km", null).endsWith("  12 min &#183; 5 km</div>"));
        // The compact mode uses the raw U+00B7 character and drops the spaces: "12 min" becomes
        // "12min".
        assertTrue(eta("eta_time_distance", "12 min", "5 km", null).endsWith(">14:30\u00B712min\u00B75km</div>"));
        // A null travel time drops that part, leaving no empty field between the dots.
        assertTrue(eta("eta_time_distance", null, "5 km", null).endsWith(">14:30\u00B75km</div>"));
        // When extra text is given, it takes the place of the distance.
        assertTrue(eta("eta_distance", "12 min", "5 km", "Line 5").endsWith("  14:30 &#183; Line 5</div>"));
        // long text is cut before it is escaped, so no entity is split
        assertTrue(eta("eta_distance", "12 min", "Bahnhofstraße Zürich", null)
                .endsWith("  14:30 &#183; Bahnhofstra&#223;e Z...</div>"));
        // If the mode shows only time and distance and both are null, the row falls back to the
        // hidden form.
        assertEquals(HIDDEN_ETA, eta("time_distance", null, null, null));
        // At app version 410 the ETA icon comes from images/etamini.png; at 400 the inline
        // MessageBuilder.etaIconHtml is used instead.
        assertTrue(eta("true", null, null, null).contains("src=\"images/etamini.png\""));
        WatchSettingsManager.watchAppVersion = 400;
        assertTrue(eta("true", null, null, null).contains(MessageBuilder.etaIconHtml));
    }

    @Test
    public void instructionHeightOrTooSmallMarker() {
        WatchSettingsManager.displayIsCircular = 0;
        prefs("false", true, false);
        // On a 360px square screen with no icon or ETA, the instruction gets 321px of height.
        assertTrue(build(null, "", "Turn left", null, null).get("instruction").contains("height:321px;"));
        // At 100px tall, with an icon, the height is left as the ###HEIGHTNAVTEXT### placeholder
        // rather than a number.
        WatchSettingsManager.watchHeight = 100;
        assertTrue(build(icon(), "200 m", "Turn left", null, null).get("instruction")
                .contains("height:###HEIGHTNAVTEXT###px;"));
    }
}
