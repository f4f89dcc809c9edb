/*
 * Runs the phone-side consumer agent of a Samsung Accessory SDK link to a watch app: it sets up
 * the accessory and file-transfer frameworks, finds peer agents, opens or accepts a socket, and
 * exchanges JSON text and files with the watch. On a successful connection it resets session state
 * held in static fields of WatchMessenger, WatchSettingsManager and MapsNotificationReader, sends
 * an initial message at once and a settings message 2 seconds later, restarts NLService at most
 * once a minute and starts a license check. Incoming socket data goes to the inner
 * ServiceConnection, which parses it into a watch event and replies through
 * WatchMessenger.buildMessage. Losing the socket clears the peer, stores the loss reason and runs
 * closeConnection, whose prepareDisconnect reads that reason. startWatchApp uses elapsed times to
 * choose between restarting the whole agent and a new peer search.
 */
package calvovio.app.gears3navigation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Because serviceConnectionClass is passed to the super constructor, the framework creates
 * ServiceConnection sockets for this agent, so onServiceConnectionResponse can cast the socket it
 * receives.
 */
public class ConsumerServiceNew extends SAAgentV2 {
    private static final Class<ServiceConnection> serviceConnectionClass = ServiceConnection.class;
    /**
     * Set by the constructor only once accessory initialization did not end in the store-page
     * return, so it keeps the last such instance and stays null if there was none.
     */
    public static ConsumerServiceNew instance;
    private Context context;
    /**
     * Assigned only on CONNECTION_SUCCESS and cleared by closeConnection; while it is null,
     * sendPayload sends nothing and returns false.
     */
    private ServiceConnection connection = null;
    /**
     * Stored together with connection and cleared when the connection is lost; sendFile needs it
     * to address the transfer.
     */
    private SAPeerAgent peerAgent = null;
    private int lastTransactionId = -1;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the agent, so
     * runnables posted through it run on that thread.
     */
    Handler handler = new Handler();
    private SAFileTransfer fileTransfer = null;
    private SAFileTransfer.EventListener eventListener = null;
    /**
     * Receives progress and results from eventListener; every call site checks it for null first.
     */
    private TransferListener transferListener = null;
    private LicenseCheckerCallback licenseListener;

    /**
     * Order matters: accessory initialization decides whether to continue at all, then file
     * transfer is initialized, and only after that is the event listener built and the
     * SAFileTransfer created, so any early return leaves fileTransfer null.
     */
    public ConsumerServiceNew(Context context) {
        super("ConsumerServiceNew", context, serviceConnectionClass);
        this.context = context;
        try {
            SA mAccessory = new SA();
            try {
                mAccessory.initialize(context);
            } catch (SsdkUnsupportedException e) {
                // handleSsdkError returns true for every type except 4, so in most failures the
                // store page opens and the constructor returns before instance and file transfer
                // are set up.
                if (handleSsdkError(e)) {
                    context.startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("https://play.google.com/store/apps/details?id=com.samsung.accessory"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // instance is also set when initialize threw an exception other than
            // SsdkUnsupportedException, or an SsdkUnsupportedException of type 4.
            instance = this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure here returns early, so fileTransfer stays null and sendFile answers -1
        // without trying to send.
        SAft mFileTransfer = new SAft();
        try {
            mFileTransfer.initialize(context);
        } catch (SsdkUnsupportedException e) {
            if (e.getType() == 1) {
                Log.i("ConsumerServiceNew", "Cannot initialize, DEVICE_NOT_SUPPORTED");
            } else if (e.getType() == 2) {
                Log.i("ConsumerServiceNew", "Cannot initialize, LIBRARY_NOT_INSTALLED.");
            } else {
                Log.i("ConsumerServiceNew", "Cannot initialize, UNKNOWN.");
            }
            e.printStackTrace();
            return;
        } catch (Exception e) {
            Log.i("ConsumerServiceNew", "Cannot initialize, SAft.");
            e.printStackTrace();
            return;
        }
        this.eventListener = new SAFileTransfer.EventListener() {
            // Forwards each progress report; the int progress is widened to long for
            // TransferListener.onProgress.
            @Override
            public void onProgressChanged(final int transactionId, final int progress) {
                Log.d("ConsumerServiceNew", "onProgressChanged : " + progress + " for transaction : " + transactionId);
                if (ConsumerServiceNew.this.transferListener != null) {
                    ConsumerServiceNew.this.transferListener.onProgress(progress);
                }
            }

            @Override
            public void onTransferRequested(final int transactionId, final String fileName) {
            }

            // Reports success only for ERROR_NONE and any other code as an error, then deletes the
            // named file in both cases.
            @Override
            public void onTransferCompleted(final int transactionId, final String fileName, final int errorCode) {
                Log.d("ConsumerServiceNew", "onTransferCompleted: tr id : " + transactionId + " file name : " + fileName + " error : " + errorCode);
                try {
                    if (errorCode == SAFileTransfer.ERROR_NONE) {
                        Log.d("ConsumerServiceNew", "transfer successful");
                        if (ConsumerServiceNew.this.transferListener != null) {
                            ConsumerServiceNew.this.transferListener.onTransferSuccess();
                        }
                    } else {
                        Log.d("ConsumerServiceNew", "transfer error");
                        if (ConsumerServiceNew.this.transferListener != null) {
                            ConsumerServiceNew.this.transferListener.onTransferError();
                        }
                    }
                    // The sent file is removed whatever the outcome, so a retry after an error
                    // needs the file to be written again.
                    if (fileName != null) {
                        new File(fileName).delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only ERROR_NONE reaches the listener; codes 12 and 13 get their own log line, and
            // other codes are only logged.
            @Override
            public void onCancelAllCompleted(final int errorCode) {
                try {
                    if (errorCode == SAFileTransfer.ERROR_NONE) {
                        if (ConsumerServiceNew.this.transferListener != null) {
                            ConsumerServiceNew.this.transferListener.onCancelAllDone();
                        }
                    } else if (errorCode == 13) {
                        Log.i("ConsumerServiceNew", "onCancelAllCompleted : ERROR_TRANSACTION_NOT_FOUND.");
                    } else if (errorCode == 12) {
                        Log.i("ConsumerServiceNew", "onCancelAllCompleted : ERROR_NOT_SUPPORTED.");
                    }
                    Log.e("ConsumerServiceNew", "onCancelAllCompleted: Error Code " + errorCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            // The transfer session is bound to this agent; if construction throws, fileTransfer
            // stays null.
            this.fileTransfer = new SAFileTransfer(this, this.eventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null checker is ignored, and exceptions from checkAccess are only logged; the license
     * result is delivered to licenseListener.
     */
    private void verifyLicense(LicenseChecker licenseChecker) {
        if (licenseChecker != null) {
            try {
                licenseChecker.checkAccess(licenseListener);
            } catch (Exception e3) {
                Log.i("License", "Exception!");
                e3.printStackTrace();
            }
        }
    }

    public static ConsumerServiceNew getInstance() {
        return instance;
    }

    /**
     * Logs the stack trace and returns false only for type 4, where an SDK update is merely
     * recommended; every other type, including values not listed, returns true, which makes the
     * constructor open the store page and stop.
     */
    private boolean handleSsdkError(SsdkUnsupportedException e) {
        e.printStackTrace();
        int type = e.getType();
        if (type == 0) {
            return true;
        }
        if (type == 1) {
            return true;
        }
        if (type == 2) {
            Log.e("ConsumerServiceNew", "You need to install Samsung Accessory SDK to use this application.");
            return true;
        } else if (type == 3) {
            Log.e("ConsumerServiceNew", "You need to update Samsung Accessory SDK to use this application.");
            return true;
        } else if (type != 4) {
            return true;
        } else {
            Log.e("ConsumerServiceNew", "We recommend that you update your Samsung Accessory SDK before using this application.");
            return false;
        }
    }

    /**
     * Acts only when more than 604800 seconds (seven days) have passed since
     * WatchMessenger.lastSentTime and the intro is not running; it then starts
     * AdministrationActivity or, if that is already resumed, asks it to show the update-companion
     * dialog.
     */
    public static void showServiceNotFoundDialog() {
        // The long division truncates before the float cast: a gap of 604800999 ms gives 604800
        // seconds, which is not greater than 604800, so nothing happens; 604801000 ms gives 604801
        // and continues.
        float diffSeconds = (float) ((Calendar.getInstance().getTimeInMillis() - WatchMessenger.lastSentTime) / 1000);
        if (diffSeconds > 604800.0f) {
            if (!AdministrationActivity.introRunning) {
                Intent myIntent;
                try {
                    // The pending flag is set before either branch and stays set even when
                    // starting the activity fails.
                    AdministrationActivity.updateCompanionPending = true;
                    if (!AdministrationActivity.isResumed) {
                        Log.i("START ADMIN ACT :", "showServiceNotFoundDialog start intent " + String.valueOf(diffSeconds));
                        WatchMessenger.lastStartIntentTime = Calendar.getInstance().getTimeInMillis();
                        myIntent = new Intent(getInstance().context, AdministrationActivity.class);
                        // A new task is needed because the activity is started from a
                        // non-activity context.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.putExtra("key", "0");
                        getInstance().context.startActivity(myIntent);
                    } else {
                        Log.i("ADMIN ACT RUNNING", "calling showUpdateCompanionDialog");
                        AdministrationActivity.currentInstance.showUpdateCompanionDialog();
                    }
                } catch (Exception e) {
                    // This catch also covers getInstance() returning null, so the method then logs
                    // and returns.
                    Log.i("error :", "thisContext.startActivity(myIntent)");
                    return;
                }
            }
        }
    }

    /**
     * Logs the error code, then leaves the handling to the base class.
     */
    @Override
    protected void onError(SAPeerAgent agent, String errorMessage, int errorCode) {
        Log.i("ConsumerServiceNew", "onError:" + errorCode);
        super.onError(agent, errorMessage, errorCode);
    }

    /**
     * Handles the result of findPeerAgents: on a find it requests a connection to each agent,
     * records watchAppFound and may close the intro and post a notification; when the service is
     * not found on a first run it may ask the user to update the companion.
     */
    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // NLService.prefs is preferred, with the default shared preferences used when it is null.
        SharedPreferences sharedPreferences = NLService.prefs;
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        }
        if (result == PEER_AGENT_FOUND && peerAgents != null) {
            Log.i("ConsumerServiceNew", "FindPeerAgents " + "PEER_AGENT_FOUND");
            for (SAPeerAgent agent : peerAgents) {
                // Each request is answered asynchronously in onServiceConnectionResponse.
                requestServiceConnection(agent);
            }
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("watchAppFound", true);
                edit.apply();
            }
            // Returns early unless the intro is running, the intro screen is not in front, and
            // more than 10 seconds have passed since the next-check time. Only then does it close
            // the intro and post the notification.
            if (!AdministrationActivity.introRunning || AdministrationActivity.intro.isResumed() || ((float) ((Calendar.getInstance().getTimeInMillis() - AdministrationActivity.nextCheckTime) / 1000.0)) <= 10.0f) {
                return;
            }
            Log.i("ConsumerServiceNew", "FindPeerAgents " + "LAUNCHING INTRO");
            // The intro is brought back to the front after 100 ms through the current
            // AdministrationActivity; SINGLE_TOP and REORDER_TO_FRONT reuse an existing instance
            // instead of stacking a new one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ConsumerServiceNew.this.getApplicationContext(), Intro.class);
                    Log.e("AppIntro:", "launch (D)");
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    AdministrationActivity.currentInstance.startActivity(intent);
                }
            }, 100);
            Intent mapsIntent;
            // The notification opens navigation in the maps app when it is installed, and its
            // store listing otherwise.
            if (AdministrationActivity.isPackageInstalled(MapsPackages.googleMapsPackage, getApplicationContext())) {
                mapsIntent = new Intent("android.intent.action.VIEW", Uri.parse("google.navigation:"));
            } else {
                try {
                    mapsIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + MapsPackages.googleMapsPackage));
                } catch (ActivityNotFoundException anfe) {
                    mapsIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + MapsPackages.googleMapsPackage));
                }
            }
            AdministrationActivity.intro.finish();
            AdministrationActivity.introRunning = false;
            // The session start time is recorded, and the red-screen monitor is started only if it
            // has not been started before.
            AdministrationActivity.sessionStartTime = Calendar.getInstance().getTimeInMillis();
            if (!AdministrationActivity.redScreenMonitorStarted) {
                AdministrationActivity.currentInstance.monitorRedScreen();
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means later calls reuse the same
            // PendingIntent and replace its intent data.
            PendingIntent pi = PendingIntent.getActivity(this.context, 0, mapsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String CHANNEL_ID = "my_channel_01";
            NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, CHANNEL_ID);
            builder.setContentTitle(this.context.getResources().getString(R.string.watchAppNotiTitle) + "   ✅");
            builder.setContentText(this.context.getResources().getString(R.string.watchAppNotiText));
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentIntent(pi);
            Notification notification = builder.build();
            // The notification disappears when tapped.
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
            // From API 26 on, a notification needs an existing channel with the same CHANNEL_ID as
            // the builder; creating the channel again on later calls only updates it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "General";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                // Configure the notification channel.
                mChannel.setDescription(name.toString());
                mNotificationManager.createNotificationChannel(mChannel);
            }
            // Cancelling and then notifying id 1 replaces any earlier notification with that id.
            mNotificationManager.cancel(1);
            mNotificationManager.notify(1, notification);
            AdministrationActivity.introRunning = false;
        } else if (result == FINDPEER_DEVICE_NOT_CONNECTED) {
            Log.i("ConsumerServiceNew", "FindPeerAgents " + "FINDPEER_DEVICE_NOT_CONNECTED");
            Log.i("ConsumerServiceNew", "Disconnected");
        } else if (result == FINDPEER_SERVICE_NOT_FOUND) {
            Log.i("ConsumerServiceNew", "FindPeerAgents " + "FINDPEER_SERVICE_NOT_FOUND");
            Log.i("ConsumerServiceNew", "Disconnected");
            // launch_count grows only in onServiceConnectionResponse, so this runs only while no
            // connection has been counted yet and the autostart preference is on, which it is by
            // default.
            if (sharedPreferences.getBoolean("preferences_checkbox_autostart_watch", true) && sharedPreferences.getLong("launch_count", 0) == 0) {
                showServiceNotFoundDialog();
                if (sharedPreferences != null) {
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean("watchAppFound", false);
                    edit.apply();
                }
            }
        } else {
            Log.i("ConsumerServiceNew", "FindPeerAgents " + "NoPeersFound");
        }
    }

    /**
     * Only logs whether peers became available; the work runs on the thread of handler.
     */
    @Override
    protected void onPeerAgentsUpdated(final SAPeerAgent[] peerAgents, final int result) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (peerAgents != null) {
                    if (result == PEER_AGENT_AVAILABLE) {
                        Log.i("ConsumerServiceNew", "PEER_AGENT_AVAILABLE");
                    } else {
                        Log.i("ConsumerServiceNew", "PEER_AGENT_UNAVAILABLE");
                    }
                }
            }
        });
    }

    /**
     * Every non-null incoming request is accepted.
     */
    @Override
    protected void onServiceConnectionRequested(SAPeerAgent agent) {
        if (agent != null) {
            acceptServiceConnectionRequest(agent);
            Log.i("ConsumerServiceNew", "onServiceConnectionRequested");
        }
    }

    /**
     * Success sets up the session: it stores the socket and peer, counts the launch, resets the
     * shared session state, loads the watch display settings, sends the first messages and starts
     * NLService and license work.
     */
    @Override
    protected void onServiceConnectionResponse(SAPeerAgent agent, SASocket socket, int result) {
        Log.i("ConsumerServiceNew", "onServiceConnectionResponse");
        // CONNECTION_ALREADY_EXIST is handled as a success and runs the full session setup but
        // does not replace the stored connection or peer. Because of this, its branch further
        // down is never reached.
        if (result == CONNECTION_SUCCESS || result == CONNECTION_ALREADY_EXIST) {
            // Only a fresh success replaces the stored socket and peer; the accessory's product id
            // becomes the watch model, is parsed and is sent as an analytics event.
            if (result == CONNECTION_SUCCESS) {
                this.connection = (ServiceConnection) socket;
                this.peerAgent = agent;
                if (!(agent.getAccessory() == null)) {
                    if (agent.getAccessory().getProductId() != null) {
                        WatchSettingsManager.watchModel = agent.getAccessory().getProductId();
                    }
                    WatchSettingsManager.parseWatchModel(this.context, agent.getAccessory().getProductId());
                    Bundle bundle = new Bundle();
                    bundle.putString("watchModel", agent.getAccessory().getProductId());
                    FirebaseAnalytics.getInstance(this.context).logEvent("watchModel", bundle);
                }
            }
            try {
                SharedPreferences sharedPreferences = NLService.prefs;
                if (sharedPreferences == null) {
                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                }
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // A launch counts only if at least 5000 ms have passed since lastSentTime, which
                // is set to now below; a reconnect 3 s after a counted one therefore leaves
                // launch_count unchanged.
                if (Calendar.getInstance().getTimeInMillis() - WatchMessenger.lastSentTime >= 5000) {
                    long count = sharedPreferences.getLong("launch_count", 0) + 1;
                    edit.putLong("launch_count", count);
                    edit.apply();
                    Log.i("launch_count", "" + count);
                }
                WatchMessenger.isTerminating = false;
            } catch (Exception e) {
                Log.i("error", e.toString());
            }
            Log.e("ConsumerServiceNew", "CONNECTION_SUCCESS:" + result);
            // These static flags reset the per-session state for this connection: the consumer
            // session is marked active and the provider session inactive.
            WatchMessenger.sessionStarted = true;
            WatchSettingsManager.lastWatchEvent = "INITIAL";
            WatchSettingsManager.watchStatus = "NA";
            MapsNotificationReader.firstAnnounced = false;
            MapsNotificationReader.farAnnounced = true;
            WatchMessenger.providerSessionActive = false;
            WatchMessenger.consumerSessionActive = true;
            WatchMessenger.appStartTime = Calendar.getInstance().getTimeInMillis();
            // Resetting lastSentTime also restarts the 5-second window above and the seven-day
            // window used by showServiceNotFoundDialog.
            WatchMessenger.lastSentTime = Calendar.getInstance().getTimeInMillis();
            try {
                SharedPreferences sharedPreferences = NLService.prefs;
                if (sharedPreferences == null) {
                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                }
                // Stored watch values are used when present; otherwise the defaults are 360 by
                // 360, circular 1 and app version 410.
                WatchSettingsManager.watchHeight = sharedPreferences.getInt("device_watchResoultionHeight", 360);
                WatchSettingsManager.watchWidth = sharedPreferences.getInt("device_watchResoultionWidth", 360);
                WatchSettingsManager.displayIsCircular = sharedPreferences.getInt("device_watchDisplayIsCircular", 1);
                WatchSettingsManager.watchAppVersion = sharedPreferences.getInt("device_watchAppVersion", 410);
            } catch (Exception e) {
                Log.i("error", e.toString());
            }
            // With the default height of 360 this is true, so the INITIAL message is built at once
            // unless -1 was stored as the height.
            if (WatchSettingsManager.watchHeight != -1) {
                Log.i("ConsumerServiceNew", "build message early");
                try {
                    WatchMessenger.buildMessage(this.context, null, "INITIAL", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The settings message goes out 2000 ms later through sendPayload; if the connection
            // is gone by then, sendPayload returns false and the message is lost.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> map = WatchSettingsManager.buildSettingsMessage(context);
                    ConsumerServiceNew.this.sendPayload(map, null);
                }
            }, 2000);
            // restartNLService itself skips the restart when less than 60 seconds have passed
            // since the last one.
            if (NLService.getInstance() != null) {
                restartNLService();
            } else {
                Log.i("ERROR:", "NLService is NULL!");
            }
            try {
                String string = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
                this.licenseListener = new AppInfo();
                AESObfuscator obfuscator = new AESObfuscator(AppInfo.emptyBytes, context.getPackageName(), string);
                ServerManagedPolicy policy = new ServerManagedPolicy(this.context, obfuscator);
                LicenseChecker licenseChecker = new LicenseChecker(this.context, policy, "YOUR_BASE64_LICENSE_PUBLIC_KEY");
                verifyLicense(licenseChecker);
            } catch (Exception e4) {
                Log.i("error", e4.toString());
            }

        } else if (result == CONNECTION_ALREADY_EXIST) {
            Log.e("ConsumerServiceNew", "CONNECTION_ALREADY_EXIST");
        } else if (result == CONNECTION_DUPLICATE_REQUEST) {
            Log.e("ConsumerServiceNew", "CONNECTION_DUPLICATE_REQUEST");
        } else {
            Log.e("ConsumerServiceNew", "ConnectionFailure");
        }
    }

    /**
     * prepareDisconnect runs before the socket is closed so the session flags and refresh timer
     * are handled even if close throws.
     */
    public void closeConnection() {
        Log.e("ConsumerServiceNew", "closeConnection");
        try {
            prepareDisconnect();
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Exception e) {
            Log.i("onServiceConnectionLost", "Exception!");
            e.printStackTrace();
        }
    }

    /**
     * Results arrive asynchronously in onFindPeerAgentsResponse.
     */
    public void findPeers() {
        findPeerAgents();
    }

    public void prepareDisconnect() {
        WatchMessenger.consumerSessionActive = false;
        // The last connection-lost reason is stored by onServiceConnectionLost. isFirstRun is
        // only cleared when the peer disconnected and at least 5 seconds have passed since the
        // last send.
        if (WatchMessenger.mapsPresent && WatchSettingsManager.lastConnectionLostReason == SASocket.CONNECTION_LOST_PEER_DISCONNECTED) {
            if (((float) ((Calendar.getInstance().getTimeInMillis() - WatchMessenger.lastSentTime) / 1000.0)) >= 5.0f) {
                WatchMessenger.isFirstRun = false;
            }
        }
        // The refresh timer is stopped on every disconnect, whatever the reason.
        WatchSettingsManager.stopRefreshTimer();
    }

    public void restartNLService() {
        // Throttled to once per 60 seconds: a call 45 s after the last restart does nothing, while
        // one 61 s later updates lastSessionTime and restarts.
        if (((float) ((Calendar.getInstance().getTimeInMillis() - WatchMessenger.lastSessionTime) / 1000.0)) >= 60.0f) {
            WatchMessenger.lastSessionTime = Calendar.getInstance().getTimeInMillis();
            Log.i("NLService:", "Restarting...");
            Intent serviceIntent = new Intent(getApplicationContext(), NLService.class);
            try {
                // Stop and start are tried separately, so a failing stop still lets the start run.
                this.context.stopService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                this.context.startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins the JSON objects in "payload" and "controlString" into one object and sends it on the
     * socket; it returns true only when send does not throw.
     */
    public boolean sendPayload(HashMap<String, String> resultMap, MapsNotification mapsNotification) {
        // Merge the payload and control JSON objects into a single object
        String payLoadMessage;
        // A string of length 2 or less, such as "{}", counts as empty. Example: payload {"a":1}
        // becomes {"a":1 and control {"b":2} appends ,"b":2} to give {"a":1,"b":2}; an empty
        // payload gives { plus "b":2}, and two empty parts give {}.
        if (resultMap.get("payload").length() > 2) {
            payLoadMessage = resultMap.get("payload").toString().substring(0, resultMap.get("payload").toString().length() - 1);
        } else {
            payLoadMessage = "{";
        }
        if (resultMap.get("controlString").toString().length() > 2 && payLoadMessage.length() > 2) {
            payLoadMessage = payLoadMessage + "," + resultMap.get("controlString").toString().substring(1);
        } else if (resultMap.get("controlString").toString().length() > 2) {
            payLoadMessage = payLoadMessage + resultMap.get("controlString").toString().substring(1);
        } else {
            payLoadMessage = payLoadMessage + "}";
        }
        if (this.connection != null) {
            if (payLoadMessage != null) {
                try {
                    Log.i("ConsumerServiceNew", "SENDING TEXT " + getServiceChannelId(0) + " - " + payLoadMessage);
                    // The text is encoded with the platform default charset and sent on the
                    // channel at index 0 of the service's channel list.
                    this.connection.send(getServiceChannelId(0), payLoadMessage.getBytes());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            Log.i("ConsumerServiceNew", "mConnectionHandler NULL");
        }
        return false;
    }

    /**
     * Returns the transaction id from the file transfer, or -1 when there is no transfer session
     * or peer, or when send throws.
     */
    public int sendFile(String filePath) {
        Log.i("ConsumerServiceNew", "sendFile." + filePath);
        try {
            if (this.fileTransfer == null || this.peerAgent == null) {
                Log.i("ConsumerServiceNew", "Peer could not be found. Try again.");
                // Starting a peer search lets a later connection set peerAgent, so a caller that
                // received -1 can retry.
                findPeerAgents();
                return -1;
            }
            this.lastTransactionId = this.fileTransfer.send(this.peerAgent, filePath);
            return this.lastTransactionId;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * If no message has come from the watch for more than 15 s, the agent is released and
     * requested again; otherwise, if the last call was more than 10 s ago, only a new peer search
     * starts.
     */
    public void startWatchApp() {
        try {
            // A zero receive time is treated as now, so the first call measures a 0 s gap and
            // never restarts the agent.
            if (WatchMessenger.lastReceiveTime == 0) {
                WatchMessenger.lastReceiveTime = Calendar.getInstance().getTimeInMillis();
            }
            float timeDiffSinceLastMessage = (float) ((Calendar.getInstance().getTimeInMillis() - WatchMessenger.lastReceiveTime) / 1000.0);
            float timeDiffSinceLastMaps = (float) ((Calendar.getInstance().getTimeInMillis() - WatchSettingsManager.lastMapsLaunchTime) / 1000.0);
            Log.e("ConsumerServiceNew", "startWatchApp:" + timeDiffSinceLastMessage + " " + timeDiffSinceLastMaps);
            // The launch time is updated on every call, so a peer search needs calls spaced more
            // than 10 s apart. Example: a 20 s message gap restarts the agent; a 5 s gap with
            // calls 12 s apart starts findPeers.
            WatchSettingsManager.lastMapsLaunchTime = Calendar.getInstance().getTimeInMillis();
            if (timeDiffSinceLastMessage > 15.0f) {
                WatchMessenger.lastReceiveTime = Calendar.getInstance().getTimeInMillis();
                NLService nlService = NLService.getInstance();
                if (nlService != null) {
                    if (NLService.consumerService != null) {
                        Log.i("STARTWATCHAPP", "RESTARTING AGENT...");
                        // The new agent is delivered to NLService's consumerCallback; the current
                        // agent is released before the request.
                        NLService.consumerService.releaseAgent();
                        SAAgentV2.requestAgent(getApplicationContext(), ConsumerServiceNew.class.getName(), nlService.consumerCallback);
                        return;
                    }
                    Log.i("STARTWATCHAPP", "ERROR: CONSUMER SERVICE IS NULL!!!");
                    return;
                }
                Log.i("STARTWATCHAPP", "ERROR: NLSERVICE IS NULL!!!");
            } else if (timeDiffSinceLastMaps > 10.0f) {
                Log.i("ConsumerServiceNew", "findPeers");
                findPeers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Socket for one service connection; it decodes incoming text and ends the session when the
     * link is lost.
     */
    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            Log.i("ConsumerServiceNew", "onError:" + error);
        }

        /**
         * Marks the consumer session active, turns the received text into a watch event and sends
         * a reply built for that event.
         */
        @Override
        public void onReceive(int channelId, byte[] data) {
            // Bytes are decoded with the platform default charset, matching the encoding used by
            // sendPayload.
            String message = new String(data);
            Log.e("ConsumerServiceNew", "onReceive:" + message);
            WatchMessenger.providerSessionActive = false;
            WatchMessenger.consumerSessionActive = true;
            String lastWatchEvent = WatchSettingsManager.parseParameters(ConsumerServiceNew.this.context, message);
            Log.i("ConsumerServiceNew", "onReceive:lastWatchEvent:" + lastWatchEvent);
            NLService nlService = NLService.getInstance();
            if (nlService != null) {
                nlService.isMapsNotificationActive(true, true);
            }
            Log.i("ConsumerServiceNew", "onReceive:buildMessage:" + lastWatchEvent);
            try {
                // The reply passes true as the last argument, while onServiceConnectionResponse
                // passes false for its INITIAL message.
                WatchMessenger.buildMessage(ConsumerServiceNew.this.context, null, lastWatchEvent, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports a transfer error if a transfer session and listener exist, clears the peer,
         * stores the reason and closes the connection.
         */
        @Override
        protected void onServiceConnectionLost(int reason) {
            Log.i("ConsumerServiceNew", "onServiceConnectionLost" + reason);
            try {
                if (!(ConsumerServiceNew.this.fileTransfer == null || ConsumerServiceNew.this.transferListener == null)) {
                    ConsumerServiceNew.this.transferListener.onTransferError();
                }
                // Without a peer, sendFile starts a new search instead of sending.
                ConsumerServiceNew.this.peerAgent = null;
                // Stored before closeConnection because prepareDisconnect reads this reason to
                // decide whether to clear isFirstRun.
                WatchSettingsManager.lastConnectionLostReason = reason;
                if (reason == CONNECTION_LOST_UNKNOWN_REASON) {
                    Log.e("ConsumerServiceNew", "onServiceConnectionLost:CONNECTION_LOST_UNKNOWN_REASON");
                } else if (reason == CONNECTION_LOST_DEVICE_DETACHED) {
                    Log.e("ConsumerServiceNew", "onServiceConnectionLost:CONNECTION_LOST_DEVICE_DETACHED");
                } else if (reason == CONNECTION_LOST_PEER_DISCONNECTED) {
                    Log.e("ConsumerServiceNew", "onServiceConnectionLost:CONNECTION_LOST_PEER_DISCONNECTED");
                }
                ConsumerServiceNew.this.closeConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives file-transfer events forwarded by eventListener and error reports when the
     * connection is lost.
     */
    public interface TransferListener {
        void onCancelAllDone();

        /**
         * Gets the int progress from onProgressChanged widened to long.
         */
        void onProgress(long progress);

        void onTransferError();

        void onTransferSuccess();
    }
}
