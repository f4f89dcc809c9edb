// Stand-in for the RateThisApp library (com.kobakei.ratethisapp), not served: a small working rating
// prompt. onCreate counts the app's launches (and keeps the first launch date); showRateDialog shows
// an AlertDialog with three buttons: rate now (opens the store page, or the configured URL, and stops
// future prompts), later (starts the count again) and no (stops future prompts); each tells the
// callback. The texts come from the Config, set before or after init (read when the dialog shows);
// its launch and day criteria are kept for the library's shouldShowRateDialog, which the app does
// not use (it decides itself when to show the dialog).
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

public final class RateThisApp {
    private static final String PREFS = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    private static Config config = new Config(7, 10);
    private static Callback callback;

    private RateThisApp() {
    }

    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }

    public static class Config {
        private final int criteriaInstallDays;
        private final int criteriaLaunchTimes;
        private int titleId;
        private int messageId;
        private int yesButtonId;
        private String url;

        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
            this.criteriaInstallDays = criteriaInstallDays;
            this.criteriaLaunchTimes = criteriaLaunchTimes;
        }

        public void setTitle(int stringId) {
            titleId = stringId;
        }

        public void setMessage(int stringId) {
            messageId = stringId;
        }

        public void setYesButtonText(int stringId) {
            yesButtonId = stringId;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static void init(Config c) {
        config = c;
    }

    public static void setCallback(Callback c) {
        callback = c;
    }

    /** Call from the launcher's onCreate: records the first launch and counts this one. */
    public static void onCreate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The library stores the package's first install time here; this stub stores the time of
        // the first counted launch.
        if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, new Date().getTime());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public static void showRateDialog(final Context context) {
        final Config c = config;
        final Callback cb = callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (c.titleId != 0) {
            builder.setTitle(c.titleId);
        } else {
            // The library takes its default texts from its own string resources, so they follow
            // the device language; these are fixed English.
            builder.setTitle("Rate this app");
        }
        if (c.messageId != 0) {
            builder.setMessage(c.messageId);
        } else {
            builder.setMessage("If you enjoy using this app, would you mind taking a moment to rate it?");
        }
        DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = c.url != null ? c.url : "market://details?id=" + context.getPackageName();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (!(context instanceof android.app.Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // no store or browser on this device
                }
                setOptOut(context, true);
                if (cb != null) {
                    cb.onYesClicked();
                }
            }
        };
        if (c.yesButtonId != 0) {
            builder.setPositiveButton(c.yesButtonId, yes);
        } else {
            builder.setPositiveButton("Rate now", yes);
        }
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearCounts(context);
                if (cb != null) {
                    cb.onCancelClicked();
                }
            }
        });
        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setOptOut(context, true);
                if (cb != null) {
                    cb.onNoClicked();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearCounts(context);
                if (cb != null) {
                    cb.onCancelClicked();
                }
            }
        });
        builder.create().show();
    }

    private static void setOptOut(Context context, boolean optOut) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPT_OUT, optOut).apply();
    }

    private static void clearCounts(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_INSTALL_DATE, new Date().getTime())
                .putInt(KEY_LAUNCH_TIMES, 0)
                .apply();
    }
}
