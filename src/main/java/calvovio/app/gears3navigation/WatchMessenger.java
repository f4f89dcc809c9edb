package calvovio.app.gears3navigation;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Shared state of the watch link, and the message that carries the navigation screen to the
 * watch. The message is a map of two JSON object texts, "payload" (the HTML pieces of
 * MessageBuilder) and "controlString" (p_ control keys), which sendPayload of either agent merges
 * into one JSON object.
 */
public class WatchMessenger {

    /**
     * The event the watch app sends when it closes.
     */
    private static final String CLOSE_EVENT = "TERMINATE";

    /**
     * These static fields are state shared by the agents, NLService and the timers of this
     * process.
     */
    public static boolean consumerSessionActive = false;
    public static boolean providerSessionActive = false;
    public static boolean sessionStarted = false;
    public static boolean keepCurrentSessionInForeground = false;
    public static boolean mapsPresent = false;
    public static boolean mapsSuppressed = false;
    public static boolean isFirstRun = true;
    public static boolean isTerminating = false;

    public static long lastSentTime = 0;
    public static long lastReceiveTime = 0;
    public static long lastSessionTime = 0;
    public static long appStartTime = 0;
    public static long agentRestartTime = 0;
    public static long lastStartIntentTime = 0;
    public static long lastAdminPromptTime = 0;

    public static StatusBarNotification lastStatusBarNotification = null;
    public static MapsNotification lastInstruction = null;
    public static HashMap<String, String> lastSentValues = null;

    /**
     * True when this app's listener is among the flattened component names, separated by ":", of
     * the secure setting enabled_notification_listeners.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        try {
            String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            if (flat == null || flat.length() == 0) {
                return false;
            }
            for (String name : flat.split(":")) {
                ComponentName component = ComponentName.unflattenFromString(name);
                if (component != null && context.getPackageName().equals(component.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the screen and sends it over the active agent. With a notification, that
     * notification is read and kept as lastInstruction; without one, the last navigation
     * notification is read again while navigation is on, otherwise the idle screen is built.
     * With onlyIfChanged, a message equal to the last one sent is not sent again. The close event
     * of the watch app sends nothing; it sets isTerminating and offers the app rater.
     */
    public static void buildMessage(Context context, StatusBarNotification sbn, String event, boolean onlyIfChanged) {
        try {
            // A null event is treated as no event.
            if (event == null) {
                event = "";
            }
            // The close event returns before anything is built or sent, so lastSentValues stays
            // unchanged.
            if (event.equals(CLOSE_EVENT)) {
                Log.i("WatchMessenger", "watch app closed");
                isTerminating = true;
                AdministrationActivity.maybeShowAppRater(context);
                return;
            }

            SharedPreferences prefs = NLService.prefs;
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // Sizes are scaled again for every message, so the HTML follows the latest watch
            // resolution.
            WatchSettingsManager.updateSizes();

            MapsNotification mapsNotification = null;
            if (sbn != null) {
                mapsNotification = MapsNotificationReader.readMapsNotification(context, sbn);
                // Only a fresh notification replaces lastInstruction. A re-read of the last one
                // doesn't.
                lastInstruction = mapsNotification;
            } else if (mapsPresent && lastStatusBarNotification != null) {
                mapsNotification = MapsNotificationReader.readMapsNotification(context, lastStatusBarNotification);
            }

            HashMap<String, String> pieces;
            JSONObject control = new JSONObject();
            // p_event is left out when empty, so repeated timer messages can compare equal.
            if (event.length() > 0) {
                control.put("p_event", event);
            }
            if (mapsNotification != null) {
                String speed = null;
                if (prefs.getBoolean("preferences_checkbox_speed", false) && NLService.locationTracker != null) {
                    speed = NLService.locationTracker.speedText;
                }
                // A null instruction is passed as "".
                String instruction = mapsNotification.instruction != null ? mapsNotification.instruction : "";
                pieces = MessageBuilder.buildMessages(context, mapsNotification.icon, mapsNotification.distance, instruction,
                        mapsNotification.eta, mapsNotification.timeRemaining, mapsNotification.distanceRemaining,
                        mapsNotification.transitInfo, speed);
                if (mapsNotification.vibration != null) {
                    control.put("p_vibration", mapsNotification.vibration);
                }
                if (mapsNotification.vibrationPattern != null) {
                    control.put("p_pattern", mapsNotification.vibrationPattern);
                }
            } else {
                // idle screen: navigation is off
                pieces = MessageBuilder.buildMessages(context, BitmapFactory.decodeResource(context.getResources(), R.drawable.maps3),
                        "", context.getString(R.string.nav_wait), null, null, null, null, null);
            }

            HashMap<String, String> message = new HashMap<String, String>();
            message.put("payload", new JSONObject(pieces).toString());
            message.put("controlString", control.toString());

            // The comparison is between the two JSON strings, including p_event and the vibration
            // keys. lastSentValues changes only on a successful send, so a failed message is tried
            // again.
            if (onlyIfChanged && message.equals(lastSentValues)) {
                Log.i("WatchMessenger", "unchanged, not sent");
                return;
            }

            boolean sent = false;
            // The consumer agent is used whenever its session is active. Otherwise the provider is
            // tried, whatever its session state.
            if (consumerSessionActive) {
                ConsumerServiceNew consumerService = ConsumerServiceNew.getInstance();
                if (consumerService == null) {
                    consumerService = NLService.consumerService;
                }
                if (consumerService != null) {
                    sent = consumerService.sendPayload(message, mapsNotification);
                }
            } else {
                ProviderServiceNew providerService = ProviderServiceNew.getInstance();
                if (providerService == null) {
                    providerService = NLService.providerService;
                }
                if (providerService != null) {
                    sent = providerService.sendPayload(message, mapsNotification);
                }
            }

            // A failed send changes neither the timestamps nor the timers.
            if (sent) {
                lastSentValues = message;
                lastSentTime = Calendar.getInstance().getTimeInMillis();
                if (mapsNotification != null) {
                    // A navigation screen starts the speed refresh. The call does nothing if the
                    // refresh is already running or not wanted.
                    WatchSettingsManager.startRefreshTimer(context);
                } else if (NLService.getInstance() != null) {
                    // idle screen sent: the terminate check runs when this alarm fires
                    NLService.getInstance().scheduleAutoTerminateAlarm();
                }
            }
        } catch (Exception e) {
            // Exceptions and OutOfMemoryError are only logged, so the refresh timer and the agents
            // that call this keep running.
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
