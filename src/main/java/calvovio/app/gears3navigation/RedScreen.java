/*
 * Shows a one-slide wizard that points the user to Google Maps. If a Maps notification was already
 * detected, it forwards to AdministrationActivity at once. Otherwise Done opens Maps navigation or
 * its store page, and a button opens the Maps app settings page. Done and that button each
 * increment the link_click_count preference.
 */
package calvovio.app.gears3navigation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroCustomLayoutFragment;

public final class RedScreen extends AppIntro {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AppIntro", "onCreate");

        setWizardMode(true);

        try
        {
            // Exceptions from building the slide are printed, leaving the wizard without slides.
            addSlide(AppIntroCustomLayoutFragment.Companion.newInstance(R.layout.intro_custom_layout_red));

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("Intro :", "onResume");


            try {
                // Checked on every resume, so a detection recorded while this screen was paused
                // takes effect when it returns to the foreground.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean mapsNotificationDetected = prefs.getBoolean("mapsNotificationDetected", false);

                // Once a Maps notification has been seen, the screen starts AdministrationActivity
                // with key 1 and finishes, so going back does not return here.
                if (mapsNotificationDetected) {


                    Intent intent = new Intent(this, AdministrationActivity.class);
                    intent.putExtra("key", 1);
                    startActivity(intent);
                    finish();

                    return;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i("Intro :", "onPause");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.i("Intro :", "onBackPressed");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("Intro :", "onDestroy");
    }

    @Override
    protected void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();
            long count = prefs.getLong("link_click_count", 0);
            count++;

            editor.putLong("link_click_count", count);
            editor.apply();

            Log.i("link_click_count", "" + count);

        }
        catch (Exception ex)
        {
            Log.i("error", ex.toString());
        }


        // Opens the navigation URI when the Maps package is installed. Otherwise it tries the
        // store app and, if no activity handles market:, the store web page.
        if (AdministrationActivity.isPackageInstalled(MapsPackages.googleMapsPackage, this))
        {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:"));

            try {
                startActivity(myIntent);
            } catch (Exception ex) {
                Log.i("error :", "thisContext.startActivity(myIntent)");
            }
        }
        else
        {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MapsPackages.googleMapsPackage)));

            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + MapsPackages.googleMapsPackage)));
            }
        }

        // The screen finishes in every branch once a launch has been attempted.
        finish();
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip closes the screen without counting a click or launching anything.
        finish();

    }

    @Override
    protected void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    /**
     * Takes a View, which matches the signature of a click handler declared in a layout; it counts
     * the click the same way onDonePressed does.
     */
    public final void onClickButtonAllowNotifications(View v) {
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();
            long count = prefs.getLong("link_click_count", 0);
            count++;

            editor.putLong("link_click_count", count);
            editor.apply();

            Log.i("link_click_count", "" + count);

        }
        catch (Exception ex)
        {
            Log.i("error", ex.toString());
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // This opens the settings page for this fixed package name, not for
        // MapsPackages.googleMapsPackage. Unlike the other launches, startActivity here is not guarded.
        Uri uri = Uri.parse("package:com.google.android.apps.maps");
        intent.setData(uri);
        startActivity(intent);
    }


}
