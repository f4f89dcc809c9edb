package calvovio.app.gears3navigation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.samsung.android.sdk.accessory.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The start. Android is the host and Robolectric its stand-in; this class does the host's part
 * only: it starts the launcher activity and the notification listener as the system does, attaches
 * the user's watch (stubs/), lets the watch app open its connection and send its first message,
 * posts the navigation notification given on the command line, and prints the setup screen's
 * text and what the watch received. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String productId = System.getProperty("watch.product", "SM-R760");
        String pkg = System.getProperty("nav.package", "com.google.android.apps.maps");
        String title = System.getProperty("nav.title", "200 m Turn left onto Main St");
        String subText = System.getProperty("nav.subtext", "10 min · 5.2 km · 14:35 ETA");

        Application app = RuntimeEnvironment.getApplication();
        // The user has allowed this app's notification listener.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());

        ActivityController<AdministrationActivity> admin = Robolectric.buildActivity(AdministrationActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        NLService listener = Robolectric.buildService(NLService.class,
                new Intent(NotificationListenerService.SERVICE_INTERFACE)).create().bind().get();
        shadowOf(Looper.getMainLooper()).idle();

        Watch.attach(productId);
        Watch.requestConnection(ProviderServiceNew.class);
        shadowOf(Looper.getMainLooper()).idle();
        Watch.send("{\"event\":\"INITIAL\",\"status\":\"CONSUMER\",\"screen\":\"on\","
                + "\"device_watchResoultionHeight\":360,\"device_watchResoultionWidth\":360,"
                + "\"device_watchDisplayIsCircular\":1,\"device_watchAppVersion\":410}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Notification notification = new Notification.Builder(app, "navigation")
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setLargeIcon(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
                .setContentTitle(title)
                .setSubText(subText)
                .setOngoing(true)
                .build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, notification,
                UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        TextView setup = admin.get().findViewById(R.id.textView);
        System.out.println("=== Setup screen ===\n" + setup.getText());
        System.out.println("=== The watch received ===");
        for (String message : Watch.receivedTexts()) {
            System.out.println(message);
        }
    }
}
