/*
 * Runs the phone side of an Accessory SDK link to a watch app. It accepts connections from the
 * watch, records the socket and peer, sends JSON-like text with sendPayload and files with
 * sendFile, and hands received text to WatchSettingsManager and WatchMessenger.
 * onServiceConnectionResponse starts a session: it fills the socket and peerAgent fields, sets
 * shared static session flags in WatchMessenger, WatchSettingsManager and MapsNotificationReader,
 * sends an INITIAL message and schedules a settings message. A lost connection runs
 * closeConnection, which clears the session flags and the socket, so sends fail and incoming data
 * is dropped until the next successful connection. The static instance, analytics and
 * appPreferences fields are set only when the constructor runs to its end.
 */
package calvovio.app.gears3navigation;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The provider service is the interface for the phone application to interact with the watch.
 * The most important part is putting our handler of the {@link SAAgentV2#onServiceConnectionResponse}
 * in this app.
 *
 */
public class ProviderServiceNew extends SAAgentV2
{
	private static final String TAG = "ProviderServiceNew";

	/**
	 * A member variable to contain the Context of the service.
	 */
	private  Context context;

	/**
	 * Set only on CONNECTION_SUCCESS and cleared by closeConnection; while it is null, onReceive
	 * drops data and sendPayload returns false.
	 */
	private ServiceConnection socket;

	public static  FirebaseAnalytics analytics;
	public static SharedPreferences appPreferences;
	public static  EncryptedPreferences adminPreferences;

	/**
	 * Assigned near the end of the constructor, so getInstance returns null until a construction
	 * gets past both SDK initializations, and each such construction replaces the previous value.
	 */
	public static ProviderServiceNew instance;

	/**
	 * Callback for the license check
	 */
	private LicenseCheckerCallback		mLicenseListener;


	public static ProviderServiceNew getInstance()
	{
		return instance;

	}



	public class LocalBinder extends Binder
	{
	}

	/**
	 * Scans every running service the ActivityManager reports and matches on the fully qualified
	 * class name; onReceive uses it to check NLService.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Passed to the SAAgentV2 constructor as the socket class, which is why
	 * onServiceConnectionResponse can cast the new connection to ServiceConnection.
	 */
	private final static Class<ServiceConnection> SOCKET_CLASS = ServiceConnection.class;
	/**
	 * Bound to the looper of the thread that constructs the service; onPeerAgentsUpdated posts its
	 * work here.
	 */
	Handler handler = new Handler();



	/**
	 * Peer of the current session, set together with the socket on CONNECTION_SUCCESS and cleared
	 * on connection loss; sendFile needs it.
	 */
	private SAPeerAgent peerAgent = null;
	/**
	 * Holds the result of the last SAFileTransfer.send call; stays -1 until one is made.
	 */
	private int lastSendResult = -1;

	// File Transfer
	private SAFileTransfer fileTransfer = null;
	/**
	 * Routes SDK file-transfer events to transferCallback when one is set, logging each event.
	 */
	private SAFileTransfer.EventListener transferListener = null;
	private TransferCallback transferCallback = null;

	/**
	 * The steps run in order, and some failures return early. If SAft cannot initialize, neither
	 * fileTransfer nor the static fields below are set. If SA initialization fails and
	 * handleSdkError returns true, instance, analytics and appPreferences stay unset.
	 */
	@SuppressWarnings("unchecked")
	public ProviderServiceNew(Context context)
	{
		super("ProviderServiceNew", context, SOCKET_CLASS);

		new LocalBinder();

		this.context = context;

		// Admin preferences are created first, before any SDK step that can return early.
		adminPreferences = new EncryptedPreferences(context, "administration-preferences", "JopRH053b7Ogw17Yxmh7Og>0AB7Y28XEvbQcnXpEZ4j9PtqzFLtm2V3KBXjTO1V704=", true);


		transferListener = new SAFileTransfer.EventListener()
		{
			@Override
			public void onTransferRequested(int id, String fileName) {

			}


			@Override
			public void onCancelAllCompleted(int error)
			{
				try
				{
					// Only ERROR_NONE reports a cancel to the callback. The error-code line below is
					// logged for every result, including ERROR_NONE.
					if (error == SAFileTransfer.ERROR_NONE)
					{
						if (transferCallback != null) transferCallback.onCancelled();
					}
					else
					{
						if (error == 13)			Log.i(TAG, "onCancelAllCompleted : ERROR_TRANSACTION_NOT_FOUND.");
						else if (error == 12)		Log.i(TAG, "onCancelAllCompleted : ERROR_NOT_SUPPORTED.");
					}
					Log.e(TAG, "onCancelAllCompleted: Error Code " + error);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}


			@Override
			public void onProgressChanged(int id, int progress)
			{
				Log.d(TAG, "onProgressChanged : " + progress + " for transaction : " + id);
				try
				{
					if (transferCallback != null) transferCallback.onProgress(progress);

				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

			}


			@Override
			public void
			onTransferCompleted(int id, String fileName, int errorCode)
			{
				Log.d(TAG, "onTransferCompleted: tr id : " + id + " file name : " + fileName + " error : " + errorCode);
				try
				{
					if (errorCode == SAFileTransfer.ERROR_NONE)
					{
						Log.d(TAG, "transfer successful");
						if (transferCallback != null) transferCallback.onTransferSucceeded();
					}
					else
					{
						Log.d(TAG, "transfer error");
						if (transferCallback != null) transferCallback.onTransferFailed();

					}

					// The sent file is a temporary one, so it is removed once the transfer ends.
					if (fileName != null)
					{
						// Deletion runs after the callback on success and failure alike, and the
						// boolean result of delete is ignored.
						new File(fileName).delete();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		};


		SAft fileTransferSdk = new SAft();
		try
		{
			// A failure here returns from the constructor and leaves fileTransfer null, so
			// sendFile then always returns -1.
			fileTransferSdk.initialize(context);

		}
		catch (SsdkUnsupportedException e)
		{
			// try to handle SsdkUnsupportedException
			if (e.getType() == 1)
			{
				Log.i(TAG, "Cannot initialize, DEVICE_NOT_SUPPORTED");
			}
			else if (e.getType() == 2)
			{
				Log.i(TAG, "Cannot initialize, LIBRARY_NOT_INSTALLED.");
			}
			else
			{
				Log.i(TAG, "Cannot initialize, UNKNOWN.");
			}

			e.printStackTrace();
			return;
		}
		catch (Exception e)
		{
			Log.i(TAG, "Cannot initialize, SAft.");
			e.printStackTrace();
			return;
		}


		try
		{
			// If this throws, fileTransfer stays null and the constructor goes on with the
			// accessory SDK.
			fileTransfer = new SAFileTransfer(this, transferListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();

		}


		try
		{

	        SA accessorySdk = new SA();
	        try
	        {
	        	accessorySdk.initialize(context);
	        } catch (SsdkUnsupportedException e)
	        {
	        	// try to handle SsdkUnsupportedException
	        	if (handleSdkError(e) == true)
	        	{
	        		// handleSdkError returns true for every error type except 4, so for those
	        		// types the constructor stops here.
	        		return;
	        	}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			analytics = FirebaseAnalytics.getInstance(this.context);

			instance = this;

			// Reuses NLService's preferences when that service has set them, else the default
			// shared preferences.
			appPreferences = NLService.prefs;

			if (appPreferences == null)
			{
				appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			}


		}
		catch(Exception e)
		{


		}


	}

	/*
	 * Internal class of ServiceConnection
	 */
	public class ServiceConnection extends SASocket
	{
		public ServiceConnection()
		{
			// The socket is named with its own class name.
			super(ServiceConnection.class.getName());
		}

		@Override
		public void onError(int channelId, String errorMessage, int errorCode)
		{
		}

		/*
		 * Remote peer agent (Consumer application) has sent data.
		 */
		@SuppressLint("LongLogTag")
		@Override
		public void onReceive(int channelId, byte[] data)
		{


			// Data is dropped until onServiceConnectionResponse has stored a socket with
			// CONNECTION_SUCCESS.
			if (socket == null) return;

			// Decoded with the platform default charset.
			String message = new String(data);


			Log.e(TAG, "onReceive:" + message);

			// When NLService is not running, restartIfIdle only refreshes lastSessionTime, and
			// only after 60 s of idle time.
			boolean running = isServiceRunning(NLService.class);
			Log.i("NLSERVICE", "service running: " + running);

			if (!running)
			{
				restartIfIdle();
			}

			// The incoming text is applied to the watch settings first, and the returned event is
			// then sent back through WatchMessenger.
			String watchEvent = WatchSettingsManager.parseParameters(context, message);

			NLService backgroundService = NLService.getInstance();
			if (backgroundService != null)
			{
				backgroundService.isMapsNotificationActive(true, true);
			}

			try
			{
				// The reply carries the event returned by parseParameters; errors are printed and
				// the handler returns normally.
				WatchMessenger.buildMessage(context, null, watchEvent, true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}


		/*
		 * Connection between the Consumer and the Provider has been lost.
		 */
		@SuppressLint("LongLogTag")
		@Override
		protected void onServiceConnectionLost(int reason)
		{

			// The reason is appended with no separator, e.g. reason 2 logs
			// onServiceConnectionLost2.
			Log.i("ProviderServiceNew", "onServiceConnectionLost" + reason);

			// The reason is kept so resetSessionState can tell a peer disconnect from other
			// losses.
			WatchSettingsManager.lastConnectionLostReason = reason;



			try
			{

		 /* action to be taken if a connection with the consumer (transaction) is lost */
						if (fileTransfer != null)
						{
							// A failure is reported whenever a file transfer object and callback
							// exist, whether or not a send is pending.
							if (transferCallback != null)
								transferCallback.onTransferFailed();
						}
						// Clearing the peer makes sendFile return -1 and start a peer search until
						// a new connection succeeds.
						peerAgent = null;

						String message = "";
						// Reasons not listed here are not logged by this switch.
						switch(reason)
						{
							case CONNECTION_LOST_DEVICE_DETACHED:
								message += "onServiceConnectionLost:CONNECTION_LOST_DEVICE_DETACHED";
								Log.e(TAG, message);
								break;
							case CONNECTION_LOST_PEER_DISCONNECTED:
								message += "onServiceConnectionLost:CONNECTION_LOST_PEER_DISCONNECTED";
								Log.e(TAG, message);
								break;
							case CONNECTION_LOST_UNKNOWN_REASON:
								message += "onServiceConnectionLost:CONNECTION_LOST_UNKNOWN_REASON";
								Log.e(TAG, message);
								break;
						}

				// Resets the session flags, then closes the outer socket and clears the field.
				closeConnection();

			}
			catch (Exception e)
			{
				e.printStackTrace();
			} // try-catch
		}// onServiceConnectionLost
	}

	@Override
	protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
		// Only logs. Peers found by sendFile's findPeerAgents call are not stored, so peerAgent is
		// still set only by a successful connection.
		Log.d(TAG, "onFindPeerAgentResponse : result =" + result);

	}

	@Override
	protected void onPeerAgentsUpdated(final SAPeerAgent[] peerAgents, final int result) {
		// Runs on the handler's thread. It records watchAppFound only when a peer is available and
		// appPreferences was set by the constructor.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (peerAgents != null)
				{
					if (result == PEER_AGENT_AVAILABLE)
					{
						Log.i(TAG, "PEER_AGENT_AVAILABLE");
						if (appPreferences != null)
						{
							SharedPreferences.Editor editor = appPreferences.edit();
							editor.putBoolean("watchAppFound", true);
							editor.apply();
						}
					}
					else
					{
						Log.i(TAG, "PEER_AGENT_UNAVAILABLE");
					}
				}


			}
		});
	}

	@Override
	protected void onServiceConnectionRequested(SAPeerAgent peerAgent)
	{
		// Every non-null request is accepted; the outcome arrives in onServiceConnectionResponse.
		if (peerAgent != null)
		{
			acceptServiceConnectionRequest(peerAgent);
		}
	}

	/*
	 * Handles the result of a service connection request from the consumer.
	 */
	@SuppressLint("LongLogTag")
	@Override
	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, final SASocket thisConnection,
			final int result)
	{
		try
		{
			// Both a new and an existing connection start a session below; only CONNECTION_SUCCESS
			// replaces the socket and peer.
			if (result == CONNECTION_SUCCESS  || result == CONNECTION_ALREADY_EXIST)
			{
				if (result == CONNECTION_SUCCESS)
				{
					this.socket = (ServiceConnection) thisConnection;
					this.peerAgent = peerAgent;

					if (peerAgent.getAccessory() != null)
					{
						// watchModel keeps its old value when the product id is null, while
						// parseWatchModel receives the product id either way.
						if (peerAgent.getAccessory().getProductId() != null) WatchSettingsManager.watchModel = peerAgent.getAccessory().getProductId();
						WatchSettingsManager.parseWatchModel(context, peerAgent.getAccessory().getProductId());
					}

				}

				Log.i("NEW:", "onServiceConnectionResponse RESPONDING TO NEW SESSION:" + result + ":" + thisConnection + ":");

				// An active consumer session only skips launch counting. The session flags below
				// are still set, and consumerSessionActive is then forced false.
				if (WatchMessenger.consumerSessionActive)
				{
					Log.e("ERROR", "connection request to provider service although consumer service connected... ignoring request!");
				}
				else
				{
					try
					{
						// Example: a lastSentTime 3000 ms ago gives 3.0 s, so no launch is
						// counted; 7000 ms ago gives 7.0 s and launch_count rises by one.
						// lastSentTime is reset to now further down, so a reconnect within 5 s is
						// not counted.
						double ms = Calendar.getInstance().getTimeInMillis() - WatchMessenger.lastSentTime;
						float secondsSinceLastSend = (float)(ms / 1000.0);

						// count a launch only if nothing was sent in the last 5 seconds
						if (secondsSinceLastSend >= 5)
						{
							SharedPreferences prefs = NLService.prefs;
							if (prefs == null)
							{
								prefs = PreferenceManager.getDefaultSharedPreferences(context);
							}

							long count = prefs.getLong("launch_count", 0) + 1;

							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("launch_count", count);
							editor.apply();
							Log.i("launch_count", "" + count);


						}
						WatchMessenger.isTerminating = false;
					}
					catch(Exception e)
					{
						Log.i("error", e.toString());
					}
				}

					// These shared statics are reset for each new or existing connection, before
					// any message is built.
					WatchMessenger.sessionStarted = true;
					WatchMessenger.keepCurrentSessionInForeground = true;
					WatchSettingsManager.lastWatchEvent = "INITIAL";
					WatchSettingsManager.watchStatus = "NA";
					MapsNotificationReader.firstAnnounced = false;
					MapsNotificationReader.farAnnounced = true;

					WatchMessenger.providerSessionActive = true;
					WatchMessenger.consumerSessionActive = false;

					WatchMessenger.appStartTime = Calendar.getInstance().getTimeInMillis();
					WatchMessenger.lastSentTime = Calendar.getInstance().getTimeInMillis();


					try
					{

						SharedPreferences prefs = NLService.prefs;
						if (prefs == null)
						{
							prefs = PreferenceManager.getDefaultSharedPreferences(context);
						}

						// Stored watch display values are used, with defaults of 360x360, circular
						// flag 1 and app version 410 when none are stored.
						WatchSettingsManager.watchHeight = prefs.getInt("device_watchResoultionHeight", 360);
						WatchSettingsManager.watchWidth = prefs.getInt("device_watchResoultionWidth", 360);
						WatchSettingsManager.displayIsCircular = prefs.getInt("device_watchDisplayIsCircular", 1);
						WatchSettingsManager.watchAppVersion = prefs.getInt("device_watchAppVersion", 410);
					}
					catch(Exception e)
					{
						Log.i("error", e.toString());
					}



					// With the defaults above the height is 360, so the INITIAL message is sent
					// unless -1 was stored.
					if (WatchSettingsManager.watchHeight != -1)
					{
						Log.i(TAG, "build message early");

						try
						{
							WatchMessenger.buildMessage(context, null, "INITIAL",  false);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}


					}

					// After 2000 ms the full settings message goes out through sendPayload, which
					// returns false without sending if the socket was closed in the meantime.
					android.os.Handler handler = new android.os.Handler();
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							HashMap<String, String> dataSet = WatchSettingsManager.buildSettingsMessage(context);
							ProviderServiceNew.this.sendPayload(dataSet, null);
						}
					}, 2000L);
					// restartIfIdle only updates lastSessionTime, once 60 s have passed since the
					// last update.
					if (NLService.getInstance() != null)
					{
						restartIfIdle();	
                    }			else
					{
						Log.i("ERROR:","NLService is NULL!");
					}

					if (appPreferences != null)
					{
						SharedPreferences.Editor editor = appPreferences.edit();
						editor.putBoolean("watchAppFound", true);
						editor.apply();
					}

					try
					{
						// The license policy is keyed with the device's ANDROID_ID and the package
						// name, and the result is reported to an AppInfo callback.
						String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						mLicenseListener = new AppInfo();
						LicenseChecker checker = new LicenseChecker(context,
								new ServerManagedPolicy(
										context,
										new AESObfuscator(AppInfo.emptyBytes, context.getPackageName(), deviceId)),
								"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAs3ShGcYVUio0z6YMxhMsj+3HoFvmTZV0Dhz0iqL6RTMl5rn6Z7+cfqKACKASrCNHsxoWNAhUtIdYaZGX1hzTSD1pfo04uCBVugWf+sp+O33/x+kAQ8Yi8rQvngGoFLJZb0/z4nf1quSVaV1AnlMS/lwjpEUy9DbHTTGsGolQ/MKdHRXoAzKOieBJmiQCpdh+8lfUZWLF3bZGV8eUPRh7BLAexnNYCqNaTyb1gepPiry1IDEL68yYtll5XePZbSIOcj9eLtTcZ1L49hnQnXHYMjeGYgXuwbvDm2ag8BNmvhExcmirNvZ0i4C+kz12J54Bb42Px+q1k8nkr/dHP7KvBQIDAQAB"); // RSA public key
						verifyLicense(checker);

					} catch (Exception e) {
						Log.i("error", e.toString());
					}


					// add analytics
					try
					{
						Bundle bundle = new Bundle();
						// getAccessory() may return null here; the exception is caught, and only
						// the analytics events are skipped.
						bundle.putString("watchModel", peerAgent.getAccessory().getProductId());
						FirebaseAnalytics.getInstance(context).logEvent("watchModel", bundle);

						if (NLService.tracker != null)
						{
							Tracker t = NLService.tracker;
							com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
							builder.setCategory("watchModel");
							builder.setAction(peerAgent.getAccessory().getProductId());
							t.send(builder.build());
						}


					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

			}
			// Logs every result, including failures that skipped the session setup above.
			switch (result)
			{
			case CONNECTION_SUCCESS:
				Log.i(TAG, "onServiceConnectionResponse, CONNECTION_SUCCESS");
				break;

			case CONNECTION_ALREADY_EXIST:
				Log.i(TAG, "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
				break;
			case CONNECTION_FAILURE_DEVICE_UNREACHABLE:
				Log.i(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_DEVICE_UNREACHABLE");
				break;
			case CONNECTION_FAILURE_INVALID_PEERAGENT:
				Log.i(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_INVALID_PEERAGENT");
				break;
			case 1280:
				Log.i(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_NETWORK");
				break;
			case 1030:
				Log.i(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE");
				break;
			case 1031:
				Log.i(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_PEERAGENT_REJECTED");
				break;
			default:
				Log.i(TAG, "onServiceConnectionResponse: unknown result (%d)" + result);
				break;
			}
		}
		catch(Exception e)
		{
			Log.i(" onServiceConnection", e.toString());
		}

		Log.i("Finished:", "RESPONDING TO NEW SESSION");
	}

	/**
	 * Resets the session state before closing, so providerSessionActive turns false even if close
	 * throws.
	 */
	public void closeConnection()
	{
		Log.e(TAG, "closeConnection");
		try
		{
			resetSessionState();


			if (socket != null)
			{
				socket.close();
				// A null socket makes onReceive drop data and makes sendPayload log GEAR NOT
				// CONNECTED.
				socket = null;
			}

		}
		catch(Exception e)
		{
			Log.i("onServiceConnectionLost", "Exception!");
			e.printStackTrace();
		}

	}


	/**
	 * Stops the WatchSettingsManager refresh timer on every call; isFirstRun changes only in the
	 * case noted below.
	 */
	public void resetSessionState()
	{
		WatchMessenger.providerSessionActive = false;

		if (WatchMessenger.mapsPresent && WatchSettingsManager.lastConnectionLostReason == SASocket.CONNECTION_LOST_PEER_DISCONNECTED)
		{
			// isFirstRun is cleared only when Maps is present and the last loss reason was a peer
			// disconnect.
			WatchMessenger.isFirstRun = false;
		}

		WatchSettingsManager.stopRefreshTimer();
	}

	public void restartIfIdle()
	{
		// Example: a lastSessionTime 30 s ago gives 30.0 and nothing changes; 90 s ago gives 90.0,
		// so lastSessionTime becomes now and a new 60 s window starts.
		double msElapsed = Calendar.getInstance().getTimeInMillis() -  WatchMessenger.lastSessionTime;
		float timeElapsed = (float)(msElapsed  / 1000.0);

		if (timeElapsed >= 60.0)
		{
			WatchMessenger.lastSessionTime = Calendar.getInstance().getTimeInMillis();
			Log.i("NLService:", "NOT Restarting...");
		}


	}

	/**
	 * Receives the events forwarded by transferListener; onProgress gets the SDK's int progress
	 * widened to long.
	 */
	public interface TransferCallback
	{
		void onProgress(long progressRate);
		void onTransferSucceeded();
		void onTransferFailed();
		void onCancelled();
	}


	/**
	 * Joins the strings under the keys payload and controlString into one object. Both keys must
	 * be present, because a missing one causes a NullPointerException before the try block.
	 */
	public boolean sendPayload(HashMap<String, String> dataBundle, MapsNotification notification)
	{
		String message = "{";

		if (dataBundle.get("payload").length() > 2)
		{
			// Drops the payload's closing brace so the control fields can follow, e.g. {a:1}
			// becomes {a:1.
			message = dataBundle.get("payload").toString().substring(0, dataBundle.get("payload").toString().length() - 1);
		}

		String controlString = "";

		// Example: payload {a:1} and controlString {b:2} give {a:1,b:2}. With a payload of two
		// characters or fewer, message stays { and the result is {b:2}. If both are that short,
		// the result is {}.
		if (dataBundle.get("controlString").length() > 2 && message.length() > 2)
		{
			controlString = "," + dataBundle.get("controlString").toString().substring(1);
		}
		else if (dataBundle.get("controlString").length() > 2)
		{
			controlString = dataBundle.get("controlString").toString().substring(1);
		}
		else
		{
			controlString = "}";
		}



		message = message + controlString;


		try
		{
			if (socket != null)
			{
				Log.i(TAG, "SENDING TEXT " + getServiceChannelId(0) + " - " + message);
				// The text is encoded with the platform default charset and sent on the channel
				// given by getServiceChannelId(0).
				socket.send(getServiceChannelId(0), message.getBytes());
			}
			else
			{
				Log.i("ERROR", "GEAR NOT CONNECTED");
				// With no connection, the last sent values are blanked and brightness is turned
				// off before returning false.
				WatchMessenger.lastSentValues = new HashMap<String, String>();
				WatchMessenger.lastSentValues.put("controlString", "");
				WatchMessenger.lastSentValues.put("payload", "");

				WatchSettingsManager.brightnessEnabled = false;

				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

			return false;
		}
		return true;
	}




	/**
	 * Returns -1 when there is no file transfer object or peer, or when send throws. Otherwise it
	 * returns the value from SAFileTransfer.send, and progress and completion arrive later through
	 * transferListener.
	 */
	public int sendFile(String filePath)
	{
		Log.i(TAG, "sendFile." + filePath);

		try
		{
			if (fileTransfer == null || peerAgent == null)
			{
				Log.i(TAG, "Peer could not be found. Try again.");
				// Starts a peer search whose response onFindPeerAgentsResponse only logs.
				findPeerAgents();
				return -1;
			}


			/*
			 * Send the file with the file path to the consumer.
			 */
			lastSendResult = fileTransfer.send(peerAgent, filePath);

			return lastSendResult;
		}
		catch(Exception e)
		{

			e.printStackTrace();
			return -1;

		}



	}





	/**
	 * Starts the library's license check, whose result goes to mLicenseListener; a null checker
	 * does nothing.
	 */
	private void verifyLicense(LicenseChecker checker)
	{
		if (checker != null)
		{

			try
			{
				checker.checkAccess(mLicenseListener);
			}
			catch(Exception e) {
				Log.i("License", "Exception!");
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
		super.onError(peerAgent, errorMessage, errorCode);
	}

	@Override
	protected void onAuthenticationResponse(SAPeerAgent peerAgent,
			SAAuthenticationToken authToken, int error) {

	}

	/**
	 * Returns true for types 0, 2 and 3 and for any unlisted type, and false only for type 4; the
	 * constructor stops on true. Each listed type except 0 logs a message.
	 */
	private boolean handleSdkError(SsdkUnsupportedException e) {
		boolean retry = true;
		try
		{
			String errMsg;
			int errType = e.getType();
			e.printStackTrace();

			switch (errType) {
				// vendor not supported
				case 0:
					retry = true;
					break;

				// library not installed
				case 2:
					retry = true;
					errMsg = "You need to install Samsung Accessory SDK to use this application.";
					Log.e(TAG, errMsg);
					break;

				// library update required
				case 3:
					retry = true;
					errMsg = "You need to update Samsung Accessory SDK to use this application.";
					Log.e(TAG, errMsg);
					break;

				// library update recommended
				case 4:
					retry = false;
					errMsg = "We recommend that you update your Samsung Accessory SDK before using this application.";
					Log.e(TAG, errMsg);
					break;
			}
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		return retry;
	}
}
