/*
 * Listens for location fixes and turns the reported speed into display text plus a unit label in
 * km/h or mph. onLocationChanged records the speed and the fix time, then calls
 * updateSpeedDisplay. That method zeroes the speed if the last fix is stale, so calling it between
 * fixes lets an old reading drop to zero. The unit choice comes from a shared preference that is
 * seeded once from the country of the device locale, and context must be set before any update.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class LocationTracker implements LocationListener {

    public LocationManager locationManager;
    public Context context;
    public String speedText="0";
    /**
     * Raw speed from Location.getSpeed, in metres per second.
     */
    public double speedMps = 0;
    public String unitLabel = "";
    public double defaultSpeed = 3;
    /**
     * Starts at construction time, so the staleness check already works before the first fix.
     */
    public long lastFixTime = Calendar.getInstance().getTimeInMillis();

    @Override
    public void onLocationChanged(Location location) {

        speedMps = location.getSpeed();
        lastFixTime = Calendar.getInstance().getTimeInMillis();

        updateSpeedDisplay();
        Log.i("GpsSpeed", "onLocationChanged " + speedText);

    }

    public void updateSpeedDisplay()
    {
        long timeDeltaMs = Calendar.getInstance().getTimeInMillis() - lastFixTime;
        float timeDeltaSec = (float) (timeDeltaMs / 1000.0);

        // a fix older than 2.6 seconds counts as standing still
        if(timeDeltaSec >2.6)
        {
            speedMps=0;
        }

        // Uses NLService.prefs when present and falls back to the default preferences of context.
        SharedPreferences preferences = NLService.prefs;

        if (preferences==null)
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Seeded only when absent, from a fixed list of country codes; after that the stored value
        // decides.
        if(!preferences.contains("preferences_checkbox_units")) {
            String deviceDefaultCountry = context.getResources().getConfiguration().locale.getCountry();

            boolean isImperial =(deviceDefaultCountry!=null && (
                    deviceDefaultCountry.equals("")
                            || deviceDefaultCountry.equals("")
                            || deviceDefaultCountry.equals("")
                            || deviceDefaultCountry.equals("MM")
            ));

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("preferences_checkbox_units", isImperial);
            editor.apply();
        }


        boolean useImperialUnits = preferences.getBoolean("preferences_checkbox_units", false);

        double displaySpeed=0;
        // Example: 10 m/s gives 36 km/h, or 22.369 mph in the other branch.
        if(!useImperialUnits)
        {

            //metric (kph)
            displaySpeed = 3600*speedMps / 1000;
            // The label is lowercased and its spaces are removed before it is stored in unitLabel.
            unitLabel = context.getString(R.string.kmh).toLowerCase().replace(" ","");
        }
        else
        {
            //mph
            double mph = 2.2369* speedMps;
            displaySpeed = mph;
            unitLabel = context.getString(R.string.mph).toLowerCase().replace(" ","");
        }

        if(displaySpeed>10)
             speedText = String.format("",displaySpeed);
        else
            speedText = String.format("",displaySpeed);
        Log.i("GpsSpeed", "onLocationChanged " + speedText);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
