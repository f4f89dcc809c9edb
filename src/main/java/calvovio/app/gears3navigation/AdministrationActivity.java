/*
 * Runs the phone-side setup screen for a watch navigation companion and the background checks
 * around it. onStart and onResume decide whether the intro or a red warning screen must open.
 * refreshInstructions then rebuilds an HTML help text whose custom link targets LinkTouchHandler
 * routes to store pages, settings screens, dialogs or a support mail with a log attachment.
 * Several self-rescheduling Handler loops (checkAccessAndStart, retryLaunchWatchApp,
 * monitorRedScreen) poll state on the main thread, and maybeShowAppRater posts a rating
 * notification. State is shared through public static fields and default SharedPreferences keys
 * such as launch_count, link_click_count and mapsNotificationDetected.
 */
package calvovio.app.gears3navigation;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.kobakei.ratethisapp.RateThisApp;
import com.samsung.android.sdk.accessory.SAAgentV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class AdministrationActivity extends AppCompatActivity {


	/**
	 * Set once when the class loads, then reset by checkAccessAndStart and by monitorRedScreen
	 * while the watch app is missing. The 90 s and 120 s red-screen thresholds and the 150 s
	 * launch-retry window are all measured from this value.
	 */
	public static long sessionStartTime = Calendar.getInstance().getTimeInMillis();
	public static long nextCheckTime = Calendar.getInstance().getTimeInMillis()+(60*1000);

	/**
	 * Assigned in onResume and read by monitorRedScreen, so it stays null until an instance has
	 * resumed at least once.
	 */
	public static AdministrationActivity currentInstance;
	/**
	 * True between onResume and onPause. It gates the manufacturer help dialogs, the in-app rate
	 * dialog and the red repaint in monitorRedScreen, so these only happen on a visible screen.
	 */
	public static boolean isResumed = false;
	/**
	 * Set by showRedScreenNotification and refreshInstructions. Once it is true, monitorRedScreen
	 * no longer repaints the instructions.
	 */
	public static boolean redScreenLaunched = false;
	public static boolean accessGranted = false;
	public static boolean redScreenMonitorStarted = false;
    /**
     * When true, the next refreshInstructions call shows the update dialog, and
     * showUpdateCompanionDialog clears the flag again.
     */
    public static boolean updateCompanionPending = false;



	/**
	 * While true, checkAccessAndStart reopens the intro instead of this activity.
	 * showUpdateCompanionDialog and the accessory and manufacturer checks in refreshInstructions
	 * also hold back.
	 */
	public static boolean introRunning = false;
    public static Intro intro = null;
	/**
	 * Application context stored in onCreate, so it outlives any single activity instance.
	 */
	public static Context appContext = null;

    /**
     * Dialogs are kept in static fields so the onClickButton handlers, which receive only the
     * clicked view, can find and dismiss the dialog that holds the button.
     */
    public static AlertDialog giveAccessDialog;
    public static AlertDialog updateCompanionDialog;
    public static AlertDialog accessoryInstallDialog;
    public static AlertDialog specialPhoneDialog;



    /**
     * Posts a rating request notification only when every gate passes. The maps flag in
     * WatchMessenger must be off and at least seven days (604,800 s) must have passed since the
     * last prompt. The minutes since WatchMessenger.lastSentTime must lie between 20 and 90, the
     * API must be Lollipop or newer, and the language must be one of nine codes. launch_count must
     * be at least 5 and even, and the user must not have opted out. Example: launch_count 6, 30
     * minutes, 8 days, language de passes, while launch_count 7 fails on parity.
     */
    public static void maybeShowAppRater(android.content.Context myContext) {
		try {

			if (WatchMessenger.mapsPresent) {
				return;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
			SharedPreferences.Editor editor = prefs.edit();
			final long launchCount = prefs.getLong("launch_count", 0);

			// Minutes since the last message was sent to the watch. Example: 1,800,000 ms / 60000
			// gives 30.
			double sessionDuration = Calendar.getInstance().getTimeInMillis() - WatchMessenger.lastSentTime;
			sessionDuration = sessionDuration / 60000;
			Log.i("sessionDuration", (float) sessionDuration + " Minutes");

			// Cleared on every call that gets past the maps check, before any gate is tested.
			// refreshInstructions shows its rate dialog only while this flag is true, so that
			// dialog will not appear until the flag is set to true again.
			WatchMessenger.isTerminating = false;

			String language = Locale.getDefault().getLanguage();
			boolean userWantsAppRater = prefs.getBoolean("userWantsAppRater", true);
			long timeLastDialog = prefs.getLong("timeLastAppRaterDialog", 0);
			// On the first call no prompt time exists yet. Storing now starts the seven-day wait
			// rather than prompting at once, because a stored 0 would make the gap look huge.
			if (timeLastDialog == 0) {
				timeLastDialog = Calendar.getInstance().getTimeInMillis();
				editor.putLong("timeLastAppRaterDialog", timeLastDialog);
				editor.apply();
			}

			// Seconds since the last prompt, compared below with 86400 * 7.
			double timeSinceLast = Calendar.getInstance().getTimeInMillis() - timeLastDialog;
			timeSinceLast = timeSinceLast / 1000;

			Log.i("APPRATER ", "" + (float) sessionDuration + " " + language + " " + launchCount + " " + userWantsAppRater + " seconds:" + (float) timeSinceLast);

			boolean showDialog = false;
			if ((float) timeSinceLast >= (86400 * 7) && (float) sessionDuration >= 20 && (float) sessionDuration <= 90 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (language.equals("en") || language.equals("de") || language.equals("fr") || language.equals("es") || language.equals("it") || language.equals("pt") || language.equals("nl") || language.equals("pl") || language.equals("ru")) {
					// Example: counts 6, 8 and 10 pass, while 5 and 7 fail the evenness test. The
					// prompt time is saved at once, so the next prompt needs another seven days.
					if (launchCount >= 5 && launchCount % 2 == 0 && userWantsAppRater) {
						showDialog = true;
						editor.putLong("timeLastAppRaterDialog", Calendar.getInstance().getTimeInMillis());
						editor.apply();
					}
				}
			}

			if (showDialog) {

				// NLService.instance must be set here. If it is null the call throws, and the
				// outer catch drops both the notification and the analytics event.
				String market = "market://details?id=" + NLService.instance.getApplicationContext().getPackageName();
				String textMessage = myContext.getResources().getString(R.string.appRaterMessage);
				// A store choice is made only when both the watch manager app and the store app
				// are installed. Otherwise the GOOGLE label stays.
				boolean samsungAppsPresent = isPackageInstalled("com.samsung.android.app.watchmanager", myContext);
				String whichStore = "GOOGLE";
				if (samsungAppsPresent) {
					Log.i("APP DETECTED:", "SAMSUNG GEAR MANAGER");
					samsungAppsPresent = isPackageInstalled("com.sec.android.app.samsungapps", myContext);
					if (samsungAppsPresent) {
						Log.i("APP DETECTED:", "SAMSUNG GALAXY APPS");

						// randomly pick the store the user is asked to rate in
						Random rand = new Random();
						int value = rand.nextInt(100);

						whichStore = "GOOGLE";
						if (NLService.getInstance() != null) {


							// Activates fetched remote config and logs the fetched value. The
							// comparison below uses NLService.appRaterThreshold, not the logged
							// value.
							NLService.remoteConfig.activate();
							Log.i("RemoteConfig NLService:", "apprater_samsungstore:" + (int) NLService.remoteConfig.getLong("apprater_samsungstore"));
							// value runs from 0 to 99. With a threshold of 30, values 0 to 30 (31
							// of 100) give SAMSUNG and 31 to 99 give GOOGLE.
							if (value > NLService.appRaterThreshold) {
								whichStore = "GOOGLE";
							} else {
								whichStore = "SAMSUNG";
							}
						} else {
							// Without NLService the split is fixed: 0 to 50 (51 values) give
							// SAMSUNG, and 51 to 99 give GOOGLE.
							if (value > 50) {
								whichStore = "GOOGLE";
							} else {
								whichStore = "SAMSUNG";
							}
						}
						Log.i("APPRATER:", "value:" + value + " store:" + whichStore);
					}
				}

				// A SAMSUNG choice swaps both the target URI and the message text. The title and
				// the button labels stay the same.
				if (whichStore.equals("SAMSUNG")) {
					market = "gearmanager://Details?appID=YOUR_GALAXY_STORE_APP_ID";
					textMessage = myContext.getResources().getString(R.string.appRaterMessageSamsung);
				}

				// Tapping the notification body opens the chosen store page. NEW_TASK is needed
				// because myContext need not be an activity.
				Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent intent = PendingIntent.getActivity(myContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


				// The three action broadcasts go to ActionReceiver with request codes 1, 2 and 3.
				// Extras do not count when PendingIntents are matched, so equal codes would let
				// FLAG_UPDATE_CURRENT merge them into one intent carrying the last extra.
				Intent intent1 = new Intent(myContext, ActionReceiver.class);
				if(whichStore.equals("GOOGLE")) {
					intent1.putExtra("action", "GOOGLE");
				}
				if(whichStore.equals("SAMSUNG")) {
					intent1.putExtra("action", "SAMSUNG");
				}
				PendingIntent actionIntent = PendingIntent.getBroadcast(myContext, 1, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent intent2 = new Intent(myContext, ActionReceiver.class);
				intent2.putExtra("action", "no");
				PendingIntent actionIntent2 = PendingIntent.getBroadcast(myContext, 2, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent intent3 = new Intent(myContext, ActionReceiver.class);
				intent3.putExtra("action", "later");
				PendingIntent actionIntent3 = PendingIntent.getBroadcast(myContext, 3, intent3, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationManager notificationManager = (NotificationManager) myContext.getSystemService(NOTIFICATION_SERVICE);
				// Channel my_channel_01 is shared with showRedScreenNotification.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(myContext, "my_channel_01");
				builder.setContentTitle(myContext.getResources().getString(R.string.appRaterTitle) + "   \u2B50 \u2B50 \u2B50 \u2B50 \u2B50");
				builder.setContentText(textMessage);
				builder.setSmallIcon(R.drawable.notification_icon);
				builder.addAction(R.drawable.notification_icon, myContext.getResources().getString(R.string.appRaterYes), actionIntent);
				builder.addAction(R.drawable.notification_icon, myContext.getResources().getString(R.string.appRaterLater), actionIntent3);
				builder.addAction(R.drawable.notification_icon, myContext.getResources().getString(R.string.appRaterNo), actionIntent2);
				builder.setContentIntent(intent);
				Notification yourNotification = builder.build();
				yourNotification.flags |= Notification.FLAG_AUTO_CANCEL;

				// Whichever of this method and showRedScreenNotification registers my_channel_01
				// first decides its importance: default here, high there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					CharSequence name = "General";
					NotificationChannel mChannel = new NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_DEFAULT);
					mChannel.setDescription("General");
					// Register the channel with the system; you can't change the importance
					// or other notification behaviors after this
					notificationManager.createNotificationChannel(mChannel);

				}
				// Notification 2 is this rating request and 1 is the red-screen notice. Both are
				// cleared, so only the rating request remains.
				notificationManager.cancel(1);
				notificationManager.cancel(2);
				notificationManager.notify(2, yourNotification);
			}


			// Logged on every call that reaches this point, whether or not a prompt was posted.
			// Its own catch keeps an analytics failure from reaching the outer handler.
			try {
				Bundle bundle = new Bundle();
				bundle.putString("Minutes", "" + (float) sessionDuration);
				NLService.firebaseAnalytics.logEvent("sessionDuration", bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Returns true when getApplicationInfo finds the package. A NameNotFoundException is printed
	 * and yields false. The watch manager, store, accessory and maps checks in this file all use
	 * it.
	 */
	public static boolean isPackageInstalled(String packagename, android.content.Context myContext) {
		PackageManager pm = myContext.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (appInfo != null) {
			return true;
		}
		return false;
	}

	/**
	 * Marks redScreenLaunched before anything else, then posts notification 1, which opens
	 * RedScreen. It then rebuilds the watch message with the last watch event and a final true
	 * argument. Exceptions are printed and swallowed.
	 */
	public static void showRedScreenNotification(Context context) {
		try {
			Log.i("RedScreen :", "launching...");

			redScreenLaunched = true;
			Intent notificationIntent = new Intent(context, RedScreen.class);
			PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_01");

			builder.setContentTitle(context.getResources().getString(R.string.redScreenNotiTitle));
			builder.setContentText(context.getResources().getString(R.string.redScreenNotiText));
			builder.setSmallIcon(R.drawable.ic_launcher_red);
			builder.setContentIntent(intent);
			Notification yourNotification = builder.build();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = "General";
				NotificationChannel mChannel = new NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_HIGH);
				mChannel.setDescription("General");
				// Register the channel with the system; you can't change the importance
				// or other notification behaviors after this
				notificationManager.createNotificationChannel(mChannel);

			}

			// Cancelling 1 first replaces any earlier copy of this notice. The rating
			// notification, id 2, is left alone.
			notificationManager.cancel(1);
			notificationManager.notify(1, yourNotification);

			WatchMessenger.buildMessage(context, null, WatchSettingsManager.lastWatchEvent, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Movement method for the instructions TextView. It finds the link under the touch and routes
	 * the custom href targets set in refreshInstructions to actions. Other links and touches go to
	 * LinkMovementMethod.
	 */
	private class LinkTouchHandler extends LinkMovementMethod {

		/**
		 * Maps the touch point to a text offset: subtract the padding, add the scroll, then ask
		 * the Layout for the line and the character offset. Example: a touch at x=120 with left
		 * padding 20 and scroll 0 looks up x=100 on that line. It returns the first span's URL, or
		 * an empty string when no span is hit or any step throws.
		 */
		private String getClickedUrl(TextView tv, Spannable buffer, MotionEvent event)
		{
			String urlClicked = "";
			try {
				int x = (int) event.getX();
				int y = (int) event.getY();
				x -= tv.getTotalPaddingLeft();
				y -= tv.getTotalPaddingTop();
				x += tv.getScrollX();
				y += tv.getScrollY();
				Layout layout = tv.getLayout();
				int line = layout.getLineForVertical(y);

				int off = layout.getOffsetForHorizontal(line, x);

				// A zero-length range at off returns the spans covering that character. The cast
				// to URLSpan holds for the text set in refreshInstructions, because Html.fromHtml
				// turns each <a> tag into a URLSpan.
				ClickableSpan[] span = buffer.getSpans(off, off, ClickableSpan.class);
				if (span.length != 0) {
					URLSpan link = (URLSpan) span[0];
					urlClicked = link.getURL();
					Log.i("NLService:", "NOT Restarting..." + link.getURL());
				}
			}catch(Exception e) {
				Log.i("ERROR", e.toString());
			}

			return urlClicked;
		}

		/**
		 * Returns true for each handled target, so the href is not also passed on to the default
		 * URLSpan handling. Matching uses contains on the URL. Unmatched touches fall through to
		 * super. Any exception shows a toast and consumes the event.
		 */
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
		{
			String firstInstall = "NA";
			try {
				String urlPressed = getClickedUrl(widget, buffer, event);

				Log.i("onTouchEvent",widget.toString());
				// The maps link reacts on ACTION_DOWN. If the maps app is installed, super handles
				// this event and the later ACTION_UP, which no branch below matches, so the link
				// opens normally. Otherwise the store page opens, with the web page as fallback
				// when no market handler exists.
				if (event.getAction()==MotionEvent.ACTION_DOWN && urlPressed.contains("google.navigation")) {

					boolean mapsAppPresent = isPackageInstalled(MapsPackages.googleMapsPackage, getApplicationContext());
					if(mapsAppPresent){
						return super.onTouchEvent(widget, buffer, event);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MapsPackages.googleMapsPackage)));
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + MapsPackages.googleMapsPackage )));
						}
						return true;
					}
				}

				// The companion link opens the store deep link only when both the watch manager
				// and the store app are installed, and the web link otherwise. A missing handler
				// is only printed.
				if (event.getAction()==MotionEvent.ACTION_UP  && urlPressed.contains("watch.companion.app")) {

					boolean samsungAppsPresent = isPackageInstalled("com.samsung.android.app.watchmanager", getApplicationContext())
							&& isPackageInstalled("com.sec.android.app.samsungapps", getApplicationContext());
					if (samsungAppsPresent) {
						Log.i("APPS DETECTED:", "SAMSUNG GALAXY APPS & WATCH MANAGER");
						try {

							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("gearmanager://Details?appID=YOUR_GALAXY_STORE_APP_ID")));
						} catch (android.content.ActivityNotFoundException anfe) {
							anfe.printStackTrace();
						}

					} else {
						try {

							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://galaxy.store/naviap")));
						} catch (android.content.ActivityNotFoundException anfe) {
							anfe.printStackTrace();

						}


					}

					return true;
				}

				// Counts the click in link_click_count before opening the maps app's details page.
				// monitorRedScreen tests count + 1 <= 2, so its warning path ends once this count
				// reaches 2.
				if (event.getAction()==MotionEvent.ACTION_UP  && urlPressed.contains("settings.notifications")) {

					try {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdministrationActivity.this.getBaseContext());
						SharedPreferences.Editor editor = prefs.edit();
						long linkClickCount = prefs.getLong("link_click_count", 0);

						linkClickCount+=1;
						editor.putLong("link_click_count", linkClickCount);
						editor.apply();
						Log.i("link_click_count", ""+linkClickCount);
					} catch (Exception e) {
						Log.i("error", e.toString());
					}


					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.parse("package:com.google.android.apps.maps");
					intent.setData(uri);
					startActivity(intent);

					return true;
				}

				// Opens SettingsActivity on top of this screen.
				if (event.getAction()==MotionEvent.ACTION_UP  && urlPressed.contains("app.settings")) {

					Log.i("START APP SETTINGS ACT:", "");

					Intent intent = new Intent(AdministrationActivity.this, SettingsActivity.class);

					startActivity(intent);


                    return true;
                }

                // Each manufacturer link shows its help layout in specialPhoneDialog.
                // setCancelable(false) means back presses and outside taps do not close it, so the
                // onClickButton handlers dismiss it through the static field.
                if (event.getAction()==MotionEvent.ACTION_UP  && urlPressed.contains("app.huawei")) {

					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(AdministrationActivity.this);
						LayoutInflater inflater = LayoutInflater.from(AdministrationActivity.this);
						builder.setTitle(R.string.huaweiphone_title);


						View view = inflater.inflate(R.layout.huawei, null);
						builder.setView(view).setCancelable(false);

						AdministrationActivity.specialPhoneDialog = builder.create();
						specialPhoneDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}

					return true;
				}

                if (event.getAction()==MotionEvent.ACTION_UP  && urlPressed.contains("app.xiaomi")) {

                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AdministrationActivity.this);
                        LayoutInflater inflater = LayoutInflater.from(AdministrationActivity.this);
                        builder.setTitle(R.string.xiaomiphone_title);


                        View view = inflater.inflate(R.layout.xiaomi, null);
                        builder.setView(view).setCancelable(false);

                        AdministrationActivity.specialPhoneDialog = builder.create();
                        specialPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }

				if (event.getAction()==MotionEvent.ACTION_UP  && urlPressed.contains("app.oneplus")) {

					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(AdministrationActivity.this);
						LayoutInflater inflater = LayoutInflater.from(AdministrationActivity.this);
						builder.setTitle(R.string.oneplusphone_title);


						View view = inflater.inflate(R.layout.oneplus, null);
						builder.setView(view).setCancelable(false);

						AdministrationActivity.specialPhoneDialog = builder.create();
						specialPhoneDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}

					return true;
				}

                // Builds a support mail. The body holds device and app details. A logs.txt
                // attachment in the external cache directory holds the same text, every preference
                // and a logcat dump.
                if (event.getAction()==MotionEvent.ACTION_UP  && urlPressed.contains("mail.support")) {

                    try {

                        // Replaces the detectAll policy set in onCreate with an empty one. From
                        // here on no VM policy violations are logged for the rest of the process.
                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());

                        String version = "NA";
                        try {
                            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                            version = pInfo.versionName;

                            // Formatted as day.month.year. The date stays NA if the package lookup
                            // fails.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                            firstInstall = sdf.format(new Date(pInfo.firstInstallTime));

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        PowerManager myPM = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                        String powerSaveMode = "OFF";
                        // isPowerSaveMode exists from Lollipop on. Older devices always report
                        // OFF.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && myPM.isPowerSaveMode()) {
                            powerSaveMode = "ON";
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdministrationActivity.this.getBaseContext());
                        boolean mapsNotificationDetected = prefs.getBoolean("mapsNotificationDetected", false);


                        String message = "";
                        try {

                            // Built in its own try, so a failure leaves an empty body but the mail
                            // is still offered.
                            message = "Hi Sam!\n" +
                                    "\n" +
                                    "I have following request:\n" +
                                    "\n" +
                                    "\n" +
                                    "My phone model is: [" + Build.MANUFACTURER + " - " + Build.MODEL + "]\n" +
                                    "Software: [" + Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT + " & " + version + " & " + AppInfo.buildInfo + " & " + firstInstall + "]\n" +
                                    "Watch model: [" + WatchSettingsManager.watchModel + "]\n" +
                                    "Language: [" + Locale.getDefault().getLanguage() + "-" + AdministrationActivity.this.getResources().getConfiguration().locale.getCountry() + "]\n" +
                                    "Power Saving: [" + powerSaveMode + "]\n" +
                                    "Maps notification received: [" + mapsNotificationDetected + "]\n";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        File logFile = null;
                        try {

                            // getExternalCacheDir returns null when external storage is
                            // unavailable. The resulting exception is caught below with logFile
                            // still null.
                            File cacheDir = new File(AdministrationActivity.this.getExternalCacheDir().getAbsolutePath());
                            logFile = new File(cacheDir, "logs.txt");


                            String prefs_log = "";
                            Map<String,?> keys = prefs.getAll();
                            for(Map.Entry<String,?> entry : keys.entrySet()){
                                Log.d("map values",entry.getKey() + ": " +
                                        entry.getValue().toString());

                                // Strips the two common key prefixes. Example:
                                // preferences_checkbox_autostart_watch=true becomes
                                // autostart_watch:true|.
                                prefs_log +=entry.getKey().replace("preferences_checkbox_","").replace("preferences_listpref_","") + ":" + entry.getValue().toString() + "|";
                            }


                            Log.i("LogCat:", "starting");
                            // -d dumps the current log buffer and exits, so the read loop ends at
                            // end of stream. threadtime adds time, process and thread ids to each
                            // line.
                            java.lang.Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");

                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                            StringBuilder log = new StringBuilder();
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                log.append(line + "\n");
                            }
                            bufferedReader.close();
                            process.destroy();
                            String logs = log.toString();

                            Log.i("LogCat:", "logs.length():" + logs.length());

                            FileWriter fileWriter;

                            fileWriter = new FileWriter(logFile);
                            // File layout: the mail text, a line of colons, the preference list,
                            // another line of colons, then the log.
                            String myText = message + "::::::::::::::::::::\n" + prefs_log + "::::::::::::::::::::\n" + logs;
                            fileWriter.append(myText);
                            fileWriter.flush();
                            fileWriter.close();

                            Log.i("LogCat:", "logsFile:" + logFile);

                        } catch (Exception e) {
                            Log.e("LogCat:", "ERROR READING LOGS");
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@navapp.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Navigation Pro - Support Request");
                        intent.putExtra(Intent.EXTRA_TEXT, message);

                        // The attachment is added only when a file path was built. The mail text
                        // alone is still sent if the cache directory is unavailable. The mail app
                        // reads it through the app's FileProvider.
                        if (logFile != null) {
                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(AdministrationActivity.this, getPackageName() + ".fileprovider", logFile));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        // A chooser lets the user pick the mail app. If starting it throws, the
                        // catch shows a toast.
                        AdministrationActivity.this.startActivity(Intent.createChooser(intent, "Send E-mail..."));

                    } catch (Exception e) {
                        Toast.makeText(AdministrationActivity.this, "Could not open email program", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                    return true;
                }

				// Touches on other links or on plain text get the default behaviour.
				return super.onTouchEvent(widget, buffer, event);

            } catch (Exception e) {
                Log.i("ERROR", e.toString());

				Toast.makeText(AdministrationActivity.this, "Could not load link", Toast.LENGTH_LONG).show();
                return true;
            }
		}
	}

	/**
	 * Rebuilds the watch message after preference changes, skipping bookkeeping keys: any that
	 * contain time, com.facebook. or device_, plus startNumber and launch_count. Example:
	 * timeLastAppRaterDialog is skipped, while link_click_count triggers a rebuild. It is held in
	 * a field because SharedPreferences keeps its listeners only weakly.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Log.i("Settings :", "Settings key changed: " + key);

			if (!key.contains("time") && !key.contains("com.facebook.")
					&& !key.equals("startNumber")
					&& !key.equals("launch_count")
					&& !key.contains("device_")) {
				try {
					WatchMessenger.buildMessage(getBaseContext(), null, "", false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Tries to start the watch app on first use only (launch_count 0) and only within 150 s of
	 * sessionStartTime, rescheduling itself every 6,000 ms. Each pass starts the app through the
	 * consumer service, or re-requests the agent when that service is missing. It then rebuilds
	 * the watch message and sends a launch control string over the active session. Example: from a
	 * fresh sessionStartTime, passes run at about 0, 6, ... 144 s, roughly 25 tries, unless a
	 * session raises launch_count first.
	 */
	public void retryLaunchWatchApp(){
		try {
			double secondsTrying = (Calendar.getInstance().getTimeInMillis() - AdministrationActivity.sessionStartTime);
			secondsTrying = secondsTrying / (1000);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			long launchCount = prefs.getLong("launch_count", 0);

			Log.i("firstWatchAppStart", "launch_count:" + launchCount + "  secondsTrying:" + secondsTrying);
			if (launchCount == 0) {

				if (secondsTrying < 150) {

					WatchMessenger.lastReceiveTime = Calendar.getInstance().getTimeInMillis();
					ConsumerServiceNew consumerService = ConsumerServiceNew.getInstance();
					if (consumerService != null) {
						consumerService.startWatchApp();
					} else {

						Log.i("CONSUMER SERVICE :", "NOT INITIALISED, FAILED TO AUTOSTART WATCH APP");

						// Records the restart time, releases the old agent and asks SAAgentV2 for
						// a new ConsumerServiceNew, which is delivered to NLService's
						// consumerCallback.
						WatchMessenger.agentRestartTime = Calendar.getInstance().getTimeInMillis();
						NLService nlService = NLService.getInstance();
						if (nlService != null) {

							if(NLService.consumerService!=null) {
								Log.i("STARTWATCHAPP", "RESTARTING AGENT...");

								NLService.consumerService.releaseAgent();

								SAAgentV2.requestAgent(this.getApplicationContext(), ConsumerServiceNew.class.getName(), nlService.consumerCallback);
							} else {
								Log.i("STARTWATCHAPP", "ERROR: CONSUMER SERVICE IS NULL!!!");
							}
						} else {
							Log.i("STARTWATCHAPP", "ERROR: NLSERVICE IS NULL!!!");
						}
					}
					WatchMessenger.buildMessage(getBaseContext(), null, "", false);

					try {
						Log.e("AdminAct :", "Sending Launch Command");
						// Sent over the consumer session when it is active, otherwise over the
						// provider session. With neither active nothing is sent, and the next pass
						// tries again.
						WatchMessenger.lastSentTime = Calendar.getInstance().getTimeInMillis();
						HashMap<String, String> data = new HashMap<String, String>();
						data.put("controlString", "{\"p_launch\":\"1\"}");
						data.put("payload", "");

						if (WatchMessenger.consumerSessionActive) {
							if (NLService.consumerService != null) {
								NLService.consumerService.sendPayload(data, null);
							} else {
								Log.i("consumerService :", "NULL IN MESSAGE SEND");
							}
						} else if (WatchMessenger.providerSessionActive) {
							if (NLService.providerService != null) {
								NLService.providerService.sendPayload(data, null);
							} else {
								Log.i("providerService :", "NULL IN MESSAGE SEND");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// launch_count is raised only when a session is active. That ends the retries
					// on the next pass, because launchCount is no longer 0.
					if (WatchMessenger.consumerSessionActive || WatchMessenger.providerSessionActive) {
						try {
							editor.putLong("launch_count", launchCount + 1);
							editor.apply();
							Log.i("launch_count", "" + launchCount);
							WatchMessenger.isTerminating = false;
						} catch (Exception e) {
							Log.i("error", e.toString());
						}
					}

					// new Handler() binds to the calling thread's Looper, so a retry started on
					// the main thread runs there too. The repost also happens when launch_count
					// was just raised, and the next pass then ends at the launch_count check.
					Handler handler = new Handler();
					final Runnable r = new Runnable()
					{
						public void run()
						{
							retryLaunchWatchApp();
						}
					};

					handler.postDelayed(r, 3000 * 2);
				}
			}

		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Records a rating prompt outcome as one Firebase AppRater event with the key/message pair.
	 * When the Analytics tracker exists, it also sends an AppRaterSelection event whose action is
	 * the message. Exceptions, for example from an unset firebaseAnalytics, are printed and
	 * swallowed.
	 */
	public void logRatingResult(String key, String message){
		try {
			Log.i("firebaseRatingResult :", key + " : " + message);

			Bundle bundle = new Bundle();
			bundle.putString(key, message);
			NLService.firebaseAnalytics.logEvent("AppRater", bundle);

			if(NLService.tracker!=null) {
				com.google.android.gms.analytics.HitBuilders.EventBuilder data = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
				data.setCategory("AppRaterSelection");
				data.setAction(message);
				NLService.tracker.send(data.build());
			}


		} catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Same pattern as logRatingResult but with the AppRaterStore category. It shares the AppRater
	 * event name, so the two differ in Firebase only by the bundle key.
	 */
	public void logStoreResult(String param, String message){
		try {
			Log.i("firebaseStoreResult :", param + " : " + message);

			Bundle bundle = new Bundle();
			bundle.putString(param, message);
			NLService.firebaseAnalytics.logEvent("AppRater", bundle);

			if(NLService.tracker!=null) {
				com.google.android.gms.analytics.HitBuilders.EventBuilder data = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
				data.setCategory("AppRaterStore");
				data.setAction(message);
				NLService.tracker.send(data.build());
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Polls every 800 ms, with no retry limit, until notification listener access is granted. Once
	 * it is granted, it waits 100 ms, opens the intro if introRunning or else brings this activity
	 * forward. It then resets sessionStartTime and starts the launch-retry loop, so the 150 s
	 * window and the red-screen timers count from the moment access was given.
	 */
	public void checkAccessAndStart(){
		try {
			final String flat = Settings.Secure.getString(getBaseContext().getContentResolver(), "enabled_notification_listeners");
			boolean accessGiven = WatchMessenger.isNotificationListenerEnabled(getApplicationContext());

			Log.i("ACCESS GIVEN master Act", ""+accessGiven);
			if (accessGiven) {
				Log.i("ACCESS GIVEN :", "start activity");

				Handler handler = new Handler();
				final Runnable r = new Runnable()
				{
					public void run()
					{
						Log.i("START ADMIN ACT :", "AAA");
						WatchMessenger.lastStartIntentTime = Calendar.getInstance().getTimeInMillis();

						Log.e("AppIntro:", "launch (C)");
						Intent intent = new Intent(getApplicationContext(), Intro.class);
						// Intro opens only while introRunning. Otherwise this activity is brought
						// to the front, with CLEAR_TOP removing screens above it.
						if(!introRunning) {
							intent = new Intent(getApplicationContext(), AdministrationActivity.class);
						}

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						AdministrationActivity.sessionStartTime = Calendar.getInstance().getTimeInMillis();
						retryLaunchWatchApp();
					}
				};

				handler.postDelayed(r, 100);
			} else {

				Handler handler = new Handler();
				final Runnable r = new Runnable()
				{
					public void run()
					{
						checkAccessAndStart();

					}
				};

				handler.postDelayed(r, 800);
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Polls every 800 ms to decide when to warn that no maps notification has arrived. It warns
	 * once the session is older than 120 s and link_click_count is at most 1, since lc is that
	 * count plus one. Example: count 0 and dt 121 s give lc 1, so the notification is posted and,
	 * with restart still false, polling stops. Polling also stops as soon as
	 * mapsNotificationDetected is true.
	 */
	public void monitorRedScreen(){

		redScreenMonitorStarted = true;
		boolean restart = false;
		try {
			// NLService.prefs is used when set, otherwise this activity's default preferences.
			SharedPreferences prefs = null;
			if(NLService.prefs!=null){
				prefs = NLService.prefs;
			} else {
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
			}
			boolean mapsNotificationDetected = prefs.getBoolean("mapsNotificationDetected", false);
			long lc = prefs.getLong("link_click_count", 0);
			lc+=1;
			double dt = (Calendar.getInstance().getTimeInMillis() - sessionStartTime);
			dt = dt /1000;

			boolean watchAppFound = prefs.getBoolean("watchAppFound", true);
			// While the watch app is reported missing, the session clock is held at now. dt then
			// stays near 0 and no warning fires until the app is found.
			if(!watchAppFound){
				sessionStartTime = Calendar.getInstance().getTimeInMillis();
			}

			Log.i("monitorRedscreen :", "checking..." + lc + " " +watchAppFound + " " + dt + "s");

			if(watchAppFound){
				if(!mapsNotificationDetected) {
					// Repaints the instructions in red only when the screen is visible and no
					// warning has been shown yet. isResumed being true means onResume has already
					// set currentInstance.
					if (isResumed && !redScreenLaunched && lc <= 2 && dt > 120) {
						Log.i("rebuildAdminScreen :", "text color set to red");
						currentInstance.refreshInstructions();
					}
					// If either test fails, polling is rescheduled. With lc above 2 the loop keeps
					// polling but never warns.
					if (lc <= 2 && dt > 120) {
						Log.i("RedScreen :", "launching...");
						showRedScreenNotification(getApplicationContext());
					} else {
						restart = true;
					}
				} else {
					restart = true;
				}
			} else {
				restart = true;
			}

			if(restart && !mapsNotificationDetected) {
				Handler handler = new Handler();
				final Runnable r = new Runnable() {
					public void run() {
						monitorRedScreen();
					}
				};

				handler.postDelayed(r, 800);
			}

		} catch (Exception e){
			e.printStackTrace();
		}

		return;
	}

	/**
	 * Rebuilds the HTML instruction text and the feature image from preferences and device state,
	 * and attaches LinkTouchHandler. It then runs the prompts: companion update, accessory
	 * install, manufacturer help, battery optimization and the in-app rate dialog. It is called
	 * from onResume and monitorRedScreen. Prompts guarded by a stored flag therefore appear at
	 * most once even though the method runs often.
	 */
	public void refreshInstructions(){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean autostart = prefs.getBoolean("preferences_checkbox_autostart_watch", true);
		String manufacturer = Build.MANUFACTURER;

		final TextView tv = (TextView)findViewById(R.id.textView);
		final ImageView iv = (ImageView)findViewById(R.id.imageViewFeature);

		double secondsSinceSessionStart = Calendar.getInstance().getTimeInMillis() - sessionStartTime;
		secondsSinceSessionStart = secondsSinceSessionStart/1000;

		boolean mapsNotificationDetected = prefs.getBoolean("mapsNotificationDetected", false);

		String redFontOpen = "";
		String boldOpen = "";
		String boldClose = "";
		String redFontClose = "";
		// After 90 s without a maps notification, the notification paragraph is wrapped in red
		// bold tags. redScreenLaunched is also set, which stops monitorRedScreen from repainting
		// again.
		if ( (!mapsNotificationDetected && secondsSinceSessionStart > 90) ){

			redScreenLaunched = true;
			try {
				WatchMessenger.buildMessage(getBaseContext(), null , "", false);
			} catch (Exception e){
				e.printStackTrace();
			}

			redFontOpen = "<font color=\"red\" weight=\"bold\">";
			boldOpen = "<b>";
			boldClose = "</b>";
			redFontClose = "</font>";
		}

		Log.i("AdminAct:", "mapsNotificationDetected:"+mapsNotificationDetected+" - secondsSinceFirstAppStart:"+secondsSinceSessionStart);

		String lang = Locale.getDefault().getLanguage();

		// The hrefs built in this method (google.navigation:, watch.companion.app,
		// settings.notifications, app.*, mail.support) are the keys LinkTouchHandler matches with
		// contains. Changing one here needs the matching change there.
		String setupTextRow = "<b>"+getString(R.string.activity_manual1).trim()+"<br><a href=\"google.navigation:\">"+getString(R.string.activity_manual2A).trim()+"</a> "+getString(R.string.activity_manual3A).trim()+"</b>";
		// With autostart off, the text adds a numbered step before the maps link.
		if(!autostart) {
			setupTextRow = "<b>"+getString(R.string.activity_manual1).trim()+" <br>1. "+getString(R.string.activity_manual2B).trim()+"<br>2. <a href=\"google.navigation:\">"+getString(R.string.activity_manual3B).trim()+"</a></b>";
		}

		boolean watchAppFound = prefs.getBoolean("watchAppFound", true);
		// The companion install paragraph appears only while watchAppFound is false.
		if(!watchAppFound){
			setupTextRow +="<br><br>"+getString(R.string.activity_companion1).trim() + " <a href=\"watch.companion.app\">"+getString(R.string.activity_companion2).trim()+"</a> "+ getString(R.string.activity_companion3).trim();

		}

		String powerSaveMessage = "";
		PowerManager powerManager = (PowerManager) AdministrationActivity.this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode()) {

			Log.i("AdminAct:", "POWER SAVE MODE DETECTED!");

			powerSaveMessage="<br><br>"+getString(R.string.activity_power).trim();
			setupTextRow +=powerSaveMessage;
		} else {
			Log.i("AdminAct:", "POWER SAVE MODE OFF");
		}


		String notificationMessage = "";
		if(!mapsNotificationDetected) {
			// Normalizes the spaces around > in the settings path, then puts one space on each
			// side. Example: Settings> Apps becomes Settings>Apps after the first replace, and
			// Settings > Apps after the last.
			notificationMessage = redFontOpen+boldOpen+getString(R.string.activity_notifications1).trim()+"<br>"+getString(R.string.activity_notifications2).trim()+redFontClose+" <a href=\"settings.notifications\">"+getString(R.string.activity_notifications3).replace("> ", ">").replace(" >", ">").replace(" > ", ">").replace(">"," > ").trim()+"</a> "+redFontOpen+getString(R.string.activity_notifications4).trim()+boldClose+redFontClose;
			setupTextRow += "<br><br>" + notificationMessage;
		}

		// Each manufacturer name that matches, lower-cased and tested with contains, adds its own
		// help link.
		if(manufacturer.toLowerCase().contains("huawei")) {
			setupTextRow += "<br><br>"+ getString(R.string.activity_help).trim() + " <a href=\"app.huawei\">"+getString(R.string.huaweiphone_title).trim()+"</a>.";
		}
        if(manufacturer.toLowerCase().contains("xiaomi")) {
            setupTextRow += "<br><br>"+ getString(R.string.activity_help).trim() + " <a href=\"app.xiaomi\">"+getString(R.string.xiaomiphone_title).trim()+"</a>.";
        }
		if(manufacturer.toLowerCase().contains("oneplus")) {
			setupTextRow += "<br><br>"+ getString(R.string.activity_help).trim() + " <a href=\"app.oneplus\">"+getString(R.string.oneplusphone_title).trim()+"</a>.";
		}


		setupTextRow += "<br><br>"+getString(R.string.activity_options1).trim() + " <a href=\"app.settings\">"+getString(R.string.activity_options2).trim() + "</a>.";
		// The contact text's mail address is wrapped in a mail.support link, so a tap builds the
		// support mail with its log attachment.
		setupTextRow += "<br><br>"+getString(R.string.activity_contact1).trim()+" <a href=\"https://play.google.com/store/apps/details?id=calvovio.app.gears3navigation\">"+getString(R.string.activity_contact2).trim()+"</a> " + getString(R.string.activity_contact3).trim().replace("help@navapp.example","<a href=\"mail.support\">help@navapp.example</a>");

		// Four languages have their own feature image. Any other language uses the US image for
		// country US and the UK image otherwise. Example: en-US gives the US image, while en-GB
		// and pt-BR give the UK image.
		int resID = R.drawable.feature_us;
		if(lang.equals("de")){
			resID = R.drawable.feature_de;
		} else if (lang.equals("fr")){
			resID = R.drawable.feature_fr;
		} else if (lang.equals("es")){
			resID = R.drawable.feature_es;
		} else if (lang.equals("it")){
			resID = R.drawable.feature_it;
		} else {
			String country = getResources().getConfiguration().locale.getCountry();
			if(country.equals("US")){
				resID = R.drawable.feature_us;
			} else {
				resID = R.drawable.feature_uk;
			}
		}

		iv.setImageResource(resID);


		// Texts under 600 characters get three extra line breaks as padding at the bottom.
		if(setupTextRow.length()<600) {
			setupTextRow += "<br><br><br>";
		}

		tv.setText(Html.fromHtml(setupTextRow));
		// The links only react to touches because of this movement method.
		tv.setMovementMethod(new LinkTouchHandler());


		final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");

		boolean allAccess = false;
		try {
			allAccess = WatchMessenger.isNotificationListenerEnabled(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A pending request is shown on this refresh. showUpdateCompanionDialog clears the flag
		// unless the intro is running.
		if(updateCompanionPending){
			showUpdateCompanionDialog();

		}

		Log.i("phone manufacturer:", manufacturer);

		String packagename = "com.samsung.android.app.watchmanager";
		boolean appFound = isPackageInstalled(packagename,getApplicationContext());
		if(!appFound){
			Log.i("APP MISSING:", "SAMSUNG GALAXY WEARABLE");

		}
		packagename = "com.sec.android.app.samsungapps";
		appFound = isPackageInstalled(packagename,getApplicationContext());
		if(!appFound){
			Log.i("APP MISSING:", "SAMSUNG GALAXY APPS");

		}

		// When the manufacturer is not samsung and the intro is not running, it checks for the
		// accessory service and shows the manufacturer help dialogs. Each dialog needs
		// notification access first. Its shown flag is written before show(), so a failure while
		// showing still counts as shown.
		if(!manufacturer.toLowerCase().equals("samsung") && !introRunning) {
			Log.i("PHONE TYPE:", "NON SAMSUNG:" + manufacturer);

			packagename = "com.samsung.accessory";
			appFound = isPackageInstalled(packagename, getApplicationContext());
			if (!appFound) {
				Log.i("APP MISSING:", "SAMSUNG ACCESSORY SERVICES");

				if (allAccess) {
					SharedPreferences prefsLocal2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					boolean showedAccessoryDialog = false;
					if (prefsLocal2 != null) {
						SharedPreferences.Editor editor = prefsLocal2.edit();
						showedAccessoryDialog = prefsLocal2.getBoolean("showedInstallAcessoryServicesDialog", false);
						editor.putBoolean("showedInstallAcessoryServicesDialog", true);
						editor.apply();
						if (!showedAccessoryDialog) {
							showInstallDialog(3);
						}
					}



				}
			}

			if(manufacturer.toLowerCase().contains("huawei")) {
				Log.i("PHONE TYPE:", "IS HUAWEI");
				if (allAccess) {


					try {

						// Only while resumed. When paused, the flag is left unset, so the dialog
						// can still appear on a later refresh.
						if (isResumed) {


							SharedPreferences prefsLocal2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							boolean showedHuaweiDialog = false;
							if (prefsLocal2 != null) {
								SharedPreferences.Editor editor = prefsLocal2.edit();
								showedHuaweiDialog = prefsLocal2.getBoolean("showedHuaweiDialog", false);
								editor.putBoolean("showedHuaweiDialog", true);
								editor.apply();
								if (!showedHuaweiDialog) {

									try {
										AlertDialog.Builder builder = new AlertDialog.Builder(AdministrationActivity.this);
										LayoutInflater inflater = LayoutInflater.from(AdministrationActivity.this);
										builder.setTitle(R.string.huaweiphone_title);


										View view = inflater.inflate(R.layout.huawei, null);
										builder.setView(view).setCancelable(false);

										AdministrationActivity.specialPhoneDialog = builder.create();
										specialPhoneDialog.show();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							}
						}


					} catch (Exception e) {
						Log.i("error", e.toString());
					}
				}
			}
			if(manufacturer.toLowerCase().contains("xiaomi")) {
				Log.i("PHONE TYPE:", "IS XIAOMI");
				if (allAccess) {


					try {

						if (isResumed) {


							SharedPreferences prefsLocal2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							boolean showedHuaweiDialog = false;
							if (prefsLocal2 != null) {
								SharedPreferences.Editor editor = prefsLocal2.edit();
								showedHuaweiDialog = prefsLocal2.getBoolean("showedHuaweiDialog", false);
								editor.putBoolean("showedHuaweiDialog", true);
								editor.apply();
								if (!showedHuaweiDialog) {

									try {
										AlertDialog.Builder builder = new AlertDialog.Builder(AdministrationActivity.this);
										LayoutInflater inflater = LayoutInflater.from(AdministrationActivity.this);
										builder.setTitle(R.string.xiaomiphone_title);


										View view = inflater.inflate(R.layout.xiaomi, null);
										builder.setView(view).setCancelable(false);

										AdministrationActivity.specialPhoneDialog = builder.create();
										specialPhoneDialog.show();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							}
						}


					} catch (Exception e) {
						Log.i("error", e.toString());
					}
				}
			}
			if(manufacturer.toLowerCase().contains("oneplus")) {
				Log.i("PHONE TYPE:", "IS ONEPLUS");
				if (allAccess) {


					try {

						if (isResumed) {


							SharedPreferences prefsLocal2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							boolean showedHuaweiDialog = false;
							if (prefsLocal2 != null) {
								SharedPreferences.Editor editor = prefsLocal2.edit();
								showedHuaweiDialog = prefsLocal2.getBoolean("showedHuaweiDialog", false);
								editor.putBoolean("showedHuaweiDialog", true);
								editor.apply();
								if (!showedHuaweiDialog) {

									try {
										AlertDialog.Builder builder = new AlertDialog.Builder(AdministrationActivity.this);
										LayoutInflater inflater = LayoutInflater.from(AdministrationActivity.this);
										builder.setTitle(R.string.oneplusphone_title);


										View view = inflater.inflate(R.layout.oneplus, null);
										builder.setView(view).setCancelable(false);

										AdministrationActivity.specialPhoneDialog = builder.create();
										specialPhoneDialog.show();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							}
						}


					} catch (Exception e) {
						Log.i("error", e.toString());
					}
				}
			}

		}

		// On Android 6 and later, with access granted, it asks once to be exempted from battery
		// optimizations. askForBatterySaving is set false before the check, so the request opens
		// at most once, and not at all if the app is already exempt.
		try {
			if (allAccess) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					SharedPreferences prefsLocal2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					boolean askForBatterySaving = prefsLocal2.getBoolean("askForBatterySaving", true);
					Log.i("WhitelistBattery", "askForBatterySaving:"+askForBatterySaving);
					if (askForBatterySaving) {

						SharedPreferences.Editor editor = prefsLocal2.edit();
						editor.putBoolean("askForBatterySaving", false);
						editor.apply();



						final String packageName = getApplicationContext().getPackageName();
						PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
						boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
						if(isIgnoringBatteryOptimizations || powerManager.isIgnoringBatteryOptimizations(packageName)){
							Log.i("WhitelistBattery", "isIgnoringBatteryOptimizations");
						} else {
							Log.i("WhitelistBattery", "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
							Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
							startActivity(intent);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.i("error", e.toString());
		}


		try {

			// The in-app rate dialog runs when isTerminating is set and the screen is visible.
			// Clearing the flag first stops the next refresh from showing it again. Config(0, 0)
			// passes zero for both of the library's criteria.
			if(WatchMessenger.isTerminating && isResumed ) {
				WatchMessenger.isTerminating = false;

				RateThisApp.onCreate(this);

				RateThisApp.Config options = new RateThisApp.Config(0, 0);
				String whichStore = "GOOGLE";

				boolean samsungAppsPresent = isPackageInstalled("com.samsung.android.app.watchmanager",getApplicationContext());
				if(samsungAppsPresent){
					Log.i("APP DETECTED:","SAMSUNG GEAR MANAGER");
					samsungAppsPresent = isPackageInstalled("com.sec.android.app.samsungapps",getApplicationContext());
					if(samsungAppsPresent){
						Log.i("APP DETECTED:","SAMSUNG GALAXY APPS");

						// randomly pick the store the user is asked to rate in
						Random rand = new Random();
						int value = rand.nextInt(100);

						whichStore = "GOOGLE";
						if(NLService.getInstance()!=null){


							NLService.remoteConfig.activate();
							Log.i("RemoteConfig NLService:", "apprater_samsungstore:"+(int) NLService.remoteConfig.getLong("apprater_samsungstore"));
							if(value>NLService.appRaterThreshold){
								whichStore = "GOOGLE";
							} else {
								whichStore = "SAMSUNG";
							}
						} else {
							// The fallback split here is 0 to 66 for SAMSUNG (67 of 100) and 67 to
							// 99 for GOOGLE, unlike the 50 used in maybeShowAppRater.
							if(value>66){
								whichStore = "GOOGLE";
							} else {
								whichStore = "SAMSUNG";
							}
						}
						Log.i("APPRATER:","value:"+value+" store:"+whichStore);
					}
				}

				logStoreResult("store", whichStore);

				RateThisApp.init(options);
				// Yes and No both turn off userWantsAppRater, which also stops maybeShowAppRater's
				// notifications. Later leaves it on.
				RateThisApp.setCallback(new RateThisApp.Callback() {
					@Override
					public void onYesClicked() {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdministrationActivity.this.getBaseContext());
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("userWantsAppRater", false);
						editor.apply();
						logRatingResult("selected", "YES");
					}

					@Override
					public void onCancelClicked() {
						logRatingResult("selected", "LATER");
					}

					@Override
					public void onNoClicked() {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdministrationActivity.this.getBaseContext());
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("userWantsAppRater", false);
						editor.apply();
						logRatingResult("selected", "NO");
					}


				});
				options.setTitle(R.string.appRaterTitle);
				options.setMessage(R.string.appRaterMessage);
				options.setYesButtonText(R.string.appRaterYes);

				// A SAMSUNG choice replaces the rating URL and the message. The title and yes text
				// set above stay.
				if(whichStore.equals("SAMSUNG")) {
					options.setUrl("gearmanager://Details?appID=YOUR_GALAXY_STORE_APP_ID");
					options.setMessage(R.string.appRaterMessageSamsung);
				}

				RateThisApp.showRateDialog(this);
				logRatingResult("shown", "USER ASKED");
			}

		} catch (Exception e){
			Log.i("error", e.toString());
		}

		return;
	}

    /**
     * Mode 3 shows the accessory service install layout, and any other value shows the wearable
     * app layout. The dialog cannot be cancelled and is kept in accessoryInstallDialog so
     * onClickButtonInstallAppIgnore can dismiss it.
     */
    public void showInstallDialog(int mode) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(AdministrationActivity.this);
            LayoutInflater inflater = LayoutInflater.from(AdministrationActivity.this);
            View view;

            if(mode == 3) {
                builder.setTitle(R.string.appinstall_accessoryservice_title);
                view = inflater.inflate(R.layout.app_accessoryservice, null);
            } else {
                builder.setTitle(R.string.appinstall_galaxywearable_title);
                view = inflater.inflate(R.layout.app_galaxywearable, null);
            }
            builder.setView(view).setCancelable(false);

            AdministrationActivity.accessoryInstallDialog = builder.create();
            accessoryInstallDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When the dialog is shown, it also stamps WatchMessenger.lastAdminPromptTime with the current
     * time.
     */
    public void showUpdateCompanionDialog() {
        try {

            Log.e("showUpdateCompanion", " Dialog ");
            // The update dialog appears only while the intro is not running. The pending flag is
            // cleared when it is shown, so each pending request shows at most once.
            if (!introRunning){
                Log.i("showUpdateCompanion", " !alertDialogUpdateCompanion.isShowing() ");

                updateCompanionPending = false;
                WatchMessenger.lastAdminPromptTime =Calendar.getInstance().getTimeInMillis();
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater inflater = LayoutInflater.from(this);
                    builder.setTitle(R.string.updateCompanionTitle);

                    View view;
                    view = inflater.inflate(R.layout.update_companion, null);
                    builder.setView(view).setCancelable(false);

                    updateCompanionDialog = builder.create();
                    Log.i("showUpdateCompanion", " alertDialogUpdateCompanion.show1 ");
                    updateCompanionDialog.show();
                    Log.i("showUpdateCompanion", " alertDialogUpdateCompanion.show2 ");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the id of the clicked view.
     */
    public void mOnClick(View view) {
		Log.i("buttonClicked",""+view.getId());
	}

	/**
	 * Opens the store page for the accessory service package, falling back to the web store page
	 * when no market handler exists.
	 */
	public void onClickButtonAppAccessoryService(View view) {
		String packagename = "com.samsung.accessory";

		Log.i("onClickButton", "onClickButtonAppAccessoryService "+packagename);

		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename )));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagename )));

		}
	}

    /**
     * Opens the store page for the wearable manager package, with the same web fallback as the
     * accessory button.
     */
    public void onClickButtonAppGalaxyWearable(View view) {
        String packagename = "com.samsung.android.app.watchmanager";

        Log.i("onClickButton", "onClickButtonAppGalaxyWearable "+packagename);

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename )));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagename )));

        }
    }

    /**
     * Dismisses the manufacturer help dialog, then opens this app's own details page in system
     * settings. A missing settings activity is ignored.
     */
    public void onClickButtonAppSettings(View view) {

        Log.i("onClickButton", "onClickButtonAppSettings ");
        if(specialPhoneDialog.isShowing()) {
            specialPhoneDialog.dismiss();
        }

        try {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:calvovio.app.gears3navigation");
            intent.setData(uri);
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {

        }
    }

    /**
     * Dismisses the update dialog and opens the companion listing. It uses the store deep link
     * when both the watch manager and the store app are installed, and the web link otherwise.
     */
    public void onClickButtonInstallUpdateCompanion(View view) {

        Log.i("onClickButton", "onClickButtonInstallUpdateCompanion ");

        try {
            if(updateCompanionDialog!=null && updateCompanionDialog.isShowing()) {
                updateCompanionDialog.dismiss();
            }

            boolean samsungAppsPresent = isPackageInstalled("com.samsung.android.app.watchmanager", getApplicationContext())
                    && isPackageInstalled("com.sec.android.app.samsungapps", getApplicationContext());
            if (samsungAppsPresent) {
                Log.i("APPS DETECTED:", "SAMSUNG GALAXY APPS & WATCH MANAGER");
                try {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("gearmanager://Details?appID=YOUR_GALAXY_STORE_APP_ID")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }

            } else {
                try {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://galaxy.store/naviap")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    anfe.printStackTrace();

                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * Only dismisses the update dialog, and leaves updateCompanionPending as
     * showUpdateCompanionDialog left it.
     */
    public void onClickButtonInstallUpdateCompanionIgnore(View view) {
        Log.i("onClickButton", "onClickButtonInstallUpdateCompanion ");
        try {
            if(updateCompanionDialog.isShowing()) {
                updateCompanionDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the manufacturer help dialog. Its shown flag was already stored when it opened, so
     * it will not return on the next refresh.
     */
    public void onClickButtonSpecialPhoneIgnore(View view) {
        Log.i("onClickButton", "onClickButtonSpecialPhoneIgnore ");
        try {
            if(specialPhoneDialog.isShowing()) {
                specialPhoneDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Dismisses the install dialog. The stored flag keeps the accessory dialog from reopening.
	 */
	public void onClickButtonInstallAppIgnore(View view) {
		Log.i("onClickButton", "onClickButtonInstallUpdateCompanion ");
		try {
			if (accessoryInstallDialog.isShowing()) {
				accessoryInstallDialog.dismiss();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }

    /**
     * Dismisses the manufacturer help dialog, then opens the main system settings screen.
     */
    public void onClickButtonSettings(View view) {

		Log.i("onClickButton", "onClickButtonSettings ");
        if(specialPhoneDialog!=null && specialPhoneDialog.isShowing()) {
            specialPhoneDialog.dismiss();
        }

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            startActivityForResult(intent, 0);
        } catch (android.content.ActivityNotFoundException anfe) {

        }
    }


	/**
	 * Opens the notification listener settings, then starts checkAccessAndStart, whose 800 ms
	 * polling notices when access is granted and moves on. If the settings screen cannot open,
	 * toasts tell the user the path to the setting.
	 */
	public void onClickButtonGiveAccess(View view) {
		Log.i("onClickButtonGiveAccess", "onClickButtonGiveAccess");
		if(giveAccessDialog!=null && giveAccessDialog.isShowing()) {
			giveAccessDialog.dismiss();
		}
		try {
			Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
			for(int i=0;i<7;i++) {
				Toast.makeText(getBaseContext(), "Could not load window, please go to: Settings > Security > Notification Access and enable Navigation Pro", Toast.LENGTH_LONG).show();
			}
		}
		Log.i("startActivity:", "startActivity");

		checkAccessAndStart();
	}

	/**
	 * The StrictMode policy here logs every VM violation until the support-mail branch replaces
	 * it. setDefaultValues with false fills in defaults from pref_general only if that has not
	 * been done before, so user choices are kept.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.detectAll().penaltyLog().build()); 
	        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_administration);

		// The theme follows the device setting.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        Intent i = getIntent();
        String param1 = i.getStringExtra("id");
        String param2 = i.getStringExtra("name");


		Log.i("onCreate Admin:", param1 +":"+param2);

		// The RuntimeException is only logged for its stack trace, which shows the call path that
		// created the activity. It is never thrown.
		Log.i("AdminAct",  "onCreate()",new RuntimeException());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		PreferenceManager.setDefaultValues(getBaseContext(), R.xml.pref_general, false);

		AdministrationActivity.appContext = this.getApplicationContext();


		// Registered here and unregistered in onDestroy, so preference changes rebuild the watch
		// message only while an instance exists.
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);


		try	{
			// On Android 10 and later, a running NLService is asked to rebind its notification
			// listener.
			if(NLService.instance!=null) {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
					NLService.instance.rebindListener();
				}
			}
		} catch (Exception e){

			Log.i("ERROR", e.toString());
		}


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.administration, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
		Log.i("finishing", " ");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// The settings item opens SettingsActivity. The superclass still receives the item
		// afterwards.
		if (id == R.id.action_settings) {
			try {
				startActivity(new Intent(this, SettingsActivity.class));
			} catch (Exception e){

			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared here so the dialogs and repaints gated on isResumed wait until the screen is
		// visible again.
		isResumed = false;
	};


	/**
	 * Sets the shared state that monitorRedScreen relies on. After 90 s without a maps
	 * notification it opens RedScreen with key 1. Finally it refreshes the instructions, which
	 * also runs the prompts.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		isResumed = true;
		AdministrationActivity.currentInstance = this;
		Log.i("AdminAct",  "onResume()",new RuntimeException());

		boolean mapsNotificationDetected = false;
		try {
			mapsNotificationDetected = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("mapsNotificationDetected", false);
			double secondsSinceSessionStart = Calendar.getInstance().getTimeInMillis() - sessionStartTime;
			secondsSinceSessionStart = secondsSinceSessionStart/1000;
			if (!mapsNotificationDetected && secondsSinceSessionStart>90) {
				Intent redScreenIntent = new Intent(this,RedScreen.class);
				redScreenIntent.putExtra("key",1);
				startActivity(redScreenIntent);

			}
		} catch (Exception e){
			e.printStackTrace();
		}

		refreshInstructions();

	}

	/**
	 * Opens the intro when notification listener access is missing. If the access check itself
	 * throws, the intro opens anyway and the flag is set true, so the second block does not open
	 * it again. SINGLE_TOP avoids a second intro when one is already on top.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		WatchMessenger.lastStartIntentTime = Calendar.getInstance().getTimeInMillis();

		final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		boolean isNotificationEnabled = false;
		try {
			isNotificationEnabled = WatchMessenger.isNotificationListenerEnabled(getApplicationContext());
		} catch (Exception e){
			Log.i("onCreate isNotificationEnabled:",""+isNotificationEnabled);

			isNotificationEnabled = true;

			Log.e("AppIntro:", "launch (A)");

			Intent intent = new Intent(this, Intro.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("key1", "test1");
			startActivity(intent);
		}

		Log.i("onCreate isNotificationEnabled:",""+isNotificationEnabled);



		if (!isNotificationEnabled ) {
			Log.i("onCreate isNotificationEnabled:",""+isNotificationEnabled);

			Log.e("AppIntro:", "launch (B)");

			Intent intent = new Intent(this, Intro.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("key1", "test1");
			startActivity(intent);

		}
	}

}
