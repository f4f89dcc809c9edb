package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.Watch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** The watch connection, both agents, and sendPayload's merge. */
@RunWith(RobolectricTestRunner.class)
public class WatchConnectionTest {
    private static final String MODEL = "SM-R760";

    @Before
    public void reset() {
        resetLinkState();
        WatchSettingsManager.lastMapsLaunchTime = 0;
        WatchSettingsManager.prefUpdated = false;
        AdministrationActivity.updateCompanionPending = false;
        NLService.prefs = null;
        setNotificationAccess(true);
    }

    @After
    public void tearDown() {
        detachWatch();
    }

    @Test
    public void providerConnectionSendsScreenThenSettingsAndAppliesWatchMessage() throws Exception {
        prefs().edit().putString("preferences_listpref_vibduration", "1").commit();
        startListener();
        connectWatchToProvider(MODEL);
        assertTrue(WatchMessenger.providerSessionActive);
        assertEquals(1, prefs().getLong("launch_count", 0));
        assertEquals(MODEL, WatchSettingsManager.watchModel);
        assertEquals("INITIAL", new JSONObject(last()).getString("p_event"));
        assertEquals("1", ProviderServiceNew.adminPreferences.getString("license_checks_failed_in_a_row"));
        assertFalse(last().contains("preferences_listpref_vibduration"));
        idleFor(2);
        assertEquals("1", new JSONObject(last()).getString("preferences_listpref_vibduration"));

        int before = Watch.receivedTexts().size();
        Watch.send("{\"event\":\"INITIAL\",\"status\":\"CONSUMER\",\"screen\":\"on\",\"device_watchResoultionHeight\":300,"
                + "\"device_watchResoultionWidth\":300,\"preferences_checkbox_clock\":false,\"no_such_key\":5}");
        idle();
        assertEquals(300, prefs().getInt("device_watchResoultionWidth", 0));
        assertFalse(prefs().getBoolean("preferences_checkbox_clock", true));
        assertTrue(WatchSettingsManager.prefUpdated);
        assertFalse(prefs().contains("no_such_key"));
        assertEquals("CONSUMER", WatchSettingsManager.watchStatus);
        assertTrue(Watch.receivedTexts().size() > before);
        assertTrue(last().contains("width:300px"));
    }

    @Test
    public void consumerConnectsWhenNavigationStartsAndResetsWhenLost() {
        NLService listener = startListener();
        Watch.attach(MODEL);
        post(listener, navigationNotification(MAPS, "200 m Turn left onto Main St", null,
                "10 min · 5.2 km · 14:35 ETA", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        assertTrue(WatchMessenger.consumerSessionActive);
        assertFalse(WatchMessenger.providerSessionActive);
        assertEquals(1, prefs().getLong("launch_count", 0));
        assertTrue(prefs().getBoolean("watchAppFound", false));
        assertTrue(Watch.receivedTexts().get(0).contains("Main St"));

        WatchMessenger.lastSentTime = System.currentTimeMillis() - 10_000;
        Watch.closeConnections();
        idle();
        assertFalse(WatchMessenger.consumerSessionActive);
        assertEquals(513, WatchSettingsManager.lastConnectionLostReason);
        assertFalse(WatchMessenger.isFirstRun);
    }

    @Test
    public void noWatchOrNoWatchAppLeadsToUpdateCompanionNotice() {
        startListener();
        NLService.consumerService.findPeers();
        idle();
        assertFalse(WatchMessenger.consumerSessionActive);
        assertNull(shadowOf(app()).getNextStartedActivity());

        Watch.attach(MODEL, false);
        WatchMessenger.lastSentTime = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        NLService.consumerService.findPeers();
        idle();
        assertFalse(WatchMessenger.consumerSessionActive);
        assertFalse(prefs().getBoolean("watchAppFound", true));
        assertTrue(AdministrationActivity.updateCompanionPending);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(AdministrationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("0", started.getStringExtra("key"));
    }

    @Test
    public void sendPayloadMergesPayloadAndControlString() {
        startListener();
        connectWatchToProvider(MODEL);
        NLService.consumerService.findPeers();
        idleFor(2);
        for (SAAgentV2 agent : new SAAgentV2[]{ProviderServiceNew.getInstance(), NLService.consumerService}) {
            assertEquals("{\"a\":1,\"p_b\":2}", sent(agent, "{\"a\":1}", "{\"p_b\":2}"));
            assertEquals("{\"p_b\":2}", sent(agent, "{}", "{\"p_b\":2}"));
            assertEquals("{\"a\":1}", sent(agent, "{\"a\":1}", "{}"));
            assertEquals("{}", sent(agent, "{}", "{}"));
        }
    }

    private static String sent(SAAgentV2 agent, String payload, String control) {
        HashMap<String, String> message = new HashMap<>();
        message.put("payload", payload);
        message.put("controlString", control);
        if (agent instanceof ProviderServiceNew) {
            assertTrue(((ProviderServiceNew) agent).sendPayload(message, null));
        } else {
            assertTrue(((ConsumerServiceNew) agent).sendPayload(message, null));
        }
        idle();
        return last();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static String last() {
        List<String> texts = Watch.receivedTexts();
        return texts.get(texts.size() - 1);
    }
}
