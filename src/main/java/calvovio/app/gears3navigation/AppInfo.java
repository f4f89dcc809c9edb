package calvovio.app.gears3navigation;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.d_2;
import com.licensing.checker.core.callback.LicenseListener;

public class AppInfo implements LicenseListener {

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

        this.reportLicenseResult("YES", reason, 0);

    }

    @Override
    public void onError(int errorReason) {
        Log.i("license_new", "Error: " + errorReason);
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

            if(failedstr != "null" && failedstr!=null)
                failuresInARow=Integer.parseInt(failedstr);
            else
                failuresInARow=0;


            Log.i("license_new", "checks_failed"+failuresInARow);

            // only this reason code counts as a failed check
            if (reason == 561){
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

    public void reportLicenseResult(String status, int reason, int failuresInARow) {
        try {
            final Bundle b = new Bundle();
            b.putString("isLicensed", status);
            b.putString("licensingResult", Integer.toString(reason));
            b.putString("checksFailedInARow", Integer.toString(failuresInARow));

            ProviderServiceNew.analytics.a("licenseCheck", b);

            if(NLService.tracker!=null)
            {
                d_2 builder = new d_2();
                builder.d("isLicensed");
                builder.c("checksFailedInARow:"+failuresInARow);
                NLService.tracker.I0(builder.a());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }
}
