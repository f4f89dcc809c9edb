/*
 * Listens to the system notification stream and decides whether a turn-by-turn navigation app from
 * the configured package list is showing an ongoing notification, leaving out shared-location and
 * other title-matched cases. When navigation starts it requests the watch accessory agents, starts
 * GPS updates, launches or foregrounds the watch app and passes notifications on through
 * WatchMessenger. When no navigation notification remains, the shared flags are reset and GPS
 * updates stop. State is shared through static fields here and in WatchMessenger and
 * MapsNotificationReader. onCreate must run before notifications are handled, because it assigns
 * prefs, locationTracker and the agents, and below API 29 it starts the alarm chain that
 * onStartCommand uses to rebind and to end idle watch sessions.
 */
package calvovio.app.gears3navigation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.samsung.android.sdk.accessory.SAAgentV2;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Runs as the bound notification listener. Its static fields expose the preferences, the accessory
 * agents, speech and analytics objects to the rest of the app, so their values live as long as the
 * process, not just this service object.
 */
@SuppressLint("OverrideAbstract")
public class NLService extends android.service.notification.NotificationListenerService {

    /**
     * Assigned in onCreate and used by handleNotification to log a MapsApp event; if it is still
     * null there, the NullPointerException is caught by the surrounding try.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Fetched in onCreate; its completion listener overwrites appRaterThreshold and
     * autoTerminateHours after a successful fetch.
     */
    public static  FirebaseRemoteConfig remoteConfig;


    /**
     * Created and initialised in onCreate, re-initialised by localeReceiver when the system
     * language changes, and finalised in onDestroy.
     */
    public static VoiceSynthesizer voiceSynthesizer;

    /**
     * Default shared preferences, assigned in onCreate. Until then it is null, and the reads in
     * updateMapsPackages and handleNotification throw into their catch blocks.
     */
    public static SharedPreferences prefs;
    /**
     * Read only in onDestroy here, where it decides whether the consumer connection is closed
     * before the agent is released.
     */
    public static boolean consumerConnected = false;
    /**
     * Set from ConsumerServiceNew.getInstance() in onCreate and handleNotification, and by
     * consumerCallback when the agent arrives; null means no agent is available yet.
     */
    public static ConsumerServiceNew consumerService = null;
    /**
     * Set from ProviderServiceNew.getInstance() and by providerCallback, in the same way as
     * consumerService.
     */
    public static ProviderServiceNew providerService = null;
    /**
     * Counts the scans in which getActiveNotifications returned null. It only grows here, so from
     * the tenth null result on, every further null result asks the provider to restart if idle.
     */
    public static int nullSbnCount = 0;
    /**
     * Created in onCreate and passed to LocationManager as the listener. handleNotification
     * registers it for GPS updates and isMapsNotificationActive removes it.
     */
    public static LocationTracker locationTracker;
    /**
     * Created lazily by getTracker; handleNotification sends events only when it is non-null.
     */
    public static Tracker tracker;
    /**
     * Set to the running service in onCreate; it holds the last created instance.
     */
    public static NLService instance;
    /**
     * Default of 50, replaced by the remote config value apprater_samsungstore after a successful
     * fetch.
     */
    public static int appRaterThreshold = 50;

    /**
     * Idle time in hours before the watch app is told to terminate. At the default of 2.5 the
     * threshold in onStartCommand is 9000 seconds below API 29 and 4500 seconds from API 29.
     */
    public static double autoTerminateHours = 2.5;


    /**
     * Returns null until onCreate has run.
     */
    public static NLService getInstance() {

        return instance;
    }

    private String logTag = NLService.class.getSimpleName(); // Used to log

    /**
     * Runs on every preference change. It rebuilds the package list first, so toggling the HERE
     * option takes effect at once. It then pushes a fresh watch message unless the key is
     * bookkeeping: launch_count and timeLastDelayNotification, which handleNotification writes,
     * are skipped, while mapsNotificationDetected is not skipped and does trigger a message.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            Log.i("Settings :", "Settings key changed: " + key);
            updateMapsPackages();
            // Keys containing "time", "com.facebook." or "device_", and the exact keys startNumber
            // and launch_count, do not cause a watch message.
            if (!key.contains("time") && !key.contains("com.facebook.") && !key.equals("startNumber") && !key.equals("launch_count") && !key.contains("device_")) {
                WatchMessenger.buildMessage(getBaseContext(), null, "", true);
            }
        }
    };


    /**
     * Checks whether the device is currently in car mode
     */
    public static boolean isCarMode(Context context) {
        boolean result;
        int uiMode = 0;

        // Any failure to get the mode, such as a missing UiModeManager throwing a
        // NullPointerException, is reported as not in car mode.
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(UI_MODE_SERVICE);
            uiMode = uiModeManager.getCurrentModeType();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Only UI_MODE_TYPE_CAR yields true; normal, desk and every other mode type, such as
        // television or watch, yield false.
        switch (uiMode) {
            case Configuration.UI_MODE_TYPE_NORMAL:
                result = false;
                break;
            case Configuration.UI_MODE_TYPE_DESK:
                result = false;
                break;
            case Configuration.UI_MODE_TYPE_CAR:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }


    /**
     * Sets a one-shot alarm three hours ahead that starts this service with REBIND_ACTION.
     * onStartCommand handles it below API 29 and calls this method again, which turns the single
     * alarms into a repeating chain.
     */
    private void scheduleRebindAlarm() {

        try {

            Calendar calendar = Calendar.getInstance();

            Intent intent = new Intent(this, NLService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("REBIND_ACTION");
            // Request code 0 with an intent of the same component and action gives an equal
            // PendingIntent on each call, so a new alarm replaces a pending one instead of adding
            // a second one.
            PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

            // 1000 * 60 * 60 * 3 = 10,800,000 ms, which fits in an int before being added to the
            // long clock value.
            int rebindIntervalMs = 1000 * 60 * 60 * 3;

            long alarmTime = calendar.getTimeInMillis() + rebindIntervalMs;

            // From Marshmallow on, setAndAllowWhileIdle lets the wake-up alarm fire during Doze;
            // older releases use plain set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarm.set(AlarmManager.RTC_WAKEUP, alarmTime, pintent);
            } else {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pintent);
            }
            Log.d(logTag, "ALARM PROGRAMMATED at" + new Date() + " for " + new Date(alarmTime));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forces the system to drop and rebind the notification listener by disabling and then
     * re-enabling its component. The order matters: enabling last leaves the component enabled.
     * DONT_KILL_APP keeps the running process alive during the toggle.
     */
    private void reenableComponent() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PackageManager pm = getPackageManager();

                pm.setComponentEnabledSetting(new ComponentName(this, NLService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                Log.d(logTag, "REBIND SERVICE DISABLED");

                pm.setComponentEnabledSetting(new ComponentName(this, NLService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                Log.d(logTag, "REBIND SERVICE ENABLED");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the same PendingIntent as scheduleRebindAlarm (same component, action and request
     * code 0), so scheduling this alarm replaces a pending rebind alarm and vice versa. The delay
     * comes from autoTerminateHours rather than a fixed three hours, and the start arrives in
     * onStartCommand like any other alarm.
     */
    public void scheduleAutoTerminateAlarm() {

        try {

            Calendar calendar = Calendar.getInstance();

            Intent intent = new Intent(this, NLService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("REBIND_ACTION");
            PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

            // For example, 2.5 h * 3,600,000 = 9,000,000 ms.
            long millisUntilStop = (long) (autoTerminateHours * 1000.0 * 60.0 * 60.0);

            // Wall-clock trigger time, matching the RTC_WAKEUP type used below.
            long alarmTime = calendar.getTimeInMillis() + millisUntilStop;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarm.set(AlarmManager.RTC_WAKEUP, alarmTime, pintent);
            } else {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pintent);
            }

            Log.d(logTag, "ALARM PROGRAMMATED at" + new Date() + " for " + new Date(alarmTime));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Registered in onCreate for LOCALE_CHANGED and unregistered in onDestroy. It reloads the
     * language-dependent voice icons and re-initialises text-to-speech so spoken directions follow
     * the new language.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String lang = Locale.getDefault().getLanguage();
            Log.e(logTag, "LOCALE CHANGED to " + lang);

            MapsNotificationReader.loadVoiceIcons(getApplicationContext());
            //Update Locale for TTS:
            voiceSynthesizer.initTts(getBaseContext());

        }
    };

    /**
     * Builds the tracker once from the global_tracker XML, with exception reporting and automatic
     * activity tracking, and returns the cached one afterwards. It needs analyticsInstance set
     * first: onCreate assigns that before calling here, and a null instance throws into onCreate's
     * catch. synchronized keeps concurrent first calls from creating two trackers.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {//NULL AT FIRST TIME
            tracker = analyticsInstance.newTracker(R.xml.global_tracker);
            tracker.enableExceptionReporting(true);
            tracker.enableAutoActivityTracking(true);
        }
        return tracker;
    }

    /**
     * Assigned in onCreate before getTracker is called.
     */
    private static GoogleAnalytics analyticsInstance;



    /**
     * Receives the consumer agent after SAAgentV2.requestAgent. The agent is stored in the shared
     * field, and peer discovery starts only when WatchMessenger.lastReceiveTime is less than 15
     * seconds old. For example, a last receive 10 seconds ago gives 10.0 < 15 and findPeers runs;
     * one 20 seconds ago only stores the agent.
     */
    public SAAgentV2.RequestAgentCallback consumerCallback = new SAAgentV2.RequestAgentCallback() {

        @Override
        public void onAgentAvailable(SAAgentV2 agent) {

            Log.i("NLService :", "onAgentAvailable mAgentConsumerNewCallback");

            // If reading the clock values throws, the method returns, so this starting value never
            // reaches the comparison below.
            float secondsSinceLastAgentRestart = 10000.0F;
            try {
                long now = Calendar.getInstance().getTimeInMillis();
                long lastAgentRestartTime = WatchMessenger.lastReceiveTime;
                secondsSinceLastAgentRestart = (float) ((now - lastAgentRestartTime) / 1000.0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {
                Log.i("NLService :", "secondsSinceLastAgentRestart:" + secondsSinceLastAgentRestart);
                Log.i("STARTWATCHAPP", "RESTARTING AGENT AVAILABLE");


                // A wrong agent type throws ClassCastException here, which the catch below logs,
                // and the field keeps its old value.
                NLService.consumerService = (ConsumerServiceNew) agent;

                if (secondsSinceLastAgentRestart < 15.0F) {
                    if (NLService.consumerService != null) {

                        Log.i("STARTWATCHAPP", "FIND PEERS");

                        NLService.consumerService.findPeers();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            // On error the agent field is left as it was; handleNotification requests the agent
            // again when getInstance still returns null.
            Log.e(logTag, "Agent initialization error: " + errorCode + ". ErrorMsg: " + message);
        }
    };


    /**
     * Stores the provider agent once available; unlike the consumer callback, it starts no peer
     * discovery.
     */
    public SAAgentV2.RequestAgentCallback providerCallback = new SAAgentV2.RequestAgentCallback() {

        @Override
        public void onAgentAvailable(SAAgentV2 agent) {
            NLService.providerService = (ProviderServiceNew) agent;
        }

        @Override
        public void onError(int errorCode, String message) {
            // Logged only; providerService keeps its previous value.
            Log.e(logTag, "Agent initialization error: " + errorCode + ". ErrorMsg: " + message);
        }
    };


    /**
     * Rescans every active notification to decide whether navigation is still under way. Each
     * ongoing notification from a listed package is passed to handleNotification, which applies
     * its own filters again. If none counts as active navigation, the navigation state is reset,
     * GPS updates are removed and the watch is sent a new message. Every path returns false, so
     * callers (the onBind runnable and onNotificationRemoved) rely only on these side effects.
     */
    public boolean isMapsNotificationActive(boolean makeCheckCommunication, boolean justRemoved) {

        try {
            // Below Lollipop no scan is made and the state is not reset.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }



            Log.i(logTag, "isMapsNotificationActive");

            // A null array is counted rather than treated as "no navigation", so the reset below
            // does not run on that pass.
            StatusBarNotification[] statusBarNotifications = getActiveNotifications();

            if (statusBarNotifications == null) {
                Log.i(logTag, "SBNs are NULL!!!" + nullSbnCount);

                // Pre-increment: calls one to nine only return, and the tenth and every later null
                // result ask an existing provider to restart if idle.
                if (++nullSbnCount >= 10) {
                    ProviderServiceNew providerService = ProviderServiceNew.getInstance();
                    if (providerService!=null) {
                        providerService.restartIfIdle();
                    }
                }
                return false;
            }

            boolean anyMapsNotificationActive = false;

            // Only notifications from the configured package list that are ongoing are considered;
            // finished or dismissible ones are ignored.
            for (StatusBarNotification sbn : statusBarNotifications) {
                if (MapsPackages.navigationPackages.contains(sbn.getPackageName()) && sbn.isOngoing()) {

                   // Maps packages other than the three Google Maps ones count as active
                   // navigation. The one exception is the HERE Maps package when its title
                   // contains "samsung".
                   if ((!sbn.getPackageName().equals(MapsPackages.googleMapsPackage)) && (!sbn.getPackageName().equals(MapsPackages.googleMapsLitePackage)) && (!sbn.getPackageName().equals(MapsPackages.googleMapsGmmPackage))) {
                        //ADITIONAL CHECK FOR SHARED LOCATION
                        boolean isSharedLocation = false;
                        // The HERE title test is a case-insensitive substring match on the title
                        // only; a missing title becomes an empty string, which never matches.
                        if (sbn.getPackageName().equals(MapsPackages.hereMapsPackage)) {
                            if (sbn.getNotification().extras!=null) {
                                CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                                String titleString = "";
                                if (title != null) {
                                    titleString = title.toString();
                                }
                                if (titleString.toLowerCase().contains("samsung")) {
                                    isSharedLocation = true;
                                    Log.i("HERE MAPS NOT ACTIVE!", "shared location:" + titleString);
                                }
                            }
                        }

                        if (!isSharedLocation) {
                            anyMapsNotificationActive = true;
                        }

                    } else {

                        // For the Google Maps packages, a title matching the sharedLocation
                        // resource, or a title matching sharedLocationTitle together with a text
                        // matching sharedLocationText, or a title containing
                        // androidAutoIdentifier2 marks the notification as not navigation. Title
                        // and text are lowercased before the comparison.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            //ADITIONAL CHECK FOR SHARED LOCATION
                            boolean isSharedLocation = false;

                            try {
                                if ( sbn.getNotification().extras!=null) {
                                    CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                                    String titleString = "";
                                    if (title != null) {
                                        titleString = title.toString();
                                    }
                                    CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                                    String textString = "";
                                    if (text != null) {
                                        textString = text.toString();
                                    }
                                    if (titleString.toLowerCase().contains( getBaseContext().getResources().getString(R.string.sharedLocation).toLowerCase())
                                            || (titleString.toLowerCase().contains(getBaseContext().getResources().getString(R.string.sharedLocationTitle).toLowerCase()) && textString.toLowerCase().contains(getBaseContext().getResources().getString(R.string.sharedLocationText).toLowerCase()))
                                            || titleString.toLowerCase().contains(getBaseContext().getResources().getString(R.string.androidAutoIdentifier2))

                                            ) {
                                        isSharedLocation = true;
                                        Log.i("MAPS NOT ACTIVE!", "shared location or android auto:" + titleString);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (!isSharedLocation) {
                                anyMapsNotificationActive = true;
                            }


                        } else {
                            anyMapsNotificationActive = true;
                        }

                    }
                    // Called for every ongoing listed notification, including the excluded ones;
                    // handleNotification returns early for those through its own identical checks.
                    handleNotification(sbn);
                }
            }
            // No active navigation: mapsPresent false and isFirstRun true make the next handled
            // notification count as a fresh start, which restarts GPS and foregrounds the watch
            // app. Distance sampling is reset to -1.
            if (!anyMapsNotificationActive) {

                Log.i(logTag, "NO MAPS NOTIFICATION FOUND!");

                WatchMessenger.mapsPresent = false;
                WatchMessenger.isFirstRun = true;

                MapsNotificationReader.lastDistanceSample = -1;

                MapsNotificationReader.distanceSlot = -1;

                // Updates are removed only on Marshmallow and later with coarse location granted;
                // below Marshmallow isPermissionGranted stays false and the listener stays
                // registered.
                boolean isPermissionGranted = false;
                //REMOVE LISTENER
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    isPermissionGranted = true;
                } else {
                    Log.i("GpsSpeed", "permission was NOT granted - NOT removing listener");
                }

                if (isPermissionGranted) {
                    Log.i("GpsSpeed", "removing listener");
                    // The manager is fetched lazily, because locationTracker is created in
                    // onCreate without one.
                    if (locationTracker.locationManager == null) {
                        locationTracker.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    }
                    locationTracker.locationManager.removeUpdates(locationTracker);
                }





                // Sent after the reset with no notification, so the watch receives a message built
                // from the cleared state.
                WatchMessenger.buildMessage(getBaseContext(), null, "", true);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles one posted or rescanned notification. It drops anything that is not an ongoing
     * navigation notification, in car mode unless allowed, or a shared-location, Android Auto or
     * HERE Samsung case. It then makes sure both accessory agents are requested, starts GPS and
     * resets voice state when navigation begins, and refreshes the last-notification timing. For a
     * newer notification it may show a power-save delay warning, launch the watch app or send a
     * launch command, and forward the notification to the watch. Finally it records once that a
     * navigation notification has been seen.
     */
    public void handleNotification(StatusBarNotification sbn) {

        try {


            // An empty list means the packages have not been built yet; a null prefs makes
            // updateMapsPackages log and leave the list empty, and everything is then filtered out
            // below.
            if (MapsPackages.navigationPackages.size() == 0) {
                updateMapsPackages();
            }

            // Notifications without a package name are ignored before any equals call on the name.
            if (sbn.getPackageName() == null) {
                return;
            }

            sbn.isOngoing();

            if ((sbn.getPackageName().equals(MapsPackages.googleMapsPackage)) || (sbn.getPackageName().equals(MapsPackages.googleMapsLitePackage)) || (sbn.getPackageName().equals(MapsPackages.googleMapsGmmPackage))) {

            }

            // Filter shared with isMapsNotificationActive: the package must be in the list and the
            // notification must be ongoing.
            if (!MapsPackages.navigationPackages.contains(sbn.getPackageName()) || !sbn.isOngoing()) {

                return;
            }

            // With car mode on and preferences_carmode false (its default), notifications are
            // ignored. A null prefs throws here, the catch logs it and processing continues as if
            // car mode were allowed.
            try {
                boolean isCarMode = isCarMode(this);
                boolean carModeAllowed = NLService.prefs.getBoolean("preferences_carmode", false);
                if (isCarMode && !carModeAllowed) {
                    Log.i(logTag, "car mode active");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }




            try {

                // Same exclusions as in isMapsNotificationActive. A return here skips every later
                // step, including the agent requests. An exception while reading extras is logged
                // and the notification is handled as navigation.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (sbn.getPackageName().equals(MapsPackages.googleMapsPackage) || sbn.getPackageName().equals(MapsPackages.googleMapsLitePackage) || sbn.getPackageName().equals(MapsPackages.googleMapsGmmPackage)) {
                        //ADITIONAL CHECK FOR SHARED LOCATION

                        if (sbn.getNotification().extras!=null) {
                            CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                            String titleString = "";
                            if (title != null) {
                                titleString = title.toString();
                            }
                            CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                            String textString = "";
                            if (text != null) {
                                textString = text.toString();
                            }
                            if (titleString.toLowerCase().contains(getBaseContext().getResources().getString(R.string.sharedLocation).toLowerCase())
                                    || ((titleString.toLowerCase().contains(getBaseContext().getResources().getString(R.string.sharedLocationTitle).toLowerCase())) && textString.toLowerCase().contains(getBaseContext().getResources().getString(R.string.sharedLocationText).toLowerCase()))
                                    || titleString.toLowerCase().contains(getBaseContext().getResources().getString(R.string.androidAutoIdentifier2).toLowerCase())
                                    ) {

                                Log.i("MAPS NOT ACTIVE!", "shared location or android auto:" + titleString);
                                return;
                            }
                        }

                    } else if (sbn.getPackageName().equals(MapsPackages.hereMapsPackage)) {
                        if (sbn.getNotification().extras!=null) {
                            CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                            String titleString = "";
                            if (title != null) {
                                titleString = title.toString();
                            }
                            if (titleString.toLowerCase().contains("samsung")) {
                                Log.i("HERE MAPS NOT ACTIVE!", ":" + titleString);
                                return;
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }



            // Each handled notification re-reads both agents and asks for any one still missing;
            // the callbacks fill the fields asynchronously.
            try {
                consumerService = ConsumerServiceNew.getInstance();
                if (consumerService == null) {
                    Log.i("ERROR", "CONSUMER SERVICE NOT CONNECTED, REQUESTING...");
                    SAAgentV2.requestAgent(getApplicationContext(), ConsumerServiceNew.class.getName(), consumerCallback);

                }


                providerService = ProviderServiceNew.getInstance();

                if (providerService == null) {
                    Log.i("ERROR", "PROVIDER SERVICE NOT CONNECTED, REQUESTING...");
                    SAAgentV2.requestAgent(getApplicationContext(), ProviderServiceNew.class.getName(), providerCallback);
                }


                // mapsPresent false means this is the first handled notification since start or
                // since the last reset, so voice flags and the instruction tracker start fresh.
                if (WatchMessenger.mapsPresent == false) {
                    MapsNotificationReader.resetVoiceFlags();

                    MapsNotificationReader.instructionTracker = new InstructionTracker();

                    //RESTART GPS SPEED DETECTION!
                    boolean isPermissionGranted = false;
                    // GPS is attached only on Marshmallow and later with fine location granted;
                    // otherwise only a log line is written.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        isPermissionGranted = true;
                    } else {
                        Log.i("GpsSpeed", "permission is NOT granted1");
                    }

                    if (isPermissionGranted) {
                        Log.i("GpsSpeed", "permission is granted in SettingsActivity - attaching listener");
                        if (locationTracker.locationManager == null) {
                            locationTracker.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                        }
                        // Requests GPS fixes with a minimum interval of 1000 ms and a minimum
                        // distance of 1 metre, delivered to locationTracker.
                        locationTracker.locationManager.requestLocationUpdates("gps", 1000, 1, locationTracker);  // every second
                    }
                }

                // Refreshed on every handled notification; onStartCommand measures idle time from
                // this value, so continued navigation keeps pushing the terminate threshold back.
                WatchMessenger.appStartTime = Calendar.getInstance().getTimeInMillis();

                // True only on the change from no navigation to navigation, so the launch command
                // below is sent once per navigation session.
                boolean putWatchAppInForeground = false;

                if (WatchMessenger.mapsPresent == false) {
                    putWatchAppInForeground = true;
                }

                WatchMessenger.mapsPresent = true;
                // The first handled notification becomes the reference post time, so the
                // comparison below never reads null, and it counts as new.
                boolean firstMapsNotification = WatchMessenger.lastStatusBarNotification == null;
                if (firstMapsNotification) {
                    WatchMessenger.lastStatusBarNotification = sbn;
                }

                // Set only for the first notification or one newer than the last handled one
                boolean isNewNotification = false;

                // A notification counts as new when it is the first one, has a post time below the
                // fixed constant, or was posted later than the last handled one. For example, with
                // a last post time of 1000, a post time of 1500 is new, while a re-delivery at
                // 1000 is not and skips the launch logic.
                if (firstMapsNotification || sbn.getPostTime() < 1025002845063L || sbn.getPostTime() > WatchMessenger.lastStatusBarNotification.getPostTime()) {
                    WatchMessenger.lastStatusBarNotification = sbn;
                    isNewNotification = true;

                    // In power-save mode on Lollipop and later, a notification handled more than
                    // 3000 ms after it was posted suggests the listener is being delayed.
                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (powerManager.isPowerSaveMode()) {
                            if ((Calendar.getInstance().getTime().getTime() - sbn.getPostTime()) > 3000) {

                                float secondsSinceLastDelayNotification;
                                long lastDelayNotification = NLService.prefs.getLong("timeLastDelayNotification", 0);
                                long now = Calendar.getInstance().getTimeInMillis();
                                // Example: with no stored time the default 0 gives a very large
                                // age, so the first detected delay always warns; afterwards
                                // warnings need at least 604,800 seconds (one week) between them.
                                secondsSinceLastDelayNotification = (float) ((now - lastDelayNotification) / 1000.0);
                                //WE SEND NOTIFICATION EVERY WEEK, IF DETECTED
                                if (secondsSinceLastDelayNotification >= 60 * 60 * 24 * 7) {

                                    // The timestamp is stored before the warning is built, so even
                                    // a failed build suppresses warnings for a week. The key
                                    // contains "time", so prefsListener sends no watch message for
                                    // it.
                                    SharedPreferences.Editor editor = NLService.prefs.edit();
                                    editor.putLong("timeLastDelayNotification", Calendar.getInstance().getTimeInMillis());
                                    editor.apply();

                                    Intent intent = new Intent(this, AdministrationActivity.class);
                                    // Tapping the warning opens AdministrationActivity;
                                    // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent for
                                    // the same intent.
                                    PendingIntent appIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "my_channel_01");
                                    mBuilder.setContentTitle(getResources().getString(R.string.delayDetectedTitle) + "   ♻ ❌");
                                    mBuilder.setContentText(getResources().getString(R.string.delayDetectedText));
                                    mBuilder.setSmallIcon(R.drawable.notification_icon);
                                    mBuilder.setContentIntent(appIntent);


                                    Notification notification = mBuilder.build();
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                                    // From Oreo on a notification needs an existing channel; the
                                    // id here matches the "my_channel_01" given to the builder.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                                        String channelId = "my_channel_01";
                                        String name = "General";
                                        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                                        mChannel.setDescription(name);

                                        // Configure the notification channel.
                                        mNotificationManager.createNotificationChannel(mChannel);


                                    }

                                    //REMOVE PREVIOUS NOTIFICATION:
                                    mNotificationManager.cancel(3);
                                    // A fixed id of 3 means a later warning replaces the earlier
                                    // one rather than stacking.
                                    mNotificationManager.notify(3, notification);
                                }
                            }
                        }
                    }
                }



                // Launch and forwarding run only for new notifications, so repeated deliveries of
                // an unchanged post time do nothing more.
                if (isNewNotification) {


                    boolean autostart_watch ;
                    // Automatic watch-app start is on unless the user turned
                    // preferences_checkbox_autostart_watch off.
                    autostart_watch = NLService.prefs.getBoolean("preferences_checkbox_autostart_watch", true);

                    Log.i("StartWatchApp?", "providerServiceActive:" + WatchMessenger.providerSessionActive + " consumerServiceActive:" + WatchMessenger.consumerSessionActive + " autostart_watch:" + autostart_watch + " startWatchApp:" + WatchMessenger.isFirstRun + " putWatchAppInForeground:" + putWatchAppInForeground);

                    // Without any accessory session the watch app is started through the consumer
                    // agent, on the first run only; with a session, a launch command is sent
                    // instead.
                    if (WatchMessenger.providerSessionActive == false && WatchMessenger.consumerSessionActive == false) {
                        if (autostart_watch && WatchMessenger.isFirstRun) {
                            if (consumerService != null) {
                                consumerService.startWatchApp();
                            }
                        }
                    } else {

                        if (putWatchAppInForeground && autostart_watch && WatchMessenger.isFirstRun) {

                            Log.e("NLService :", "Sending Launch Command");
                            // lastSentTime is set here, so the launch count below measures from
                            // the send before this one.
                            long previousSentTime = WatchMessenger.lastSentTime;
                            WatchMessenger.lastSentTime = Calendar.getInstance().getTimeInMillis();

                            HashMap<String, String> dataPayload = new HashMap<String, String>();
                            // The control string is a small JSON object; p_launch asks the watch
                            // side to bring its app up.
                            dataPayload.put("controlString", "{\"p_launch\":\"1\"}");
                            dataPayload.put("payload", "");

                            // When both sessions are active the consumer session is used and the
                            // provider gets nothing.
                            if (WatchMessenger.consumerSessionActive) {
                                if (consumerService != null) {
                                    consumerService.sendPayload(dataPayload, null);

                                } else {
                                    Log.i("consumerService :", "NULL IN MESSAGE SEND");
                                }
                            } else if (WatchMessenger.providerSessionActive) {
                                if (providerService != null) {
                                    providerService.sendPayload(dataPayload, null);

                                } else {
                                    Log.i("providerService :", "NULL IN MESSAGE SEND");
                                }
                            }

                            if (WatchMessenger.consumerSessionActive || WatchMessenger.providerSessionActive) {

                                try {
                                    SharedPreferences shared = NLService.prefs;
                                    if (shared==null) {
                                        shared = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                    }
                                    SharedPreferences.Editor editor = shared.edit();
                                    long now = Calendar.getInstance().getTimeInMillis();
                                    float secondsSinceLastSent = (float) ((now - previousSentTime) / 1000.0);
                                    // launch_count grows only when the previous send was at least
                                    // 5 seconds earlier. For example, a previous send 3 seconds
                                    // ago gives 3.0 < 5 and no increment; one 12 seconds ago adds
                                    // one. prefsListener ignores this key.
                                    if (secondsSinceLastSent >= 5) {
                                        long launchCountTemp = shared.getLong("launch_count", 0);
                                        launchCountTemp++;
                                        editor.putLong("launch_count", launchCountTemp);
                                        editor.apply();
                                        Log.i("launch_count", launchCountTemp + "");
                                    }
                                    // Cleared after a launch is sent while a session is active,
                                    // even if the count above was not raised.
                                    WatchMessenger.isTerminating = false;
                                } catch (Exception e) {
                                    Log.i("error", e.toString());
                                }
                            }

                            // Records which navigation package triggered the launch in both
                            // Firebase and Google Analytics; a null Firebase instance throws into
                            // the catch below, which leaves the rest of the method unaffected.
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("MapsApp", sbn.getPackageName());
                                firebaseAnalytics.logEvent("MapsApp", bundle);
                                if (NLService.tracker != null) {
                                    com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                                    eventBuilder.setCategory("MapsApp");
                                    eventBuilder.setAction(sbn.getPackageName());
                                    NLService.tracker.send(eventBuilder.build());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The notification itself is forwarded only while a session is active and
                    // WatchSettingsManager.brightnessEnabled is set.
                    if (WatchMessenger.providerSessionActive || WatchMessenger.consumerSessionActive) {

                        if (WatchSettingsManager.brightnessEnabled) {
                            WatchMessenger.buildMessage(getBaseContext(), sbn, "", true);
                        }
                    }

                }



            } catch (Exception e) {
                e.printStackTrace();
                // A failure in the block above returns early, so the detection flag below is not
                // written for that notification.
                return;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return;
            }

            try {

                // On the first handled navigation notification, the notification with id 1 is
                // cancelled; the flag is then written as true on every call, so later calls skip
                // the cancel.
                if (NLService.prefs != null) {
                    SharedPreferences.Editor editor = NLService.prefs.edit();
                    //CANCEL NOTIFICATION 1 THE FIRST TIME A MAPS NOTIFICATION IS DETECTED
                    boolean mapsNotificationDetected = NLService.prefs.getBoolean("mapsNotificationDetected", false);
                    if (!mapsNotificationDetected) {

                        try {
                            NotificationManager mNotificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.cancel(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    editor.putBoolean("mapsNotificationDetected", true);
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }



        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return;
    }



    /**
     * Rebuilds the shared package list from scratch. The HERE Maps package is included only
     * when the preferences_checkbox_herewego option is on. If prefs is still null, the exception
     * is caught and the list is left cleared or unchanged.
     */
    public void updateMapsPackages() {
        try {
            if (prefs.getBoolean("preferences_checkbox_herewego", false)) {
                MapsPackages.navigationPackages.clear();
                MapsPackages.navigationPackages.add(MapsPackages.googleMapsPackage);
                MapsPackages.navigationPackages.add(MapsPackages.googleMapsLitePackage);
                MapsPackages.navigationPackages.add(MapsPackages.googleMapsGmmPackage);
                MapsPackages.navigationPackages.add(MapsPackages.hereMapsPackage);
                MapsPackages.navigationPackages.add(MapsPackages.sygicPackage);
                MapsPackages.navigationPackages.add(MapsPackages.locusMapPackage);
                MapsPackages.navigationPackages.add(MapsPackages.osmandPackage);
                MapsPackages.navigationPackages.add(MapsPackages.geoveloPackage);



            } else {
                MapsPackages.navigationPackages.clear();
                MapsPackages.navigationPackages.add(MapsPackages.googleMapsPackage);
                MapsPackages.navigationPackages.add(MapsPackages.googleMapsLitePackage);
                MapsPackages.navigationPackages.add(MapsPackages.googleMapsGmmPackage);
                MapsPackages.navigationPackages.add(MapsPackages.sygicPackage);
                MapsPackages.navigationPackages.add(MapsPackages.locusMapPackage);
                MapsPackages.navigationPackages.add(MapsPackages.osmandPackage);
                MapsPackages.navigationPackages.add(MapsPackages.geoveloPackage);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.d(logTag, "Service Reader Connected");
    }

    /**
     * Toggles the listener component and, from Nougat on, also calls requestRebind so the system
     * binds the listener again; failures are logged and the service continues.
     */
    public void rebindListener() {

        try {
            reenableComponent();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                requestRebind(new ComponentName(getApplicationContext(), NLService.class));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns the binder from the superclass unchanged and, one second later on the thread that
     * called onBind, rescans active notifications so navigation already running when the listener
     * binds is picked up.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder bind = super.onBind(intent);
        Log.i(logTag, "onBind");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(logTag, "isMapsNotificationActive OnBind");
                try {
                    isMapsNotificationActive(true, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);

        return bind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only logs; unbinding does not reset navigation state.
        boolean result = super.onUnbind(intent);
        Log.i(logTag, "onUnbind");



        return result;
    }

    /**
     * Sets up the shared static state in an order the later steps need. instance and prefs come
     * first, and the preferences listener and package list depend on prefs. The agents are
     * requested, then speech and the locale receiver, then the location tracker. Firebase and
     * remote config come before analytics, and analyticsInstance is assigned before getTracker.
     * Below API 29 the three-hour rebind alarm is started last. Each risky step has its own try,
     * so one failure does not stop the ones after it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(logTag, "onCreate ");

        NLService.instance = this;


        try {
            // Any crash reports left from an earlier run are uploaded at service start.
            FirebaseCrashlytics.getInstance().sendUnsentReports();


        }
        catch (Exception e) {
            e.printStackTrace();
        }

        rebindListener();

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        //WATCH RESOLUTION SETTINGS

        try {
            // Watch display values saved earlier under these keys, defaulting to a 360 by 360
            // round display and app version 410. prefsListener ignores these device_ keys.
            WatchSettingsManager.watchHeight = prefs.getInt("device_watchResoultionHeight", 360);
            WatchSettingsManager.watchWidth = prefs.getInt("device_watchResoultionWidth", 360);
            WatchSettingsManager.displayIsCircular = prefs.getInt("device_watchDisplayIsCircular", 1);
            WatchSettingsManager.watchAppVersion = prefs.getInt("device_watchAppVersion", 410);

        } catch (Exception e) {
            Log.i("error", e.toString());
        }

        updateMapsPackages();


        try {
            consumerService = ConsumerServiceNew.getInstance();
            // Requests both agents every time the service is created, whatever getInstance
            // returned; the callbacks replace the fields when the agents arrive.
            SAAgentV2.requestAgent(getApplicationContext(), ConsumerServiceNew.class.getName(), consumerCallback);

            providerService = ProviderServiceNew.getInstance();
            SAAgentV2.requestAgent(getApplicationContext(), ProviderServiceNew.class.getName(), providerCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }


        //Initialize voice
        voiceSynthesizer = new VoiceSynthesizer();
        voiceSynthesizer.initTts(this.getBaseContext());

        //Initialize listener for language change
        try {
            IntentFilter filter = new IntentFilter("android.intent.action.LOCALE_CHANGED");
            registerReceiver(localeReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }


        //WE INITIALIZE TRACKER FOR SPEEDOMETER
        locationTracker = new LocationTracker();
        // The application context is used so the tracker does not hold this service's context.
        locationTracker.context = getApplicationContext();

        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);

            //START APP RATER LOGIC
            //FIREBASE REMOTE CONFIG HERE:

            remoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings.Builder configSettingsBuilder = new FirebaseRemoteConfigSettings.Builder();
            configSettingsBuilder.setDeveloperModeEnabled(false);
            FirebaseRemoteConfigSettings configSettings = configSettingsBuilder.build();
            // Settings are applied asynchronously; the fetch below does not wait for them.
            remoteConfig.setConfigSettingsAsync(configSettings);

            long cacheExpiration = 60 * 60 * 24 * 7; // one week in seconds.
            // Cached values younger than 604,800 seconds are reused without a network fetch; the
            // listener runs after the fetch finishes.
            remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.i("RemoteConfig:", "Fetch Succeeded");
                        // After config data is successfully fetched, it must be activated before newly fetched
                        // values are returned.
                        remoteConfig.activate();
                        String lang = Locale.getDefault().getLanguage();

                        // The remote long is cast to int; values outside the int range would wrap.
                        appRaterThreshold = (int) remoteConfig.getLong("apprater_samsungstore");
                        Log.i("RemoteConfig NLService:", "apprater_samsungstore:" + appRaterThreshold);

                        // A fractional remote value such as 2.5 is kept as it is.
                        autoTerminateHours = remoteConfig.getDouble("autoterminate");
                        Log.i("RemoteConfig NLService:", "autoterminate:" + autoTerminateHours);

                    }
                    else {
                        Log.i("RemoteConfig:", "Fetch failed");
                    }
                }
            });




        } catch (Exception e) {
            e.printStackTrace();
        }

        //ANALYTICS

        //GLOBAL INSTANCE FOR ANALYTICS:

        try {
            analyticsInstance = GoogleAnalytics.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }



        try {
            // Depends on analyticsInstance just assigned above; if that failed, getTracker throws
            // and the catch leaves tracker null.
            tracker = getTracker();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //SCHEDULED REBIND ONLY BELOW API 29

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // From API 29 on, no alarm chain is started here, and onStartCommand runs only when
            // the service is started by other means.
            scheduleRebindAlarm();
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup steps after the locale receiver each sit in their own try, except speech
        // shutdown.
        super.onDestroy();
        Log.i(logTag, "onDestroy ");


        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is logged here.
            unregisterReceiver(localeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // voiceSynthesizer is not checked for null, so onDestroy fails here if it was never set.
        // The agent releases below would then be skipped.
        voiceSynthesizer.finalize();

        try {
            if (providerService != null) {
                providerService.releaseAgent();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The consumer connection is closed only when consumerConnected is set; the agent is
            // released either way.
            if (consumerConnected) {
                if (consumerService != null) {
                    consumerService.closeConnection();
                }
            }
            if (consumerService != null) {
                consumerService.releaseAgent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Every posted notification from any app goes through handleNotification, which filters out
     * everything except ongoing navigation notifications.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            handleNotification(sbn);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Only removals from listed navigation packages trigger a full rescan; the rescan decides
        // whether another navigation notification is still active.
        try {
            if (sbn.getPackageName() != null) {
                if (MapsPackages.navigationPackages.contains(sbn.getPackageName())) {
                    Log.i("MAPS REMOVED!", sbn.getPackageName());
                    isMapsNotificationActive(true, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the alarm starts. A null intent, as in a sticky restart, does nothing. Below API 29
     * it rebinds the listener, checks for idle timeout and sets the next three-hour alarm. From
     * API 29 it only checks the timeout, with half the threshold. When the timeout is reached and
     * a session is active, a terminate command goes to the watch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "NLservice AlarmManager onStartCommandCalled");
        if (intent != null) {

            boolean terminate = false;

            long now = Calendar.getInstance().getTimeInMillis();
            // Measured from WatchMessenger.appStartTime, which handleNotification refreshes on
            // every handled navigation notification.
            float secondsSinceAppStart = (float) ((now - WatchMessenger.appStartTime) / 1000.0);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                //WE RE-BIND EVERY 3 HOURS
                try {
                    rebindListener();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //TERMINATE SERVICE AFTER predefined number of hours

                try {


                    if (WatchMessenger.mapsPresent == false) {
                        // Example: autoTerminateHours of 2.5 gives 60 * 60 * 2.5 = 9000 seconds
                        // without navigation before the watch app is told to stop.
                        if (secondsSinceAppStart > 60 * 60 * autoTerminateHours) {
                            terminate = true;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                //WE RESCHEDULE ALARM
                scheduleRebindAlarm();
            }
            else {
                //FROM API 29, ONLY TERMINATE SHOULD HAPPEN
                //WE CHECK IF THE NUMBER OF SECONDS IS TOO HIGH TO RESTART
                if (WatchMessenger.mapsPresent == false) {
                    // Half the hours are used here, so 2.5 gives 4500 seconds.
                    if (secondsSinceAppStart > 60 * 60 * 0.5 * autoTerminateHours) {
                        terminate = true;
                    }
                }

            }




            // The terminate command is sent only when an accessory session is active; with both
            // active the consumer session carries it.
            if (terminate && (WatchMessenger.consumerSessionActive || WatchMessenger.providerSessionActive)) {

                Log.e("NLService :", "Sending Terminate Command");
                // Updated before sending, so a later launch in handleNotification measures its
                // 5-second gap from this send.
                WatchMessenger.lastSentTime = Calendar.getInstance().getTimeInMillis();

                HashMap<String, String> dataPayload = new HashMap<String, String>();
                dataPayload.put("controlString", "{\"p_terminate\":\"1\"}");
                dataPayload.put("payload", "");

                if (WatchMessenger.consumerSessionActive) {
                    if (consumerService != null) {
                        consumerService.sendPayload(dataPayload, null);

                    } else {
                        Log.i("consumerService :", "NULL IN MESSAGE SEND");
                    }
                } else if (WatchMessenger.providerSessionActive) {
                    if (providerService != null) {
                        providerService.sendPayload(dataPayload, null);

                    } else {
                        Log.i("providerService :", "NULL IN MESSAGE SEND");
                    }
                }

            }

        }
        // START_STICKY lets the system re-create the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

}
