package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What is known about the watch (screen, model, app version, state) and the settings exchange
 * with it. The HTML sizes are given for a 360 px screen and scaled to the watch's screen.
 */
public class WatchSettingsManager {

    /**
     * These are defaults until device_ keys from the watch are applied in parseParameters.
     */
    public static int watchHeight = 360;
    public static int watchWidth = 360;
    public static int displayIsCircular = 1;
    public static int watchAppVersion = 410;
    public static String watchModel = "NA";
    public static boolean voiceOutputSupported = true;

    public static int navIconSize = 96;
    public static int distanceHeight = 48;
    public static int distanceFontSize = 40;
    public static int distanceBottomMargin = 4;
    public static int bottomRowHeight = 36;
    public static int bottomTextSize = 28;
    public static int speedUnitTextSize = 16;
    public static String textWrapStyle = "break-word";

    /**
     * "NA" until the watch names its side of the connection, "PROVIDER" or "CONSUMER".
     */
    public static String watchStatus = "NA";
    /**
     * Stays "INITIAL" until the watch sends an event.
     */
    public static String lastWatchEvent = "INITIAL";
    /**
     * Reason of the last lost connection.
     */
    public static int lastConnectionLostReason = 0;
    /**
     * Whether the watch screen is on, so that notification updates are sent.
     */
    public static boolean brightnessEnabled = true;
    /**
     * Set while a preference is written from a watch message, so SettingsActivity syncs its box
     * instead of sending the change back.
     */
    public static boolean prefUpdated = false;
    public static long lastMapsLaunchTime = 0;

    /**
     * Watches without a speaker (Gear S2, Gear S2 classic, Gear Sport, Watch Active, Gear Fit2).
     */
    private static final String[] modelsWithoutSpeaker = {"SM-R720", "SM-R732", "SM-R600", "SM-R500", "SM-R360", "SM-R365"};

    private static final int refreshIntervalMs = 2000;
    private static Handler refreshHandler;
    private static Runnable refreshRunnable;

    private static HashMap<String, String> preferenceTags;

    /**
     * Applies the watch's JSON message: device_ facts are stored under their keys and applied,
     * preferences of pref_general are stored with prefUpdated set, and event, status and screen
     * set lastWatchEvent, watchStatus and brightnessEnabled. Returns the event, "" without one.
     */
    public static String parseParameters(Context context, String text) {
        String event = "";
        try {
            // Text that isn't a JSON object is logged, and "" is returned.
            JSONObject json = new JSONObject(text.trim());
            SharedPreferences prefs = NLService.prefs;
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            Map<String, String> tags = preferenceTags(context);

            // All device_ keys are collected in one editor and applied once after the loop.
            SharedPreferences.Editor deviceEditor = prefs.edit();
            boolean deviceChanged = false;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Object value = json.get(key);
                    // device_ is checked first, so such a key is stored as a device fact even if
                    // pref_general declares it.
                    if (key.startsWith("device_")) {
                        // the stored spelling of the resolution keys is "Resoultion"
                        putValue(deviceEditor, key.replace("Resolution", "Resoultion"), value, null);
                        deviceChanged = true;
                    } else if (tags.containsKey(key)) {
                        // The type of the stored value decides the conversion. For example, "1"
                        // sent for a stored Boolean is saved as true.
                        Object stored = prefs.getAll().get(key);
                        String tag = tags.get(key);
                        // Without a stored value, the declaring tag decides the type. Other tags
                        // leave the type to valueFor.
                        Class<?> type = stored != null ? stored.getClass()
                                : (tag.contains("CheckBox") || tag.contains("Switch")) ? Boolean.class
                                : (tag.contains("List") || tag.contains("EditText")) ? String.class : null;
                        // only a change is written, so SettingsActivity's listener resets prefUpdated
                        if (!valueFor(value, type).equals(stored)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            putValue(editor, key, value, type);
                            prefUpdated = true;
                            editor.apply();
                        }
                    } else if (key.equals("event")) {
                        // event and status are taken as text. JSON key order isn't fixed, so none
                        // of these keys depends on another.
                        event = json.getString(key);
                        lastWatchEvent = event;
                    } else if (key.equals("status")) {
                        watchStatus = json.getString(key);
                    } else if (key.equals("screen")) {
                        String screen = json.getString(key);
                        brightnessEnabled = screen.equals("on") || screen.equals("1") || screen.equals("true");
                    }
                } catch (Exception e) {
                    // A value that fails to convert skips only its own key.
                    Log.i("WatchSettingsManager", "parseParameters " + key + ": " + e.toString());
                }
            }

            if (deviceChanged) {
                deviceEditor.apply();
                // apply updates the in-memory preferences at once, so the new values are read back
                // here.
                watchHeight = prefs.getInt("device_watchResoultionHeight", watchHeight);
                watchWidth = prefs.getInt("device_watchResoultionWidth", watchWidth);
                displayIsCircular = prefs.getInt("device_watchDisplayIsCircular", displayIsCircular);
                watchAppVersion = prefs.getInt("device_watchAppVersion", watchAppVersion);
                updateSizes();
            }
        } catch (Exception e) {
            Log.i("WatchSettingsManager", "parseParameters: " + e.toString());
        }
        return event;
    }

    /**
     * Keeps the watch's product id as its model and whether that model has a speaker.
     */
    public static void parseWatchModel(Context context, String productId) {
        // A null id keeps the previous model.
        if (productId == null) {
            return;
        }
        watchModel = productId;
        // This is reset first, so a new model clears an earlier false.
        voiceOutputSupported = true;
        for (String model : modelsWithoutSpeaker) {
            // Matching is a prefix test on the uppercased id, so suffixed ids like "SM-R720X" also
            // count.
            if (productId.toUpperCase().startsWith(model)) {
                voiceOutputSupported = false;
            }
        }
        Log.i("WatchSettingsManager", "watchModel:" + watchModel + " voiceOutputSupported:" + voiceOutputSupported);
    }

    /**
     * The settings message: the stored values of the pref_general preferences as the payload,
     * keyed by preference key, and an empty control string.
     */
    public static HashMap<String, String> buildSettingsMessage(Context context) {
        HashMap<String, String> message = new HashMap<String, String>();
        JSONObject settings = new JSONObject();
        try {
            SharedPreferences prefs = NLService.prefs;
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            Map<String, ?> all = prefs.getAll();
            for (String key : preferenceTags(context).keySet()) {
                // Keys with no stored value are left out of the payload.
                if (all.get(key) != null) {
                    settings.put(key, all.get(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        message.put("payload", settings.toString());
        // The empty control string keeps the same two-key shape that sendPayload expects.
        message.put("controlString", "{}");
        return message;
    }

    /**
     * Stops the periodic refresh started by startRefreshTimer.
     */
    public static void stopRefreshTimer() {
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        // Clearing the field also stops a run already in progress: it sees refreshRunnable != this
        // and doesn't post itself again.
        refreshRunnable = null;
    }

    /**
     * While navigation runs with the speed shown, the screen is rebuilt every 2 s, so the speed on
     * the watch follows the GPS (a fix older than 2.6 s counts as standing still). It stops itself
     * when navigation, the session or the speed setting ends.
     */
    static void startRefreshTimer(final Context context) {
        // At most one timer runs at a time. Once stopped, the next navigation message starts it
        // again.
        if (refreshRunnable != null || !refreshWanted(context)) {
            return;
        }
        if (refreshHandler == null) {
            // Runs on the main thread, the first time 2 s after the start.
            refreshHandler = new Handler(Looper.getMainLooper());
        }
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // A runnable replaced by stop and a new start exits without doing anything.
                if (refreshRunnable != this) {
                    return;
                }
                if (!refreshWanted(context)) {
                    stopRefreshTimer();
                    return;
                }
                try {
                    if (NLService.locationTracker != null && NLService.locationTracker.context != null) {
                        NLService.locationTracker.updateSpeedDisplay();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // onlyIfChanged means a screen whose speed hasn't changed is not sent again.
                WatchMessenger.buildMessage(context, null, "", true);
                // buildMessage may have stopped the timer, so the runnable reposts only if it is
                // still current.
                if (refreshRunnable == this) {
                    refreshHandler.postDelayed(this, refreshIntervalMs);
                }
            }
        };
        refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs);
    }

    private static boolean refreshWanted(Context context) {
        SharedPreferences prefs = NLService.prefs;
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // All three conditions are needed. If any one fails, the timer stops at its next run.
        return WatchMessenger.mapsPresent
                && (WatchMessenger.consumerSessionActive || WatchMessenger.providerSessionActive)
                && prefs.getBoolean("preferences_checkbox_speed", false);
    }

    /**
     * Scales the HTML sizes from a 360 px screen to the smaller side of the watch's screen.
     */
    static void updateSizes() {
        // The smaller side is used. For example, 454 px gives scale 1.261: icon 121, distance
        // height 61, font 50, margin 5, row 45, text 35, unit 20. A side of 0 keeps scale 1.
        int side = Math.min(watchWidth, watchHeight);
        double scale = side > 0 ? side / 360.0 : 1.0;
        navIconSize = (int) Math.round(96 * scale);
        distanceHeight = (int) Math.round(48 * scale);
        distanceFontSize = (int) Math.round(40 * scale);
        distanceBottomMargin = (int) Math.round(4 * scale);
        bottomRowHeight = (int) Math.round(36 * scale);
        bottomTextSize = (int) Math.round(28 * scale);
        speedUnitTextSize = (int) Math.round(16 * scale);
    }

    /**
     * The preference keys of pref_general with the tag that declares each, read once.
     */
    private static synchronized Map<String, String> preferenceTags(Context context) {
        // The map is built once. Keys read before a parse error are kept, and the XML is not read
        // again.
        if (preferenceTags == null) {
            HashMap<String, String> tags = new HashMap<String, String>();
            try {
                XmlResourceParser parser = context.getResources().getXml(R.xml.pref_general);
                int type;
                while ((type = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                    if (type == XmlResourceParser.START_TAG) {
                        // key is read in the android namespace, as the preference XML declares it.
                        String key = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
                        if (key != null) {
                            tags.put(key, parser.getName());
                        }
                    }
                }
                parser.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            preferenceTags = tags;
        }
        return preferenceTags;
    }

    /**
     * The value converted to the given type (Boolean, Integer, Long, Float or String); without a
     * type, a JSON boolean or "true"/"false" is a Boolean, a whole number an Integer, else text.
     */
    private static Object valueFor(Object value, Class<?> type) {
        String text = String.valueOf(value);
        if (type == null) {
            if (value instanceof Boolean || text.equals("true") || text.equals("false")) {
                type = Boolean.class;
            } else if (text.matches("-?\\d{1,9}")) {
                type = Integer.class;
            } else {
                type = String.class;
            }
        }
        if (type == Boolean.class) {
            // For Boolean, only "true" and "1" give true. Any other text gives false.
            return text.equals("true") || text.equals("1");
        } else if (type == Integer.class) {
            // A JSON number is truncated, so 2.7 becomes 2. Text that doesn't parse throws, and
            // the caller skips that key.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text.trim());
        } else if (type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text.trim());
        } else if (type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(text.trim());
        }
        return text;
    }

    private static void putValue(SharedPreferences.Editor editor, String key, Object value, Class<?> type) {
        Object converted = valueFor(value, type);
        if (converted instanceof Boolean) {
            editor.putBoolean(key, (Boolean) converted);
        } else if (converted instanceof Integer) {
            editor.putInt(key, (Integer) converted);
        } else if (converted instanceof Long) {
            editor.putLong(key, (Long) converted);
        } else if (converted instanceof Float) {
            editor.putFloat(key, (Float) converted);
        } else {
            // Whatever valueFor doesn't turn into a number or boolean comes back as text, so this
            // cast holds.
            editor.putString(key, (String) converted);
        }
    }
}
