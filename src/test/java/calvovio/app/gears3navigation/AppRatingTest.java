/*
 * Robolectric tests cover the rating prompt that follows a watch-app close and the licence-failure
 * counter. Each test connects a simulated watch to the provider, backdates
 * WatchMessenger.lastSentTime and then feeds the watch's terminate event. Depending on that
 * backdating and on whether a navigation notification was posted, the close yields notification 2,
 * a dialog on the next AdministrationActivity start, or nothing. The rating tests then answer the
 * prompt through its notification actions or dialog buttons and check userWantsAppRater and the
 * started store intent. Setup seeds launch_count and a last-prompt time, and tearDown detaches the
 * watch so one test's connection does not leak into the next.
 */
package calvovio.app.gears3navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.samsung.android.sdk.accessory.Watch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** App rating (notification, its actions, the in-app dialog) and the licence check. */
@RunWith(RobolectricTestRunner.class)
public class AppRatingTest {

    /**
     * The terminate event the watch side sends when its app closes; Watch.send delivers it to the
     * phone side.
     */
    private static final String CLOSE = "{\"event\":\"TERMINATE\"}";
    private static final long MINUTE = 60_000;

    @Before
    public void reset() {
        // 8 * 1440 minutes puts the last prompt eight days before now; launch_count starts at 5 so
        // the connect step's increment is visible.
        prefs().edit().clear().putLong("launch_count", 5)
                .putLong("timeLastAppRaterDialog", System.currentTimeMillis() - 8 * 1440 * MINUTE).commit();
        TestHost.setNotificationAccess(true);
        TestHost.resetLinkState();
        // The counter is static, so without this reset the licence test would start above the
        // single failure it expects after connecting.
        AppInfo.consecutiveFailures = 0;
        AdministrationActivity.sessionStartTime = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        TestHost.detachWatch();
    }

    @Test
    public void ratingNotificationWhenWatchAppClosesAfterLongSession() {
        TestHost.startListener();
        connect();
        // Connecting counts as one launch, taking the seeded 5 to 6.
        assertEquals(6, prefs().getLong("launch_count", 0));

        // The first close, with the last send 95 minutes back, posts no notification 2; the second
        // close, 45 minutes back, is the one that posts it.
        closeWatchAppAfter(95);
        assertNull(shadowOf(nm()).getNotification(2));

        closeWatchAppAfter(45);
        Notification n = shadowOf(nm()).getNotification(2);
        assertNotNull(n);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith(str(R.string.appRaterTitle)));
        assertEquals(str(R.string.appRaterMessage), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
        assertEquals(str(R.string.appRaterYes), n.actions[0].title.toString());
        assertEquals(str(R.string.appRaterLater), n.actions[1].title.toString());
        assertEquals(str(R.string.appRaterNo), n.actions[2].title.toString());
        assertEquals("market://details?id=" + TestHost.app().getPackageName(),
                shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // Posting the prompt stamps timeLastAppRaterDialog with the current time, so it lies less
        // than a minute in the past.
        assertTrue(System.currentTimeMillis() - prefs().getLong("timeLastAppRaterDialog", 0) < MINUTE);
        // With no navigation notification posted, the close does not leave the messenger in its
        // terminating state, unlike the in-app dialog test.
        assertFalse(WatchMessenger.isTerminating);
    }

    @Test
    public void notificationActionsAnswerTheRater() throws Exception {
        TestHost.startListener();
        connect();
        closeWatchAppAfter(45);
        Notification.Action[] actions = shadowOf(nm()).getNotification(2).actions;
        // Clears the intents started so far so that later getNextStartedActivity calls see only
        // what the actions start.
        shadowOf(TestHost.app()).clearNextStartedActivities();

        // An unrecognised action value leaves notification 2 in place.
        broadcast(new Intent(TestHost.app(), ActionReceiver.class).putExtra("action", "maybe"));
        assertNotNull(shadowOf(nm()).getNotification(2));

        // The action index follows the button order checked above. Later (1) removes the
        // notification, keeps userWantsAppRater and starts nothing. No (2) turns the prompt off,
        // and Yes (0) turns it off and opens this package's store page.
        actions[1].actionIntent.send();
        TestHost.idle();
        assertNull(shadowOf(nm()).getNotification(2));
        assertTrue(prefs().getBoolean("userWantsAppRater", true));
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());

        actions[2].actionIntent.send();
        TestHost.idle();
        assertFalse(prefs().getBoolean("userWantsAppRater", true));
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());

        // The preference is re-enabled so that Yes turning it off again can be observed.
        prefs().edit().putBoolean("userWantsAppRater", true).commit();
        actions[0].actionIntent.send();
        TestHost.idle();
        assertFalse(prefs().getBoolean("userWantsAppRater", true));
        assertEquals("market://details?id=" + TestHost.app().getPackageName(),
                shadowOf(TestHost.app()).getNextStartedActivity().getDataString());

        // This action value opens a URI with the gearmanager scheme.
        broadcast(new Intent(TestHost.app(), ActionReceiver.class).putExtra("action", "SAMSUNG"));
        assertTrue(shadowOf(TestHost.app()).getNextStartedActivity().getDataString().startsWith("gearmanager://"));
    }

    @Test
    public void inAppRatingDialogAfterWatchAppClosesDuringNavigation() {
        NLService listener = TestHost.startListener();
        connect();
        // With a navigation notification posted first, the close defers the prompt: no
        // notification 2, and the messenger stays in its terminating state.
        TestHost.post(listener, TestHost.navigationNotification(TestHost.MAPS, "200 m", "Turn left onto Main St",
                "10 min · 5.2 km · 14:35 ETA", null));
        closeWatchAppAfter(45);
        assertNull(shadowOf(nm()).getNotification(2));
        assertTrue(WatchMessenger.isTerminating);

        // Starting the main screen shows the deferred dialog and clears the terminating state.
        ActivityController<AdministrationActivity> admin = Robolectric.buildActivity(AdministrationActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(str(R.string.appRaterTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(str(R.string.appRaterMessage), shadowOf(dialog).getMessage().toString());
        assertFalse(WatchMessenger.isTerminating);
        // The neutral button is Later here, so the prompt stays enabled for the next close.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestHost.idle();
        assertTrue(prefs().getBoolean("userWantsAppRater", true));

        closeWatchAppAfter(45);
        // A second close followed by pause and resume shows the dialog again on resume. The
        // positive button then turns the prompt off and opens the store page.
        admin.pause().resume();
        shadowOf(TestHost.app()).clearNextStartedActivities();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertFalse(prefs().getBoolean("userWantsAppRater", true));
        assertEquals("market://details?id=" + TestHost.app().getPackageName(),
                shadowOf(TestHost.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void onlyReason561CountsAsLicenceFailure() {
        TestHost.startListener();
        connect();
        // Connecting records one licence failure. It is mirrored as the string "1" in
        // ProviderServiceNew.adminPreferences and not in the app's own administration-preferences
        // file.
        assertEquals(1, AppInfo.consecutiveFailures);
        assertEquals("1", ProviderServiceNew.adminPreferences.getString("license_checks_failed_in_a_row"));
        assertFalse(TestHost.app().getSharedPreferences("administration-preferences", Context.MODE_PRIVATE)
                .contains("license_checks_failed_in_a_row"));
        AppInfo callback = new AppInfo();
        // Denial reason 291 leaves the counter alone and only 561 adds one; an acceptance resets
        // it to 0, and the mirrored string follows each change.
        callback.onDenied(291);
        assertEquals(1, AppInfo.consecutiveFailures);
        callback.onDenied(561);
        assertEquals(2, AppInfo.consecutiveFailures);
        assertEquals("2", ProviderServiceNew.adminPreferences.getString("license_checks_failed_in_a_row"));
        callback.onAccepted(256);
        assertEquals(0, AppInfo.consecutiveFailures);
        assertEquals("0", ProviderServiceNew.adminPreferences.getString("license_checks_failed_in_a_row"));
    }

    private static void connect() {
        TestHost.connectWatchToProvider("SM-R760");
        // Three idle seconds give the connection work scheduled after the connect time to run
        // before the test checks its effects.
        TestHost.idleFor(3);
    }

    private static void closeWatchAppAfter(int minutes) {
        // minutes * MINUTE widens to long, so there is no int overflow. The backdated last-send
        // time sets how long ago the watch was last messaged when the close arrives.
        WatchMessenger.lastSentTime = System.currentTimeMillis() - minutes * MINUTE;
        Watch.send(CLOSE);
        TestHost.idle();
    }

    private static void broadcast(Intent intent) {
        TestHost.app().sendBroadcast(intent);
        TestHost.idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestHost.app());
    }

    private static NotificationManager nm() {
        return (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String str(int id) {
        return TestHost.app().getString(id);
    }
}
