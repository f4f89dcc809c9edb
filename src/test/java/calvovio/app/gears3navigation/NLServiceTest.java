/*
 * Robolectric tests that drive NLService through the TestHost helpers and a fake Watch, which
 * records each text sent to the watch as a JSON string. A test posts navigation notifications with
 * a chosen age, then reads Watch.receivedTexts to see what was relayed, skipped, cleared or ended.
 * Because the service relays only notifications newer than the last one, ages within a test go
 * down from post to post. Shared state is reset before each test, and afterwards the watch is
 * detached, the listener destroyed and the static service instances cleared, so that the next test
 * starts fresh services.
 */
package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.samsung.android.sdk.accessory.Watch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The navigation relay, the speed and the terminate alarm, from the listener service. */
@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {

    /**
     * Distance followed by instruction; tests look for "200 m" in the distance field and the rest
     * in the instruction field.
     */
    private static final String TURN = "200 m Turn left onto Main St";
    /**
     * Set by connected or startListener; tearDown destroys it when present.
     */
    private NLService nl;

    @Before
    public void reset() {
        resetLinkState();
    }

    @After
    public void tearDown() {
        detachWatch();
        if (nl != null) {
            nl.onDestroy();
        }
        ProviderServiceNew.instance = null;
        ConsumerServiceNew.instance = null;
    }

    /**
     * Grants notification access, starts the listener, connects a watch model and sends the hello,
     * then idles so the handshake finishes before anything is posted.
     */
    private NLService connected() {
        setNotificationAccess(true);
        nl = startListener();
        connectWatchToProvider("SM-R760");
        Watch.send(WATCH_HELLO);
        idleFor(3);
        return nl;
    }

    /** A navigation notification posted ageMs ago (the app only relays ones newer than the last). */
    private static StatusBarNotification nav(String pkg, String title, long ageMs) {
        // Builds the notification through the shared helper, then copies it into a
        // StatusBarNotification whose post time is now minus ageMs.
        StatusBarNotification s = navigationNotification(pkg, title, null, "10 min · 5.2 km · 14:35 ETA",
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        return new StatusBarNotification(pkg, pkg, s.getId(), null, s.getUid(), 0, s.getNotification(),
                s.getUser(), null, System.currentTimeMillis() - ageMs);
    }

    private static int sent() {
        return Watch.receivedTexts().size();
    }

    /**
     * Parses the most recent text sent to the watch; it throws if nothing has been sent.
     */
    private static JSONObject last() throws Exception {
        List<String> texts = Watch.receivedTexts();
        return new JSONObject(texts.get(texts.size() - 1));
    }

    /**
     * Exact string match against only the texts received from index from onward.
     */
    private static boolean sentSince(int from, String json) {
        List<String> texts = Watch.receivedTexts();
        return texts.subList(from, texts.size()).contains(json);
    }

    private void remove(StatusBarNotification sbn) {
        // Cancels the notification and then delivers the removal callback by hand, then idles so
        // the service's queued work runs.
        nl.cancelNotification(sbn.getKey());
        nl.onNotificationRemoved(sbn);
        idle();
    }

    @Test
    public void relaysNavigationToWatchAndIdleScreenOnRemoval() throws Exception {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // An unrelated notification with id 1 from the app itself, used below to check that
        // relaying navigation clears it.
        nm.notify(1, new Notification.Builder(app(), "x").setSmallIcon(R.drawable.notification_icon).build());
        assertNotNull(shadowOf(nm).getNotification(1));
        connected();

        // 20 s old, so the later post at 10 s old counts as newer.
        StatusBarNotification first = post(nl, nav(MAPS, TURN, 20000));
        JSONObject screen = last();
        assertTrue(screen.getString("distance").contains("200 m"));
        assertTrue(screen.getString("instruction").contains("Turn left onto Main St"));
        assertTrue(screen.getString("eta").contains("14:35"));
        assertTrue(screen.getString("icon").contains("data:image/png;base64,"));
        // Relaying navigation removed notification 1 and recorded in preferences that a maps
        // notification was seen.
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("mapsNotificationDetected", false));

        // Removal clears mapsPresent and sends an idle screen that shows the wait text with no
        // distance.
        remove(first);
        screen = last();
        assertFalse(WatchMessenger.mapsPresent);
        assertTrue(screen.getString("instruction").contains(app().getString(R.string.nav_wait)));
        assertFalse(screen.getString("distance").contains("200 m"));

        // a newer one starting a new session brings the watch app to the front again
        int from = sent();
        post(nl, nav(MAPS, "50 m Turn right onto Elm St", 10000));
        // The launch request must be among the texts sent by this post, not merely the last one.
        assertTrue(sentSince(from, "{\"p_launch\":\"1\"}"));
        assertTrue(last().getString("instruction").contains("Turn right onto Elm St"));
    }

    /**
     * Passes only if the post sends nothing and mapsPresent stays false; this relies on
     * mapsPresent being false beforehand.
     */
    private void assertIgnored(StatusBarNotification sbn) {
        int from = sent();
        post(nl, sbn);
        assertEquals(from, sent());
        assertFalse(WatchMessenger.mapsPresent);
    }

    @Test
    public void skipsOtherAppsSharedLocationAssistantAndCarMode() throws Exception {
        connected();
        // Ages fall from 50 s to 20 s, so each post is newer than the last and is skipped for its
        // content, not its age.
        assertIgnored(nav("com.example.notnavigation", TURN, 50000));
        assertIgnored(nav(MAPS, app().getString(R.string.sharedLocation) + " with Ann", 40000));
        assertIgnored(nav(MAPS, "Connected to " + app().getString(R.string.androidAutoIdentifier2), 30000));
        // With car mode on, even a normal turn is skipped until preferences_carmode is set.
        app().getSystemService(UiModeManager.class).enableCarMode(0);
        assertIgnored(nav(MAPS, TURN, 20000));

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("preferences_carmode", true).commit();
        post(nl, nav(MAPS, TURN, 10000));
        assertTrue(WatchMessenger.mapsPresent);
        assertTrue(last().getString("distance").contains("200 m"));
    }

    @Test
    public void warnsOnceAWeekAboutDelayInPowerSaveMode() {
        // No watch is connected here; only the local warning notification with id 3 is checked.
        nl = startListener();
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // Two posts outside power save mode raise no warning.
        post(nl, nav(MAPS, TURN, 60000));
        post(nl, nav(MAPS, TURN, 50000));
        assertNull(shadowOf(nm).getNotification(3));

        shadowOf(app().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        // In power save mode the next post raises warning 3 and stores the time of the warning.
        post(nl, nav(MAPS, TURN, 40000));
        Notification warning = shadowOf(nm).getNotification(3);
        assertNotNull(warning);
        assertTrue(warning.extras.getString(Notification.EXTRA_TITLE).contains(app().getString(R.string.delayDetectedTitle)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getLong("timeLastDelayNotification", 0) > 0);

        nm.cancel(3);
        // With the stored time this recent, a further post does not raise the warning again, even
        // after it was cancelled.
        post(nl, nav(MAPS, TURN, 30000));
        assertNull(shadowOf(nm).getNotification(3));
    }

    @Test
    public void isNotificationListenerEnabledRule() {
        setNotificationAccess(true);
        assertTrue(WatchMessenger.isNotificationListenerEnabled(app()));
        String other = "com.example.other/com.example.other.Listener";
        // The setting is a colon-separated list of component names; a list naming only another
        // listener gives false.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners", other);
        assertFalse(WatchMessenger.isNotificationListenerEnabled(app()));
        // Adding this package's NLService component to the list makes it true again.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                other + ":" + app().getPackageName() + "/" + NLService.class.getName());
        assertTrue(WatchMessenger.isNotificationListenerEnabled(app()));
        setNotificationAccess(false);
        assertFalse(WatchMessenger.isNotificationListenerEnabled(app()));
    }

    /** Hours after appStartTime, the alarm the app scheduled fires and the system starts the service with it. */
    private boolean terminatesAfter(double hours) throws Exception {
        // E.g. hours = 2.5 moves the start back 9,000,000 ms.
        WatchMessenger.appStartTime = System.currentTimeMillis() - (long) (hours * 3600_000);
        int from = sent();
        // Cleared so that getNextStartedService returns the intent that the alarm started.
        shadowOf(app()).clearStartedServices();
        // Fires the PendingIntent of the next scheduled alarm, and the next line passes the
        // resulting intent to onStartCommand by hand.
        shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        nl.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        idle();
        return sentSince(from, "{\"p_terminate\":\"1\"}");
    }

    @Test
    public void alarmTerminatesWatchAppAfterHalfTheHoursWithoutNavigation() throws Exception {
        connected();
        // The threshold is half of autoTerminateHours: 0.1 hour below it sends no terminate, 0.1
        // hour above it does.
        double half = NLService.autoTerminateHours / 2;
        assertFalse(terminatesAfter(half - 0.1));
        assertTrue(terminatesAfter(half + 0.1));

        // While a navigation notification is active, no terminate is sent even well past the
        // threshold.
        StatusBarNotification sbn = post(nl, nav(MAPS, TURN, 0));
        assertFalse(terminatesAfter(2 * half + 1));
        remove(sbn);
        // After the notification is removed and the watch is disconnected, no terminate text
        // reaches the watch.
        Watch.closeConnections();
        idle();
        assertFalse(terminatesAfter(2 * half + 1));
    }

    @Test
    public void gpsFixesGiveSpeedAndUnitWhileNavigating() {
        // Location permissions must be granted before the listener starts, so that tracking can
        // begin when navigation is posted.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        nl = startListener();
        post(nl, nav(MAPS, TURN, 0));
        LocationTracker tracker = NLService.locationTracker;
        Location fix = new Location("gps");
        fix.setSpeed(10f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        // The tracker keeps the fix speed in metres per second and writes the units preference.
        assertEquals(10.0, tracker.speedMps, 1e-6);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).contains("preferences_checkbox_units"));

        // The unit label follows the units checkbox: false gives the km/h string and true the mph
        // string, lower-cased with spaces removed.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("preferences_checkbox_units", false).commit();
        tracker.onLocationChanged(fix);
        assertEquals(app().getString(R.string.kmh).toLowerCase().replace(" ", ""), tracker.unitLabel);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("preferences_checkbox_units", true).commit();
        tracker.onLocationChanged(fix);
        assertEquals(app().getString(R.string.mph).toLowerCase().replace(" ", ""), tracker.unitLabel);

        // A fix 1.5 s old keeps its speed; at 3 s old the speed drops to 0.
        tracker.lastFixTime = System.currentTimeMillis() - 1500;
        tracker.updateSpeedDisplay();
        assertEquals(10.0, tracker.speedMps, 1e-6);
        tracker.lastFixTime = System.currentTimeMillis() - 3000;
        tracker.updateSpeedDisplay();
        assertEquals(0.0, tracker.speedMps, 1e-6);
    }
}
