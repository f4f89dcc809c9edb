/*
 * Robolectric tests feed built navigation notifications through
 * MapsNotificationReader.readMapsNotification and check the parsed fields: distance text and unit
 * code, meters, remaining time and distance, ETA, the public-transport split, and per-app formats
 * read from extras or RemoteViews actions. Reset restores the reader's static distance slot and
 * instruction tracker, WatchMessenger's last instruction and NLService.prefs before each test,
 * since these statics carry values from one read to the next. Further tests cover rounding of
 * spoken distances, abbreviation expansion and InstructionTracker's median-speed estimate.
 */
package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.TestHost.MAPS;
import static calvovio.app.gears3navigation.TestHost.app;
import static calvovio.app.gears3navigation.TestHost.navigationNotification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapsNotificationReaderTest {

    /**
     * Captured at class load, before any test changes it; the restore after each test keeps the
     * fi-FI case from leaking, since Locale.setDefault is JVM-wide.
     */
    private static final Locale START_LOCALE = Locale.getDefault();

    @Before
    public void reset() {
        MapsNotificationReader.distanceSlot = -1.0;
        MapsNotificationReader.instructionTracker = new InstructionTracker();
        WatchMessenger.lastInstruction = null;
        NLService.prefs = null;
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(START_LOCALE);
    }

    /**
     * A 24 by 24 white bitmap with one red pixel, so the icon handed to the reader is not uniform.
     */
    private static Bitmap arrow() {
        Bitmap b = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        b.setPixel(3, 5, Color.RED);
        return b;
    }

    private static MapsNotification read(String pkg, String title, String text, String sub, Bitmap icon) {
        return read(navigationNotification(pkg, title, text, sub, icon));
    }

    private static MapsNotification read(StatusBarNotification sbn) {
        return MapsNotificationReader.readMapsNotification(app(), sbn);
    }

    /** Google Maps' title "distance unit instruction" with its sub text "time · distance · eta". */
    private static MapsNotification maps(String title, String sub) {
        return read(MAPS, title, "", sub, arrow());
    }

    private static String unit(int id) {
        // distance_units is one slash-separated string, and the index picks a label. From the
        // cases below, code 3 is the meter label, 0 kilometers, 1 miles and 2 feet.
        return app().getString(R.string.distance_units).split("/")[id].trim();
    }

    @Test
    public void distanceIsParsedAndConvertedToMeters() {
        // "200m" without a space comes back as "200 m", and "3,2 km" with a decimal comma becomes
        // 3200 m.
        MapsNotification n = maps("200m Turn left", "12 min · 3,2 km · 14:30");
        assertEquals("200 m", n.distance);
        assertEquals("Turn left", n.instruction);
        assertEquals(3, n.distanceUnit);
        assertEquals(200.0, n.distanceMeters, 1e-6);
        assertEquals("12 min", n.timeRemaining);
        assertEquals("3,2 km", n.distanceRemaining);
        assertEquals(3200.0, n.distanceRemainingMeters, 1e-6);

        n = maps("1,5 km Keep right", null);
        assertEquals("1,5 km", n.distance);
        assertEquals(0, n.distanceUnit);
        assertEquals(1500.0, n.distanceMeters, 1e-6);

        // In "1,500 ft" the comma groups thousands: 1500 ft times 0.3048 gives 457.2 m, whereas
        // "1,5 km" above read as 1.5.
        n = maps("1,500 ft Exit", null);
        assertEquals(2, n.distanceUnit);
        assertEquals(457.2, n.distanceMeters, 1e-6);

        // 300 yd times 0.9144 gives 274.32 m, and the en dash between distance and instruction is
        // dropped.
        n = maps("300 yd \u2013 Turn right", null);
        assertEquals("Turn right", n.instruction);
        assertEquals(274.32, n.distanceMeters, 1e-6);

        // 2 mi gives 3218.68 m, and an unknown unit in the remaining distance leaves its meters at
        // -1.
        n = maps("2 mi Continue", "1 h 5 min · 40 furlongs");
        assertEquals(1, n.distanceUnit);
        assertEquals(3218.68, n.distanceMeters, 1e-6);
        assertEquals(-1.0, n.distanceRemainingMeters, 1e-6);

        // A title without a leading number gives an empty distance, 0 m, and the whole title as
        // the instruction.
        n = maps("Head north", null);
        assertEquals("", n.distance);
        assertEquals("Head north", n.instruction);
        assertEquals(0.0, n.distanceMeters, 0);
    }

    @Test
    public void etaIsExtractedFromTheSubText() {
        // The ETA is the time-shaped last bullet part: "2:45 PM" comes back lowercased, "14 h 30"
        // is accepted, and text without bullet parts gives null.
        assertEquals("14:30", maps("200 m Turn left", "5 min · 2 km · 14:30").eta);
        assertEquals("2:45 pm", maps("200 m Turn left", "5 min · 2 km · 2:45 PM").eta);
        assertNull(maps("200 m Turn left", "Depart 10:00 - arrive soon").eta);
        assertEquals("14 h 30", maps("200 m Turn left", "5 min · 2 km · 14 h 30").eta);
        // A dot as time separator is rejected under the default locale but accepted once the
        // locale is fi-FI.
        assertNull(maps("200 m Turn left", "5 min · 2 km · 14.30").eta);
        Locale.setDefault(new Locale("fi", "FI"));
        assertEquals("14.30", maps("200 m Turn left", "5 min · 2 km · 14.30").eta);
    }

    @Test
    public void publicTransportTextSplitsAtTheLastBullet() {
        // A title with no distance and text in the form "place (time)" is read as public transport
        // and sets WatchMessenger.mapsSuppressed; the parenthesised time becomes the distance.
        MapsNotification n = read(MAPS, "Bus 12", "Main St (5 min)", null, null);
        assertTrue(n.isPublicTransport);
        assertTrue(WatchMessenger.mapsSuppressed);
        assertEquals("Bus 12", n.instruction);
        assertEquals("5 min", n.distance);
        assertEquals("Main St", n.transitInfo);

        // The localized "now" string is also accepted as the parenthesised distance.
        n = read(MAPS, "Bus 12", "Main St (" + app().getString(R.string.now) + ")", null, null);
        assertEquals(app().getString(R.string.now), n.distance);

        // Other parenthesised text gives no distance, and the instruction joins title and text
        // with " · ".
        n = read(MAPS, "Bus 12", "Main St (soon)", null, null);
        assertEquals("", n.distance);
        assertEquals("Bus 12 · Main St (soon)", n.instruction);
    }

    /** RemoteViews laid out as the reader reads them (pre-API 31 "value"/"bitmap" action fields). */
    @SuppressWarnings("unused")
    private static final class ValueViews extends RemoteViews {
        /**
         * Nothing in this class reads the list, hence the suppressed warning. Its layout, a Pic
         * first and then one Value per string in order, is what the reader is handed.
         */
        private final List<Object> mActions = new ArrayList<>();

        ValueViews(Bitmap bitmap, String... values) {
            super(app().getPackageName(), R.layout.rotate);
            mActions.add(new Pic(bitmap));
            for (String v : values) {
                mActions.add(new Value(v));
            }
        }
    }

    private static final class Pic {
        final Bitmap bitmap;

        Pic(Bitmap b) {
            bitmap = b;
        }
    }

    private static final class Value {
        final Object value;

        Value(Object v) {
            value = v;
        }
    }

    private static MapsNotification readViews(String pkg, String... values) {
        StatusBarNotification sbn = navigationNotification(pkg, null, null, null, null);
        // Replacing contentView means the text reaches the reader only through the views, since
        // title and text are null.
        sbn.getNotification().contentView = new ValueViews(arrow(), values);
        return read(sbn);
    }

    @Test
    public void perAppParses() {
        // For the sygicPackage layout the leading "- " is removed from the instruction. The same
        // values under MAPS give "200 m" as the instruction, so that layout is read only for its
        // own package.
        MapsNotification n = readViews(MapsPackages.sygicPackage, "5", " ", "200 m", "- Turn left", "Main St");
        assertFalse(n.isPublicTransport);
        assertEquals("200 m", n.distance);
        assertEquals("Turn left", n.instruction);
        assertEquals("200 m", readViews(MAPS, "5", "200 m", "- Turn left").instruction);

        // The locusMapPackage text is "instruction, distance, remaining": the instruction gets an
        // upper-case first letter and "200m" becomes "200 m".
        n = read(MapsPackages.locusMapPackage, null, "turn left, 200m, 5.3 km", null, null);
        assertEquals("Turn left", n.instruction);
        assertEquals("200 m", n.distance);
        assertEquals("5.3 km", n.distanceRemaining);

        // For osmandPackage the distance comes from the title before "•" and the instruction from
        // the first big-text line. The second line splits into remaining distance, time and ETA.
        StatusBarNotification osmand = navigationNotification(MapsPackages.osmandPackage, "200 m • Turn left", "x", null, null);
        osmand.getNotification().extras.putCharSequence(Notification.EXTRA_BIG_TEXT,
                "Turn left onto Main St\n5.3 km • 12 min • 14:30");
        n = read(osmand);
        assertEquals("200 m", n.distance);
        assertEquals("Turn left onto Main St", n.instruction);
        assertEquals("5.3 km", n.distanceRemaining);
        assertEquals("12 min", n.timeRemaining);
        assertEquals("14:30", n.eta);

        // calimotoPackage's "In 1.5 kilometers" is shortened to "1.5 km".
        n = read(MapsPackages.calimotoPackage, "In 1.5 kilometers", "Turn left", null, null);
        assertEquals("1.5 km", n.distance);
        assertEquals("Turn left", n.instruction);

        // A geoveloPackage trip summary is not an instruction, so the reader returns the very
        // object held in lastInstruction, which assertSame checks by identity.
        MapsNotification previous = new MapsNotification();
        WatchMessenger.lastInstruction = previous;
        assertSame(previous, read(MapsPackages.geoveloPackage, "Your trip : 12 min", "18 km/h", null, null));
        assertEquals("Turn right", read(MapsPackages.geoveloPackage, "Turn right", null, null, null).instruction);
    }

    @Test
    public void roundedDistanceTextRoundsPerUnit() {
        // Meters round to the nearest 50 (147 to 150, 630 to 650) and kilometers to one decimal
        // (2345 m to 2.3). 4023.35 m is 2.5 mi and 91.44 m is 300 ft.
        assertEquals("150 " + unit(3), MapsNotificationReader.roundedDistanceText(app(), 147, 3));
        assertEquals("650 " + unit(3), MapsNotificationReader.roundedDistanceText(app(), 630, 3));
        assertEquals("2.3 " + unit(0), MapsNotificationReader.roundedDistanceText(app(), 2345, 0));
        assertEquals("2.5 " + unit(1), MapsNotificationReader.roundedDistanceText(app(), 4023.35, 1));
        assertEquals("300 " + unit(2), MapsNotificationReader.roundedDistanceText(app(), 91.44, 2));
        // the label is the one of the unit the distance is spoken in, not the one it was given in
        assertEquals("800 " + unit(3), MapsNotificationReader.roundedDistanceText(app(), 800, 0));
        // 1200 m given as meters is spoken as 1.2 km and 91.44 m given as miles as 300 ft; code 4
        // with 4023.35 m also yields miles.
        assertEquals("1.2 " + unit(0), MapsNotificationReader.roundedDistanceText(app(), 1200, 3));
        assertEquals("300 " + unit(2), MapsNotificationReader.roundedDistanceText(app(), 91.44, 1));
        assertEquals("2.5 " + unit(1), MapsNotificationReader.roundedDistanceText(app(), 4023.35, 4));
    }

    @Test
    public void replaceAbbreviationsSpellsOutStreetTypes() {
        maps("200 m Turn left", null); // the first notification loads the map
        // Expansion keeps the surrounding punctuation ("St." to "Street.", "(Rd)" to "(Road)") and
        // also matches the upper-case "BLVD".
        assertEquals("Turn onto Main Street. then 5th Avenue, (Road) Boulevard",
                MapsNotificationReader.replaceAbbreviations("Turn onto Main St. then 5th Ave, (Rd) BLVD"));
    }

    @Test
    public void speedIsTheMedianOfTheLastTenSamples() {
        // Samples are (milliseconds, meters left); each step adds one second and subtracts the
        // listed drop, so the drops are 50, 10, 20 and -5 m.
        InstructionTracker t = new InstructionTracker();
        long time = 1000;
        double left = 10000;
        t.recordSample(time, left);
        for (double v : new double[]{50, 10, 20, -5}) {
            t.recordSample(time += 1000, left -= v);
        }
        // After these four drops the tracker still reports zero speed, and the estimate is then
        // 9.99999999E08 rather than the result of a division by zero.
        assertEquals(0.0, t.getMedianSpeed(), 0);
        assertEquals(9.99999999E08, t.estimateSecondsRemaining(), 0);
        t.recordSample(time += 1000, left -= 30);
        assertEquals(20.0, t.getMedianSpeed(), 1e-9);
        t.recordSample(time += 1000, left -= 40);
        assertEquals(30.0, t.getMedianSpeed(), 1e-9);
        // At a median of 30 m/s the estimate is the meters left divided by 30.
        assertEquals(left / 30, t.estimateSecondsRemaining(), 1e-9);
        // Six more drops, 1, 2, 3 and three of 100, bring the reported median back to 20.
        for (double v : new double[]{1, 2, 3, 100, 100, 100}) {
            t.recordSample(time += 1000, left -= v);
        }
        assertEquals(20.0, t.getMedianSpeed(), 1e-9);
    }
}
