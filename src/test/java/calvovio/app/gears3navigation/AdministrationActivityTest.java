/*
 * Robolectric tests drive the main setup screen through launch intents, taps on its link spans and
 * its options menu, then read back the activities it started, preferences, notifications and
 * dialogs. Each test starts from cleared default preferences, granted notification access, a fresh
 * session start time and cleared static flags, because AdministrationActivity keeps those flags in
 * static fields that outlive one activity instance. The helpers launch the activity as the
 * launcher does and collect started intents oldest first. They also turn a link's character range
 * into view coordinates, so a tap passes through the TextView's own touch dispatch.
 */
package calvovio.app.gears3navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdministrationActivityTest {

    /**
     * Static fields persist across tests in one JVM, so a red screen or intro flagged by one test
     * would otherwise change what the next test sees. The US default locale is the one under which
     * the setup test expects the feature_us picture.
     */
    @Before
    public void reset() {
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().clear().commit();
        TestHost.setNotificationAccess(true);
        // Setting the start to now makes elapsed session time zero, so the 90-second red-screen
        // check stays quiet unless a test backdates this value.
        AdministrationActivity.sessionStartTime = System.currentTimeMillis();
        AdministrationActivity.redScreenLaunched = false;
        AdministrationActivity.introRunning = false;
        Locale.setDefault(Locale.US);
    }

    @Test
    public void launcherShowsSetupText() {
        AdministrationActivity activity = Robolectric.buildActivity(AdministrationActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.textView);
        assertTrue(text.getText().toString().contains("help@navapp.example"));
    }

    @Test
    public void setupScreenLinksOpenTheirTargets() {
        // The manufacturer value adds the phone-specific link tapped near the end. The preset
        // shown flag means the dialog checked after that tap is the one the tap opened.
        ShadowBuild.setManufacturer("HUAWEI");
        prefs().edit().putBoolean("showedHuaweiDialog", true).commit();
        AdministrationActivity activity = launch();
        TextView tv = activity.findViewById(R.id.textView);
        String text = tv.getText().toString();
        assertTrue(text.contains(activity.getString(R.string.activity_manual2A)));
        assertTrue(text.contains(activity.getString(R.string.activity_notifications1)));
        assertFalse(text.contains(activity.getString(R.string.activity_companion2)));
        // Access was granted in reset, so this launch must not start the wizard; this call also
        // drains the launch's intents so each later started() sees only one tap.
        assertFalse(intentTo(started(), Intro.class.getName()));
        ImageView picture = activity.findViewById(R.id.imageViewFeature);
        assertEquals(R.drawable.feature_us, shadowOf(picture.getDrawable()).getCreatedFromResId());

        tap(tv, "google.navigation");
        assertEquals("market://details?id=" + TestHost.MAPS, started().get(0).getDataString());
        tap(tv, "settings.notifications");
        Intent settings = started().get(0);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + TestHost.MAPS, settings.getDataString());
        // Only the notification-settings tap has been counted by now; the store link tapped before
        // it left the counter unchanged.
        assertEquals(1, prefs().getLong("link_click_count", 0));
        tap(tv, "app.settings");
        assertTrue(intentTo(started(), SettingsActivity.class.getName()));
        tap(tv, "mail.support");
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser intent does, so
        // the mail fields are read from the inner intent.
        Intent mail = started().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@navapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("HUAWEI"));
        // the mail app reads the log file through the app's FileProvider
        assertEquals("content://calvovio.app.gears3navigation.fileprovider/logs/logs.txt",
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Without the read-grant flag the receiving mail app could not open the content URI it is
        // handed.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        tap(tv, "play.google.com");
        assertTrue(started().get(0).getDataString().contains("id=calvovio.app.gears3navigation"));
        tap(tv, "app.huawei");
        assertTrue(AdministrationActivity.specialPhoneDialog.isShowing());
        assertEquals(activity.getString(R.string.huaweiphone_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // a touch on plain text, off every link, opens nothing
        touch(tv, tv.getTotalPaddingLeft() + 1, tv.getTotalPaddingTop() + 1);
        // Nothing was drained after the manufacturer-link tap, so this list also covers that tap,
        // and an empty list shows it opened only the dialog.
        assertTrue(started().isEmpty());
    }

    @Test
    public void companionLinkWhileNoWatchApp() {
        prefs().edit().putBoolean("watchAppFound", false).commit();
        TextView tv = launch().findViewById(R.id.textView);
        // Drains the launch intents so that get(0) below is the companion tap's intent.
        started();
        tap(tv, "watch.companion.app");
        // With watchAppFound false the companion link points at the watch app's store page instead
        // of opening an installed app.
        assertEquals("https://galaxy.store/naviap", started().get(0).getDataString());
    }

    @Test
    public void featurePictureFollowsLanguageAndCountry() {
        // Each row holds a language, a country (empty for none) and the expected drawable name;
        // nl-NL expects the same feature_uk picture as en-GB.
        String[][] cases = {{"de", "", "feature_de"}, {"fr", "", "feature_fr"}, {"en", "GB", "feature_uk"},
                {"nl", "NL", "feature_uk"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            // Robolectric qualifiers take the resource form, such as "en-rGB", so resource lookup
            // matches the default locale set on the line above.
            RuntimeEnvironment.setQualifiers(c[1].isEmpty() ? c[0] : c[0] + "-r" + c[1]);
            ImageView picture = launch().findViewById(R.id.imageViewFeature);
            // The expected id is resolved by name per case, and the message c[0] + c[1], such as
            // "enGB", names the failing row.
            int expected = TestHost.app().getResources().getIdentifier(c[2], "drawable", TestHost.app().getPackageName());
            assertEquals(c[0] + c[1], expected, shadowOf(picture.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void menuOpensSettings() {
        AdministrationActivity activity = launch();
        // Drains the launch intents so only the menu click's intent is checked below.
        started();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertTrue(intentTo(started(), SettingsActivity.class.getName()));
    }

    @Test
    public void introWhileNotificationAccessMissing() {
        TestHost.setNotificationAccess(false);
        launch();
        assertTrue(intentTo(started(), Intro.class.getName()));
    }

    @Test
    public void redScreenAfter90SecondsWithoutNavigation() {
        // 80 s is under the 90-second limit, so no red screen is expected yet.
        AdministrationActivity.sessionStartTime = System.currentTimeMillis() - 80_000;
        launch();
        assertFalse(intentTo(started(), RedScreen.class.getName()));

        // At 100 s the limit is passed, but a detected navigation notification keeps the red
        // screen away and drops the notification-settings text from the screen.
        prefs().edit().putBoolean("mapsNotificationDetected", true).commit();
        AdministrationActivity.sessionStartTime = System.currentTimeMillis() - 100_000;
        TextView tv = launch().findViewById(R.id.textView);
        assertFalse(intentTo(started(), RedScreen.class.getName()));
        assertFalse(tv.getText().toString().contains(TestHost.app().getString(R.string.activity_notifications1)));

        // Same backdated start, because nothing resets it between launches, but detection is
        // cleared: the red screen starts, its flag is set, and the text gains red spans.
        prefs().edit().putBoolean("mapsNotificationDetected", false).commit();
        tv = launch().findViewById(R.id.textView);
        List<Intent> intents = started();
        assertTrue(intentTo(intents, RedScreen.class.getName()));
        assertTrue(AdministrationActivity.redScreenLaunched);
        Spanned text = (Spanned) tv.getText();
        boolean red = false;
        // The OR loop passes as soon as any foreground span is pure red; span order does not
        // matter.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            red |= span.getForegroundColor() == Color.RED;
        }
        assertTrue(red);
    }

    @Test
    public void monitorRedScreenPostsNotificationAfter120Seconds() {
        AdministrationActivity activity = launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs().edit().putBoolean("watchAppFound", false).commit();
        long before = System.currentTimeMillis();
        // 130 s is past the 120-second limit, yet with watchAppFound false no notification 1 is
        // posted; the call still restarts the session clock, moving the start to at least the time
        // taken before it.
        AdministrationActivity.sessionStartTime = before - 130_000;
        activity.monitorRedScreen();
        assertTrue(AdministrationActivity.sessionStartTime >= before);
        assertNull(shadowOf(nm).getNotification(1));

        prefs().edit().putBoolean("watchAppFound", true).putLong("link_click_count", 2).commit();
        AdministrationActivity.sessionStartTime = System.currentTimeMillis() - 130_000;
        // There is no further direct call, so the notification checks here rely on the monitor
        // having rescheduled itself, and idling one second runs it again. A link_click_count of 2
        // still keeps notification 1 from being posted.
        TestHost.idleFor(1);
        assertNull(shadowOf(nm).getNotification(1));

        // With the count lowered to 1, the next scheduled run posts notification 1, whose content
        // intent opens RedScreen, and sets redScreenLaunched.
        prefs().edit().putLong("link_click_count", 1).commit();
        TestHost.idleFor(1);
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        assertEquals(activity.getString(R.string.redScreenNotiTitle), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RedScreen.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(AdministrationActivity.redScreenLaunched);
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestHost.app());
    }

    /**
     * The package manager's launch intent mirrors a home-screen launch. Idling afterwards runs
     * work posted during setup, so the intents it starts are visible to started().
     */
    private static AdministrationActivity launch() {
        Intent launcher = TestHost.app().getPackageManager().getLaunchIntentForPackage(TestHost.app().getPackageName());
        AdministrationActivity activity = Robolectric.buildActivity(AdministrationActivity.class, launcher).setup().get();
        TestHost.idle();
        return activity;
    }

    /** Every activity started since the last call, oldest first. */
    private static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity hands back the most recent intent first, so inserting each one at
        // index 0 reverses them into oldest-first order.
        for (Intent i; (i = shadowOf(TestHost.app()).getNextStartedActivity()) != null; ) {
            intents.add(0, i);
        }
        return intents;
    }

    /**
     * Implicit intents such as store or settings URIs have no component, so they are skipped
     * instead of throwing on a null component.
     */
    private static boolean intentTo(List<Intent> intents, String className) {
        for (Intent i : intents) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    private static void tap(TextView tv, String target) {
        Spanned text = (Spanned) tv.getText();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (span.getURL().contains(target)) {
                // The midpoint of the span's character range keeps the tap inside the link. For a
                // span over offsets 10 to 20 the tap lands at offset 15.
                int off = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2;
                Layout layout = tv.getLayout();
                int line = layout.getLineForOffset(off);
                // Layout coordinates are relative to the text area, so the total padding is added
                // to reach view coordinates; y is the vertical middle of the line holding the
                // offset.
                touch(tv, layout.getPrimaryHorizontal(off) + tv.getTotalPaddingLeft(),
                        (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + tv.getTotalPaddingTop());
                return;
            }
        }
        // Fails the test when no span URL contains the target, for example when the current setup
        // hides that link.
        throw new AssertionError("no link " + target);
    }

    private static void touch(TextView tv, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make up the press-and-release the
        // TextView's link handling reacts to.
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets any activity start or dialog posted by the click run before the caller
        // inspects it.
        TestHost.idle();
    }
}
