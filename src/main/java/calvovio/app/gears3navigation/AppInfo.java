/*
 * Handles the outcome of a license check and keeps a persisted count of consecutive counted
 * denials. An accepted check resets the count to zero, a denial increments it only for one reason
 * code, and an error leaves it alone. The count is kept twice: as a string under
 * "license_checks_failed_in_a_row" in ProviderServiceNew.adminPreferences, and in the static
 * consecutiveFailures. Each callback ends by passing a status, the reason code and a count to
 * reportLicenseResult, which logs an analytics event and, when a tracker exists, sends a second
 * hit.
 */
package calvovio.app.gears3navigation;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public class AppInfo implements LicenseCheckerCallback {

    /**
     * Mirrors the stored counter, but it is set only after the preference write succeeds, so if
     * that write throws it keeps its old value.
     */
    public static int consecutiveFailures;



    @Override
    public void onAccepted(int reason) {

        try
        {
            Log.i("license_new", "Accepted!");
            try
            {
                ProviderServiceNew.adminPreferences.putString2("license_checks_failed_in_a_row","0");
                consecutiveFailures=0;
            }
            catch (Exception ex1)
            {
                ex1.printStackTrace();
            }

            Log.i("license_new", "license checks failed in a row" + "0");

        }
        catch (Exception ex)
        {
            Log.i("license_new", "Exception!");
            ex.printStackTrace();
        }

        // Sent even if resetting the stored counter failed, always with a count of 0.
        this.reportLicenseResult("YES", reason, 0);

    }

    @Override
    public void onError(int errorReason) {
        Log.i("license_new", "Error: " + errorReason);
        // A count of -1 marks an error report; the stored counter is neither read nor changed
        // here.
        this.reportLicenseResult("ERROR", errorReason, -1);

    }

    @Override
    public void onDenied(int reason) {
        try
        {
            Log.i("license_new", "Denied!");
            Log.i("license_new", "Reason for denial: " + reason);

            Integer failuresInARow = 0;
            String failedstr="0";

            try
            {
                failedstr = ProviderServiceNew.adminPreferences.getString("license_checks_failed_in_a_row");
            }
            catch (Exception ex1)
            {
                ex1.printStackTrace();
            }

            // If the stored value is not a number, parseInt throws and the outer catch logs it, so
            // nothing is stored or reported.
            if(failedstr != "null" && failedstr!=null)
                failuresInARow=Integer.parseInt(failedstr);
            else
                failuresInARow=0;


            Log.i("license_new", "checks_failed"+failuresInARow);

            // only this reason code counts as a failed check
            if (reason == 561){
                // Example: a stored "2" with reason 561 becomes 3, which is written back as "3"
                // and reported with an empty status.
                ++failuresInARow;
                Log.i("license_new", "INCREASED license_checks_failed_in_a_row" + Integer.toString(failuresInARow));
            }
            else {
                Log.i("license_new", "NOT INCREASED license_checks_failed_in_a_row" + Integer.toString(failuresInARow));
            }

            try
            {
                ProviderServiceNew.adminPreferences.putString2("license_checks_failed_in_a_row",Integer.toString(failuresInARow));
                consecutiveFailures=failuresInARow;
            }
            catch (Exception ex1)
            {
                ex1.printStackTrace();
            }
            this.reportLicenseResult("", reason, failuresInARow);

        }
        catch (Exception ex)
        {
            Log.i("license_new", "Exception!");
            ex.printStackTrace();
        }

    }

    public static final byte[] emptyBytes = {};

    /**
     * Build text of the support mail: the phone's software build.
     */
    public static final String buildInfo = android.os.Build.DISPLAY;

    /**
     * Exceptions from either analytics call are caught and printed here, so a reporting failure
     * never reaches the license callbacks.
     */
    public void reportLicenseResult(String status, int reason, int failuresInARow) {
        try {
            final Bundle b = new Bundle();
            b.putString("isLicensed", status);
            b.putString("licensingResult", Integer.toString(reason));
            b.putString("checksFailedInARow", Integer.toString(failuresInARow));

            ProviderServiceNew.analytics.logEvent("licenseCheck", b);

            if(NLService.tracker!=null)
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory("isLicensed");
                builder.setAction("checksFailedInARow:"+failuresInARow);
                NLService.tracker.send(builder.build());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }
}
