/*
 * Robolectric tests walk the setup wizard (Intro) and RedScreen slide by slide, pressing buttons
 * by their visible text and checking the settings or store intent each step starts. slides() maps
 * each fragment to a letter by which description view it holds, so a string such as "ABCN" states
 * which slides the phone state produced, and current() picks the shown slide's letter. click()
 * clears earlier started intents before pressing and idles afterwards, so started() returns what
 * that press produced, or null. Reset clears AdministrationActivity's static instance and intro
 * flag and sets a manufacturer for which the wizard adds no phone-maker slide.
 */
package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    /**
     * Store page of the navigation app package, which DONE opens while that app is not installed.
     */
    private static final String STORE = "market://details?id=" + MAPS;

    @Before
    public void reset() {
        AdministrationActivity.currentInstance = null;
        AdministrationActivity.introRunning = false;
        // Build.MANUFACTURER is a static final field, so it is set through reflection; with this
        // value the expected slides contain no M.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
    }

    @Test
    public void launcherStartsIntroWhoseButtonsAndDoneAct() {
        setNotificationAccess(false);
        Robolectric.buildActivity(AdministrationActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
        // The launcher activity may start other activities before Intro, so intents are popped
        // until Intro's intent turns up or none are left.
        Intent intent = started();
        while (intent != null && !Intro.class.getName().equals(intent.getComponent().getClassName())) {
            intent = started();
        }
        assertNotNull("launcher starts Intro", intent);
        Intro intro = Robolectric.buildActivity(Intro.class, intent).setup().get();
        // Missing access gives Access, Battery, Companion and Navigation slides, with no
        // power-save or maker slide.
        assertEquals("ABCN", slides(intro));
        assertTrue(AdministrationActivity.introRunning);

        click(intro, R.string.button_allow);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", started().getAction());
        // Access is still missing, so Next opens the listener settings again instead of the wizard
        // silently moving on.
        next(intro);
        assertEquals("access still missing: asked again", "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                started().getAction());
        // After this second Next the wizard is on C. The press started the battery-exemption
        // request for this package and cleared askForBatterySaving.
        next(intro);
        Intent battery = started();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app().getPackageName(), battery.getDataString());
        assertFalse(prefs().getBoolean("askForBatterySaving", true));
        assertEquals("C", current(intro));
        // The install button and leaving the companion slide both open the watch app's store page.
        click(intro, R.string.button_install);
        assertEquals("https://galaxy.store/naviap", started().getDataString());
        next(intro);
        assertEquals("leaving the companion slide opens the store", "https://galaxy.store/naviap",
                started().getDataString());

        // With the navigation app not installed, DONE opens its store page, finishes the wizard
        // and clears introRunning.
        click(intro, "DONE");
        assertEquals(STORE, started().getDataString());
        assertTrue(intro.isFinishing());
        assertFalse(AdministrationActivity.introRunning);
    }

    @Test
    public void slidesFollowPhoneStateAndRefreshStatusMarksThemDone() {
        // Access granted, exemption held, power save on, a maker with its own slide, the watch app
        // found and navigation seen and installed: the expected slides are D, P, M and N, with no
        // battery or companion slide.
        setNotificationAccess(true);
        PowerManager pm = app().getSystemService(PowerManager.class);
        shadowOf(pm).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        shadowOf(pm).setIsPowerSaveMode(true);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        prefs().edit().putBoolean("watchAppFound", true).putBoolean("mapsNotificationDetected", true).apply();
        installMaps();
        Robolectric.buildActivity(AdministrationActivity.class).setup();
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();

        assertEquals("DPMN", slides(intro));
        // The wizard opens past the done access slide, on power save.
        assertEquals("access granted: moved past it", "P", current(intro));
        assertEquals(app().getString(R.string.xiaomiphone_title), text(intro, R.id.titlePhone));
        assertTrue(text(intro, R.id.descriptionPhone).startsWith(app().getString(R.string.xiaomiphone_message1)));
        assertEquals(app().getString(R.string.navislideDone), text(intro, R.id.descriptionNavislide));
        assertNotEquals(app().getString(R.string.powerDone), text(intro, R.id.descriptionPowermode));
        // With power save turned off, the next Next refreshes the status and the power-mode text
        // reads as done.
        shadowOf(pm).setIsPowerSaveMode(false);
        next(intro);
        assertEquals(app().getString(R.string.powerDone), text(intro, R.id.descriptionPowermode));

        shadowOf(app()).clearNextStartedActivities();
        click(intro, R.string.button_settings);
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        next(intro);
        click(intro, "DONE");
        // With the navigation app installed, DONE opens its navigation URI instead of the store.
        assertEquals("google.navigation:", started().getDataString());
    }

    @Test
    public void grantingAccessThenExemptionMovesTheWizardOn() {
        setNotificationAccess(false);
        // The controller is kept so that pause and resume can replay the user returning from the
        // settings screen.
        ActivityController<Intro> c = Robolectric.buildActivity(Intro.class).setup();
        Intro intro = c.get();
        click(intro, R.string.button_allow);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", started().getAction());

        setNotificationAccess(true);
        // Resuming with access now granted moves the wizard to Battery, marks access done and
        // hides its button. The exemption request only follows after 2 s, so started() is still
        // null here.
        c.pause().resume();
        assertEquals("B", current(intro));
        assertEquals(app().getString(R.string.notificationAccessDone), text(intro, R.id.descriptionAccess));
        assertEquals(View.GONE, intro.findViewById(R.id.buttonAccess).getVisibility());
        assertNull("battery request waits 2 s", started());
        idleFor(2);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().getAction());

        // Once the exemption is granted, one idle second lets the wizard's polling notice it and
        // move on to C, without asking a second time.
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        idleFor(1);
        assertEquals("C", current(intro));
        assertEquals(app().getString(R.string.energySavingDone), text(intro, R.id.descriptionBattery));
        assertNull("asked only once", started());
    }

    @Test
    public void batteryRequestWithoutHandlerKeepsTheWizardAndPollingEndsWithIt() {
        setNotificationAccess(false);
        ActivityController<Intro> c = Robolectric.buildActivity(Intro.class).setup();
        Intro intro = c.get();
        shadowOf(app()).checkActivities(true); // no app on this phone takes the exemption request
        setNotificationAccess(true);
        c.pause().resume(); // leaving the first slide asks after 2 s
        idleFor(2);
        // Even though no activity takes the request, it still clears askForBatterySaving and the
        // wizard keeps running.
        assertFalse(prefs().getBoolean("askForBatterySaving", true));
        next(intro);
        next(intro);
        // The flag is re-armed so that the next resume asks again.
        prefs().edit().putBoolean("askForBatterySaving", true).commit();
        c.pause().resume(); // back on the wizard after the third slide: asks after 2 s
        idleFor(2);
        assertFalse(prefs().getBoolean("askForBatterySaving", true));
        // The unhandled request neither moves the wizard off Navigation nor ends it.
        assertEquals("N", current(intro));

        // With resolution checks off, the request is recorded as a started intent again.
        shadowOf(app()).checkActivities(false);
        prefs().edit().putBoolean("askForBatterySaving", true).commit();
        c.pause().resume();
        idleFor(2);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().getAction());
        // After destroy and one more idle second, Duration.ZERO from the main looper means no task
        // is left pending there.
        c.pause().stop().destroy();
        idleFor(1);
        assertEquals("the exemption poll ends with the wizard", Duration.ZERO,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void redScreenOpensMapsSettingsThenStore() {
        // The key extra set to 1 makes RedScreen show its own slide rather than hand off.
        RedScreen red = Robolectric.buildActivity(RedScreen.class,
                new Intent(app(), RedScreen.class).putExtra("key", 1)).setup().get();
        View slide = red.getCurrentSlide().requireView();
        assertTrue(slide.isShown());
        assertNotNull(find(slide, app().getString(R.string.redScreenText)));

        click(red, R.string.button_allow);
        Intent details = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + MAPS, details.getDataString());
        click(red, "DONE");
        assertEquals(STORE, started().getDataString());
        assertTrue(red.isFinishing());
        // The allow button and DONE each count as one link click, giving 2.
        assertEquals(2, prefs().getLong("link_click_count", 0));
    }

    @Test
    public void redScreenWithNavigationSeenOrInstalled() {
        prefs().edit().putBoolean("mapsNotificationDetected", true).apply();
        installMaps();
        // With navigation seen and installed, RedScreen forwards to AdministrationActivity with
        // key 1 and finishes itself.
        RedScreen red = Robolectric.buildActivity(RedScreen.class).setup().get();
        Intent back = started();
        assertEquals(AdministrationActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("key", 0));
        assertTrue("back from there does not return here", red.isFinishing());
        click(red, "DONE");
        assertEquals("google.navigation:", started().getDataString());
    }

    private static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Registers the package with the shadow package manager so the app sees the navigation app as
     * installed.
     */
    private static void installMaps() {
        PackageInfo p = new PackageInfo();
        p.packageName = MAPS;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = MAPS;
        shadowOf(app().getPackageManager()).installPackage(p);
    }

    /** One letter a slide: Access, Battery, Power save, Companion, phone Maker, Navigation, D = access done. */
    private static String slides(AppIntro a) {
        // The order here matches the letter string below, so index k picks the slide's letter. A
        // fragment whose first match is descriptionBattery (k = 1) gives 'B', and a fragment
        // matching none reaches k = 6, giving 'D'.
        int[] ids = {R.id.descriptionAccess, R.id.descriptionBattery, R.id.descriptionPowermode,
                R.id.descriptionCompanion, R.id.descriptionPhone, R.id.descriptionNavislide};
        StringBuilder s = new StringBuilder();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            int k = 0;
            while (k < ids.length && f.requireView().findViewById(ids[k]) == null) {
                k++;
            }
            s.append("ABPCMND".charAt(k));
        }
        return s.toString();
    }

    private static String current(AppIntro a) {
        List<Fragment> all = a.getSupportFragmentManager().getFragments();
        // Both strings come from the same fragment list, so the current slide's index in that list
        // is also its position in the letter string.
        return String.valueOf(slides(a).charAt(all.indexOf(a.getCurrentSlide())));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void next(Activity a) {
        click(a, "NEXT");
    }

    private static void click(Activity a, int text) {
        click(a, app().getString(text));
    }

    private static void click(Activity a, String text) {
        shadowOf(app()).clearNextStartedActivities();
        // performClick on a null result throws, so a missing or hidden button fails the test at
        // this point.
        find(a.getWindow().getDecorView(), text).performClick();
        idle();
    }

    private static View find(View v, String text) {
        // GONE or INVISIBLE views and their children are skipped, so only a visible button with
        // the text can be pressed.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters of any CharSequence, so styled or spanned button
        // text still matches plain text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The search is depth first, and the first match in child order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
