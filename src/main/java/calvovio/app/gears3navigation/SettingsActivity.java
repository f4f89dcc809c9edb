/*
 * Runs the app's settings screen on the older PreferenceActivity API: it inflates one preference
 * XML, then hides, disables or relabels entries based on watch capabilities, remote config values,
 * an access flag and the Android version. One SharedPreferences change listener, registered in
 * onPostCreate and unregistered in onDestroy, handles every changed key. It either pushes the full
 * settings message to whichever watch session is active or, when WatchSettingsManager.prefUpdated
 * is set, syncs the matching checkbox instead. It then runs key-specific side effects such as
 * resending the initial watch message, starting TTS, showing info dialogs, keeping the ETA and
 * clock options consistent and requesting location permission. Permission results come back under
 * request code 8, which stores the speed option's outcome, may attach a GPS listener, resends
 * settings and refreshes the speed summary.
 */
package calvovio.app.gears3navigation;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Settings screen built from R.xml.pref_general, whose preferences are all in the default
 * SharedPreferences so the change listener sees every edit made here.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Static reference to the activity, assigned in onPostCreate and onResume; permission requests
     * from the listener and from the delayed task in onResume pass it as the requesting activity.
     */
    public static SettingsActivity instance;
    /**
     * Read and cleared only in onResume here; when true, the next resume runs a delayed re-check
     * of the speed option once and resets the flag first, so later resumes skip it.
     */
    public static boolean speedPermissionPending=false;

    /**
     * Returns true unconditionally, so setupSimplePreferencesScreen always builds the screen and
     * onBuildHeaders never loads headers.
     */
    private static boolean useSimplePreferences(Context context)
    {
        // We always use the simple settings UI.
        return true;
    }

    /**
     * Inflates the preferences and then prunes or adjusts them; the steps sit in separate try
     * blocks, so a failure in one group still lets the later groups run.
     */
    private void setupSimplePreferencesScreen()
    {
        if (!useSimplePreferences(this)) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead use the older PreferenceActivity APIs.
        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.pref_general);


        Log.i("PREFS :", "setupSimplePreferencesScreen");
        // The voice summary depends on two inputs: with a watch speaker, languageStatus 1 starts
        // TTS and shows the normal subtitle, -1 shows the unsupported-language text, and any other
        // value keeps the XML summary; without a speaker the box is disabled.
        CheckBoxPreference voiceOutput =
                (CheckBoxPreference) this.findPreference("preferences_checkbox_voiceoutput");

        if(WatchSettingsManager.voiceOutputSupported) {
            if(VoiceSynthesizer.languageStatus==1) {
                VoiceSynthesizer voiceSynthesizer = new VoiceSynthesizer();
                voiceSynthesizer.initTts(getBaseContext());
                voiceOutput.setSummary(getApplicationContext().getString(R.string.pref_voice_subtitle));
            }
            if(VoiceSynthesizer.languageStatus==-1) {
                voiceOutput.setSummary(getApplicationContext().getString(R.string.language_not_supported));
            }
        }else{
            voiceOutput.setEnabled(false);
            voiceOutput.setSummary(getApplicationContext().getString(R.string.watch_has_no_speaker));
        }

        Log.i("PREFS :", "languageSupported" + VoiceSynthesizer.languageStatus + " watchHasSpeaker" + WatchSettingsManager.voiceOutputSupported + " watchModel" + WatchSettingsManager.watchModel);

        //remote config fields show_option_colorbg, show_option_colortext, show_option_streetfirst, show_option_carmode, show_option_closewatchapp
        //remove an option when its remote config field is not "1"
        String showOptionCarmode="0";
        // Each flag defaults to "0", so when remoteConfig is null all five options are removed; an
        // option stays only when its field is exactly "1".
        String showOptionColorBg="0";
        String showOptionColorText="0";
        String showOptionStreetFirst="0";
        String showOptionCloseWatchApp="0";
        // Reading and removal share one try, so an exception from any getString or removal skips
        // every step after it, and the options not yet handled stay on screen.
        try {
            if (NLService.remoteConfig != null) {
                showOptionColorBg = NLService.remoteConfig.getString("show_option_colorbg");
                showOptionColorText = NLService.remoteConfig.getString("show_option_colortext");
                showOptionStreetFirst = NLService.remoteConfig.getString("show_option_streetfirst");
                showOptionCarmode = NLService.remoteConfig.getString("show_option_carmode");
                showOptionCloseWatchApp = NLService.remoteConfig.getString("show_option_closewatchapp");
            }

            if (!showOptionColorBg.equals("1")) {
                Preference colorScheme = findPreference("colorbg");
                getPreferenceScreen().removePreference(colorScheme);
            }

            if (!showOptionColorText.equals("1")) {
                Preference colorScheme = findPreference("colortext");
                getPreferenceScreen().removePreference(colorScheme);
            }

            if (!showOptionStreetFirst.equals("1")) {
                Preference streetFirstMode = findPreference("preferences_checkbox_streetfirst");
                getPreferenceScreen().removePreference(streetFirstMode);
            }

            if (!showOptionCarmode.equals("1")) {
                Preference carMode = findPreference("preferences_carmode");
                getPreferenceScreen().removePreference(carMode);
            }
            if (!showOptionCloseWatchApp.equals("1")) {
                Preference closeWatchApp = findPreference("preferences_checkbox_closewatchapp");
                getPreferenceScreen().removePreference(closeWatchApp);
            }
        }catch(Exception e){
            Log.i("error",e.toString());
        }

        try {
            // Without access the translation entry is removed; with access, clicking it opens a
            // chooser for a plain-text mail whose body names the device's display country and
            // language in upper case, for example "GERMANY" and "GERMAN" for de_DE.
            if (!AdministrationActivity.accessGranted) {

                Log.i("RemoteConfig/PREFS :", "showHelpWithTranslationButton" + AdministrationActivity.accessGranted);
                Preference helpWithTranslation = findPreference("preferences_listpref_helpwithtranslation");
                getPreferenceScreen().removePreference(helpWithTranslation);
            }else{
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferences_listpref_helpwithtranslation");

                preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        String locale = Locale.getDefault().toString();

                        Intent urlIntent = new Intent(android.content.Intent.ACTION_SEND);
                        urlIntent.setType("text/plain");
                        urlIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
                        urlIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "App Translation for Navigation Pro");
                        urlIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi Alex!\n\nI live in "+Locale.getDefault().getDisplayCountry().toUpperCase()+" and I'd love to improve the translation to "+Locale.getDefault().getDisplayLanguage().toUpperCase()+".\n\nOnce I've corrected the translation you shared with me in a Google Sheet I can get the price of this app refunded.\n\nKind Regards");
                        startActivity(Intent.createChooser(urlIntent, "Send mail..."));

                        // Returning false leaves the click unconsumed, so the preference's default
                        // click handling still runs after the chooser starts.
                        return false;
                    }
                });
            }
        }catch(Exception e){
            Log.i("error",e.toString());
        }

        // Looked up outside the try so the click listener below can capture it; it must be present
        // in the XML for the setEnabled and removePreference calls.
        PreferenceScreen dozeWhiteList = (PreferenceScreen)findPreference("preferences_checkbox_dozewhitelist");

        try {

               // Battery optimization exemption exists from Android M, so older devices lose the
               // entry entirely; on M and later an app that is already exempt gets a disabled
               // entry marked done.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String packageName = getApplicationContext().getPackageName();
                    PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);

                    if (pm.isIgnoringBatteryOptimizations(packageName)){
                        Log.i("Whitelist","isIgnoringBatteryOptimizations");
                        dozeWhiteList.setEnabled(false);
                        dozeWhiteList.setSummary(getApplicationContext().getString(R.string.pref_dozewhitelist_done));
                    }
                    else {
                        // The status is checked again on click because the user may have granted
                        // the exemption since the screen was built; only when still not exempt
                        // does it open the system request dialog for this package.
                        dozeWhiteList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                String packageName = getApplicationContext().getPackageName();
                                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);

                                if (pm.isIgnoringBatteryOptimizations(packageName)){
                                    Log.i("Whitelist","isIgnoringBatteryOptimizations");
                                    dozeWhiteList.setEnabled(false);
                                    dozeWhiteList.setSummary(getApplicationContext().getString(R.string.pref_dozewhitelist_done));
                                }
                                else {
                                    //Ask to exempt the app from battery optimizations:
                                    Log.i("Whitelist","REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    // The request intent must carry the app's own package as a
                                    // "package:" URI, otherwise the system cannot tell which app
                                    // to exempt.
                                    intent.setData(Uri.parse("package:" + getPackageName()));

                                    startActivity(intent);
                                }
                                return false;
                            }
                        });
                    }
                }else{
                    Log.i("Whitelist","Build.VERSION.SDK_INT < Build.VERSION_CODES.M");
                    getPreferenceScreen().removePreference(dozeWhiteList);
                }
            }catch(Exception e){
                Toast toast = Toast.makeText(this, "Could not open battery savings page", Toast.LENGTH_LONG);
                toast.show();
                Log.i("error",e.toString());
            }

        // A displayIsCircular value of 0 removes the rotate-by-ring option, so it is only offered
        // on watches that report a round display.
        if(WatchSettingsManager.displayIsCircular==0){
            try {
                Log.i("pref :","remove rotate option");
                Preference rotateByRingPref = findPreference("preferences_listpref_rotateByRing");
                getPreferenceScreen().removePreference(rotateByRingPref);

            }catch(Exception e){
                Toast toast = Toast.makeText(this, "Could not open battery savings page", Toast.LENGTH_LONG);
                toast.show();
                Log.i("error",e.toString());
            }
        }else{
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
            Boolean watchHasBezel=settings.getBoolean("device_watchHasBezel",true);


        }
    }

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly; an
     * anonymous listener passed inline could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {

            Log.i("Settings :","Settings key changed: "+key);

            // Keys containing "com.facebook." are ignored completely: no settings send, no
            // checkbox sync and no reset of prefUpdated.
            if(key.contains("com.facebook.")) return;

            // While prefUpdated is false every change is sent to the watch; while it is true
            // nothing is sent and the on-screen checkbox is refreshed from storage instead.
            if(!WatchSettingsManager.prefUpdated){
                //Send updated settings to the watch
                sendSettingsToService();
            }else {
                //sync the changed check box with its stored value
                Map<String, ?> keys = sharedPreferences.getAll();
                // Walks every stored key but acts only where the preference key equals the changed
                // key and is a checkbox; stored keys with no preference on this screen return null
                // and are skipped, and the stored value defaults to true when missing.
                for (String key2 : keys.keySet()) {
                    android.preference.Preference pref = findPreference(key2);
                    if (pref != null) {
                        if (pref.getKey().equals(key) && pref instanceof CheckBoxPreference) {

                            boolean currentValue = sharedPreferences.getBoolean(key, true);
                            ((CheckBoxPreference) pref).setChecked(currentValue);
                        }
                    }
                }
            }

            // Cleared after each handled change, so a set prefUpdated affects only the next change
            // that reaches this point.
            WatchSettingsManager.prefUpdated=false;

            // Street-first and background colour changes also rebuild and send the "INITIAL"
            // message after the settings send above; a failure there is only printed.
            if (key.equals("preferences_checkbox_streetfirst")) {
                try {
                    WatchMessenger.buildMessage(getApplicationContext(), null, "INITIAL", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (key.equals("colorbg")) {
                try{
                    WatchMessenger.buildMessage(getApplicationContext(), null,"INITIAL",false);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            // Only switching voice output on does anything here; switching it off starts or stops
            // nothing in this listener.
            if(key.equals("preferences_checkbox_voiceoutput"))
            {
                boolean value = sharedPreferences.getBoolean("preferences_checkbox_voiceoutput", false);

                if(value)
                {
                    // TTS is started only when the service and its voice synthesizer exist.
                    // Otherwise enabling voice output here does not start TTS.
                    if(NLService.instance!=null && NLService.voiceSynthesizer!=null) {
                        NLService.instance.voiceSynthesizer.initTts(getBaseContext());
                    }
                }
            }

            // The summary is refreshed before the permission check, so it reflects the permissions
            // held at that moment; request code 8 routes the answer to onRequestPermissionsResult.
            if(key.equals("preferences_checkbox_speed"))
            {
                ///need permission to activate this option on Android 10
                updateSpeedSummary();
                boolean checkboxVal=sharedPreferences.getBoolean("preferences_checkbox_speed", false);
                if(checkboxVal) {
                    int hasPermissionGPS = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                    int hasPermissionBackgroundAccess = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    // On Q and later the request covers fine and background location whenever
                    // background is missing, for example Android 11 with fine granted and
                    // background denied asks for both; below Q only a missing fine permission
                    // triggers a request.
                    if (hasPermissionBackgroundAccess != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                        androidx.core.app.ActivityCompat.requestPermissions(SettingsActivity.instance, new
                                String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 8);
                    }
                    else if (hasPermissionGPS != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
                        androidx.core.app.ActivityCompat.requestPermissions(SettingsActivity.instance, new
                                String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8);
                    }
                }
            }

            if(key.equals("preferences_checkbox_herewego"))
            {
                boolean value = sharedPreferences.getBoolean("preferences_checkbox_herewego", false);

                // The dialog appears only when the option is turned on; it cannot be cancelled by
                // back or outside taps, and its OK button just dismisses it.
                if(value) {
                    // custom dialog
                    try{

                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle("HERE WeGo");

                        // Get the layout inflater
                        LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);

                        // Inflate and set the layout for the dialog
                        // Pass null as the parent view because its going in the dialog layout
                        View view = inflater.inflate(R.layout.herewego, null);
                        builder.setView(view)
                                // Add action buttons
                                .setCancelable(false)

                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }


            if(key.equals("preferences_listpref_rotateByRing"))
            {
                String rotateMode=sharedPreferences.getString("preferences_listpref_rotate", "0");

                boolean value = sharedPreferences.getBoolean("preferences_listpref_rotateByRing", false);

                // The rotation explanation follows the same pattern: shown only when the option
                // becomes true, dismissed only by its OK button, with any failure printed.
                if(value) {
                    // custom dialog
                    try{

                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle(getApplicationContext().getString(R.string.pref_rotate_title));

                        // Get the layout inflater
                        LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);

                        // Inflate and set the layout for the dialog
                        // Pass null as the parent view because its going in the dialog layout
                        View view = inflater.inflate(R.layout.rotate, null);
                        builder.setView(view)
                                // Add action buttons
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                }
            }

            //check the clock box unless the eta preference is plain true/false
            if (key.equals("preferences_listpref_eta")) {
                // With the default "eta_time" or any value other than "true" or "false", the clock
                // box is forced on; setChecked stores the value and re-enters this listener under
                // the clock key.
                String etaPref = sharedPreferences.getString("preferences_listpref_eta", "eta_time");

                CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference("preferences_checkbox_clock");

                if (etaPref.equals("true") || etaPref.equals("false")) {

                } else {
                    checkBoxPref.setChecked(true);
                }
            }

            if (key.equals("preferences_checkbox_clock")) {
                Boolean clockChecked = sharedPreferences.getBoolean("preferences_checkbox_clock", true);
                String etaPref = sharedPreferences.getString("preferences_listpref_eta", "eta_time");

                // Turning the clock off while the ETA value is neither "true" nor "false" resets
                // the ETA to "true", so a time-style ETA and a disabled clock never persist
                // together; setValue stores it and re-enters the listener, where "true" changes
                // nothing further.
                if (clockChecked == false && !(etaPref.equals("true") || etaPref.equals("false"))) {
                    ListPreference dropdownPref = (ListPreference) findPreference("preferences_listpref_eta");

                    dropdownPref.setValue("true");
                }
            }

            if(key.equals("preferences_checkbox_force_foreground"))
            {
                boolean value = sharedPreferences.getBoolean("preferences_checkbox_force_foreground", false);

                // Shows the foreground explanation only when the option is switched on, in the
                // same non-cancelable dialog form as the other option dialogs.
                if(value) {
                    // custom dialog
                    try{

                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle(getBaseContext().getResources().getString(R.string.pref_force_foreground_title));

                        // Get the layout inflater
                        LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);

                        // Inflate and set the layout for the dialog
                        // Pass null as the parent view because its going in the dialog layout
                        View view = inflater.inflate(R.layout.force_foreground, null);
                        builder.setView(view)
                                // Add action buttons
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

    }
    };

    /**
     * Builds the whole settings map each time, not just the changed key, and sends it over the
     * consumer session if that flag is set, otherwise the provider session; with neither session
     * active nothing is sent.
     */
    public void sendSettingsToService(){
        HashMap settingsMessage = WatchSettingsManager.buildSettingsMessage(getBaseContext());

        if(WatchMessenger.consumerSessionActive) {
            ConsumerServiceNew consumerServiceNew = ConsumerServiceNew.getInstance();
            if(consumerServiceNew!=null) {
                consumerServiceNew.sendPayload(settingsMessage, null);
            }else Log.i("consumerService :","NULL IN MESSAGE SEND");
        }else if(WatchMessenger.providerSessionActive) {
            ProviderServiceNew providerServiceNew = ProviderServiceNew.getInstance();
            if(providerServiceNew!=null) {
                providerServiceNew.sendPayload(settingsMessage, null);
            }else Log.i("providerService :","NULL IN MESSAGE SEND");
        }

    }

    /**
     * The subtitle appears only when the box is checked, fine location is granted, background
     * location is not, and the device runs Q or later; Android 10 with fine only shows it, while
     * Android 9 or a fully granted device gets an empty summary.
     */
    protected void updateSpeedSummary()
    {
        CheckBoxPreference speedPref = (CheckBoxPreference) this.findPreference("preferences_checkbox_speed");
        int hasPermissionGPS = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasPermissionBackgroundLocation= ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        speedPref.setSummary((speedPref.isChecked() && hasPermissionGPS==PackageManager.PERMISSION_GRANTED && hasPermissionBackgroundLocation!=PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) ?
                getApplicationContext().getString(R.string.pref_speed_subtitle) : "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Never loads headers, because useSimplePreferences returns true.
        if (!useSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Set before setup so the listener and permission requests have an activity; setup and
        // registration have separate try blocks, so a setup failure still registers the listener.
        instance = this;
        try {
            setupSimplePreferencesScreen();
        }catch (Exception e){
            Log.i("error",e.toString());
        }

        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
            // Registered here and unregistered in onDestroy, so each Activity instance holds one
            // registration for its own listener field.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
        }catch (Exception e){
            Log.i("error",e.toString());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same field instance that onPostCreate registered, so the listener stops
        // reacting once this activity is gone.
        PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Only request code 8 is handled; an empty grantResults array, as after a cancelled
            // request, falls into the denied branch, and grantResults[0] is the fine location
            // entry because it is first in every request made here.
            if (requestCode == 8) {
                //GPS speed permissions
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("GpsSpeed", "permission is  granted");
                    // When maps are present and coarse location is granted on M or later, GPS
                    // updates are requested every 1000 ms or 1 m into NLService.locationTracker,
                    // creating its LocationManager first if it is still null.
                    if (WatchMessenger.mapsPresent) {

                        boolean granted = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                ContextCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            granted = true;
                        } else
                            Log.i("GpsSpeed", "permission is NOT granted1");

                        if (granted) {
                            Log.i("GpsSpeed", "permission is granted in SettingsActivity - attaching listener");
                            if (NLService.locationTracker.locationManager == null) {
                                NLService.locationTracker.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                            }
                            NLService.locationTracker.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, NLService.locationTracker);
                        }
                    }//end if maps present
                    Log.i("GpsSpeed", "permission is granted2");
                    //Modify prefs when permission granted
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preferences_checkbox_speed", true);
                    editor.apply();

                    CheckBoxPreference speedPref = (CheckBoxPreference) findPreference("preferences_checkbox_speed");

                    if (!speedPref.isChecked())
                        speedPref.setChecked(true);

                } else {
                    Log.i("GpsSpeed", "permission is NOT granted2");
                    //Modify prefs  when permission not granted
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preferences_checkbox_speed", false);
                    editor.apply();
                    CheckBoxPreference speedPref = (CheckBoxPreference) findPreference("preferences_checkbox_speed");

                    if (speedPref.isChecked()) {
                        speedPref.setChecked(false);}

                }
            }
            // Runs for every request code, so the watch receives the updated settings and the
            // summary matches the new permission state.
            sendSettingsToService();
            updateSpeedSummary();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Reassigned on every resume so permission requests always target the activity now in the
        // foreground.
        instance = this;

        //continue work after result code
        if(speedPermissionPending){
            speedPermissionPending=false;
            android.os.Handler handler = new Handler();
            // After 500 ms an unchecked speed box is checked, which goes through the listener's
            // permission path; an already checked box asks for the missing permissions here
            // directly, with the same Q split as the listener.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        CheckBoxPreference speedPref = (CheckBoxPreference) findPreference("preferences_checkbox_speed");

                        if(!speedPref.isChecked()){
                            speedPref.setChecked(true);
                        }else {
                            int hasPermissionGPS = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                            int hasPermissionBackgroundAccess = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                            if (hasPermissionBackgroundAccess != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                                androidx.core.app.ActivityCompat.requestPermissions(SettingsActivity.instance, new
                                        String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 8);
                            }
                            else if (hasPermissionGPS != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
                                androidx.core.app.ActivityCompat.requestPermissions(SettingsActivity.instance, new
                                        String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8);
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, 500);
        }

        // Runs on every resume, so the summary picks up permission changes made in system settings
        // while the screen was in the background.
        updateSpeedSummary();
    }


}
