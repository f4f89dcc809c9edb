/*
 * Handles a tap on one of the rating notification's buttons. It maps the action extra to YES, NO
 * or LATER and clears the stored userWantsAppRater flag unless the choice is LATER. For the two
 * yes actions it opens the store page, then it cancels the notification and logs the choice to
 * Firebase Analytics. Cancelling and logging each sit in their own try, so a failure in one
 * doesn't stop the other.
 */
package calvovio.app.gears3navigation;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Answers of the rating notification (id 2) posted by AdministrationActivity.maybeShowAppRater.
 * The extra "action" is "GOOGLE" or "SAMSUNG" (yes, rate in that store), "no" or "later". As in
 * the in-app rating dialog, yes and no stop future prompts and later keeps them; yes opens the
 * store. The notification is removed in every case.
 */
public class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        Log.i("ActionReceiver", "action:" + action);
        // A missing or unrecognised action returns here, before any preference, store,
        // notification or analytics step runs.
        if (action == null) {
            return;
        }
        String selection;
        if (action.equals("GOOGLE") || action.equals("SAMSUNG")) {
            selection = "YES";
        } else if (action.equals("no")) {
            selection = "NO";
        } else if (action.equals("later")) {
            selection = "LATER";
        } else {
            return;
        }

        // LATER leaves userWantsAppRater untouched, so the rater can prompt again.
        if (!selection.equals("LATER")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("userWantsAppRater", false);
            editor.apply();
        }

        if (action.equals("GOOGLE")) {
            try {
                openStore(context, "market://details?id=" + context.getPackageName());
            } catch (ActivityNotFoundException e) {
                // Reached when no installed app handles the market scheme; the web page opens in a
                // browser instead.
                openStore(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
            }
        } else if (action.equals("SAMSUNG")) {
            try {
                openStore(context, "gearmanager://Details?appID=YOUR_GALAXY_STORE_APP_ID");
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 2 is the rating notification, so only that one is removed.
            notificationManager.cancel(2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putString("selected", selection);
            FirebaseAnalytics.getInstance(context).logEvent("AppRater", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openStore(Context context, String url) {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A receiver's context is not an activity, so startActivity needs a new task.
        store.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(store);
    }
}
