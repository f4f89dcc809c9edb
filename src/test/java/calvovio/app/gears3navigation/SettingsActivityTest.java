/*
 * Robolectric tests of SettingsActivity that build the activity, tap rows through the list as a
 * user would, and check which preferences are listed, what each change sends to the watch, which
 * dialogs open and how the location permission answer sets the speed box. The @Before method
 * resets the static flags that the activity reads when it trims the list (speaker, screen shape,
 * access, pending permission, maps present), so tests stay independent. Watch traffic is read from
 * the fake Watch's received texts, and system answers are delivered through the shadow activity.
 */
package calvovio.app.gears3navigation;

import static android.Manifest.permission.*;
import static calvovio.app.gears3navigation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.sdk.accessory.Watch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void reset() {
        // These flags decide which preferences the activity removes or disables.
        WatchSettingsManager.voiceOutputSupported = true;
        WatchSettingsManager.displayIsCircular = 1;
        WatchSettingsManager.prefUpdated = false;
        AdministrationActivity.accessGranted = false;
        SettingsActivity.speedPermissionPending = false;
        WatchMessenger.mapsPresent = false;
    }

    @Test
    public void showsTrimmedListAndSendsEachChangeToWatch() throws Exception {
        // Starts the listener and connects a watch so that preference changes have somewhere to
        // go.
        startListener();
        connectWatchToProvider("SM-R760");
        idleFor(3);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(s.findPreference("preferences_checkbox_speed"));
        // The rotate option is listed only because the @Before method makes the screen round.
        assertNotNull("round watch", s.findPreference("preferences_listpref_rotateByRing"));
        // None of these keys is listed with the default flags.
        for (String k : new String[] {"colorbg", "colortext", "preferences_checkbox_streetfirst", "preferences_carmode",
                "preferences_checkbox_closewatchapp", "preferences_listpref_helpwithtranslation"}) {
            assertNull(k, s.findPreference(k));
        }

        int n = Watch.receivedTexts().size();
        // One tap sends exactly one text; it carries the toggled autostart value (now false) and
        // also the ETA mode, here "eta_time".
        click(s, "preferences_checkbox_autostart_watch");
        List<String> texts = Watch.receivedTexts();
        assertEquals(n + 1, texts.size());
        JSONObject sent = new JSONObject(texts.get(n));
        assertFalse(sent.getBoolean("preferences_checkbox_autostart_watch"));
        assertEquals("eta_time", sent.getString("preferences_listpref_eta"));

        // A change sent by the watch checks the box, and none of the texts sent after the tap
        // contains the debug key, so the change is not echoed back.
        Watch.send("{\"preferences_checkbox_debug\":true}");
        idle();
        assertTrue("box follows the watch", ((CheckBoxPreference) s.findPreference("preferences_checkbox_debug")).isChecked());
        for (String t : Watch.receivedTexts().subList(n + 1, Watch.receivedTexts().size())) {
            assertFalse("not sent back: " + t, t.contains("preferences_checkbox_debug"));
        }

        // The battery row starts the system request to ignore battery optimisations for this
        // package.
        click(s, "preferences_checkbox_dozewhitelist");
        Intent battery = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app().getPackageName(), battery.getDataString());
    }

    @Test
    public void trimFollowsSpeakerScreenShapeBatteryAndAccess() {
        // No speaker, a square screen, access granted and the app already exempt from battery
        // optimisations.
        WatchSettingsManager.voiceOutputSupported = false;
        WatchSettingsManager.displayIsCircular = 0;
        AdministrationActivity.accessGranted = true;
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        Preference voice = s.findPreference("preferences_checkbox_voiceoutput");
        // Voice output stays listed but disabled, with a summary saying the watch has no speaker.
        assertFalse(voice.isEnabled());
        assertEquals(app().getString(R.string.watch_has_no_speaker), voice.getSummary());
        assertNull(s.findPreference("preferences_listpref_rotateByRing"));
        Preference doze = s.findPreference("preferences_checkbox_dozewhitelist");
        // The battery row is disabled and says it is done once the exemption is in place.
        assertFalse(doze.isEnabled());
        assertEquals(app().getString(R.string.pref_dozewhitelist_done), doze.getSummary());
        // The translation row, absent without access, is listed here and opens a chooser.
        click(s, "preferences_listpref_helpwithtranslation");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(s).getNextStartedActivity().getAction());
    }

    @Test
    public void dialogsOpenOnTheirPreferencesAndClockFollowsEta() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String[][] dialogs = {{"preferences_checkbox_herewego", app().getString(R.string.pref_herewego_text)},
                {"preferences_listpref_rotateByRing", app().getString(R.string.pref_rotate_text)},
                {"preferences_checkbox_force_foreground", app().getString(R.string.pref_force_foreground_text)}};
        // Each of these rows opens an alert dialog whose first child view shows that preference's
        // text.
        for (String[] d : dialogs) {
            click(s, d[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d[0], dialog.isShowing());
            assertEquals(d[1], ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString());
            dialog.dismiss();
        }
        // A second tap turns the option off; the latest dialog is then the one dismissed above,
        // which is not showing.
        click(s, "preferences_checkbox_herewego");
        assertFalse("no dialog when turned off", ShadowAlertDialog.getLatestAlertDialog().isShowing());

        CheckBoxPreference clock = (CheckBoxPreference) s.findPreference("preferences_checkbox_clock");
        ListPreference eta = (ListPreference) s.findPreference("preferences_listpref_eta");
        // Unchecking the clock sets the ETA mode to "true", both in the list and in stored
        // preferences.
        click(s, "preferences_checkbox_clock");
        assertEquals("true", eta.getValue());
        assertEquals("true", prefs().getString("preferences_listpref_eta", null));
        // Choosing a mode that adds more than the ETA checks the clock box again.
        eta.setValue("eta_time");
        assertTrue(clock.isChecked());
        assertTrue(prefs().getBoolean("preferences_checkbox_clock", false));
    }

    @Test
    public void speedAsksForLocationAndFollowsTheAnswer() {
        startListener();
        WatchMessenger.mapsPresent = true;
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        CheckBoxPreference speed = (CheckBoxPreference) s.findPreference("preferences_checkbox_speed");
        // Fine and background location are requested together.
        String[] perms = {ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION};

        click(s, "preferences_checkbox_speed");
        PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
        // Request code 8.
        assertEquals(8, asked.requestCode);
        assertArrayEquals(perms, asked.requestedPermissions);
        // Both denied (-1), so the box stays unchecked and false is stored.
        answer(s, perms, -1, -1);
        assertFalse(speed.isChecked());
        assertFalse(prefs().getBoolean("preferences_checkbox_speed", true));

        // Grants fine and coarse location on the shadow, then answers with fine granted (0) and
        // background denied.
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        click(s, "preferences_checkbox_speed");
        answer(s, perms, 0, -1);
        assertTrue(speed.isChecked());
        assertTrue(prefs().getBoolean("preferences_checkbox_speed", false));
        assertEquals(app().getString(R.string.pref_speed_subtitle), speed.getSummary());
        // The box is now on with the speed subtitle, and the tracker is registered for location
        // updates.
        assertTrue(shadowOf(NLService.locationTracker.locationManager).getRequestLocationUpdateListeners().contains(NLService.locationTracker));

        asked = shadowOf(s).getLastRequestedPermission();
        // A pending flag makes a pause followed by a resume ask again, and the flag is then
        // cleared.
        SettingsActivity.speedPermissionPending = true;
        c.pause().resume();
        idleFor(1);
        assertNotSame("asked again for background location", asked, shadowOf(s).getLastRequestedPermission());
        assertFalse(SettingsActivity.speedPermissionPending);
    }

    /** The system's permission dialog answers, as the framework delivers it. */
    private static void answer(SettingsActivity s, String[] perms, int... results) {
        // Returns the next activity started for a result (the permission request) with RESULT_OK
        // (-1) and the names and results extras; in results, 0 means granted and -1 denied.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, -1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The user taps the preference's row in the list. */
    private static void click(SettingsActivity s, String key) {
        ListView list = s.getListView();
        ListAdapter adapter = list.getAdapter();
        Preference pref = s.findPreference(key);
        // Finds the row by identity in the list adapter and clicks it with a null view; the test
        // fails if the preference is not listed, for example because it was trimmed.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail(key + " not listed");
    }
}
