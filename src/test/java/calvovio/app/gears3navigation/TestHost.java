package calvovio.app.gears3navigation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.samsung.android.sdk.accessory.Watch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What the tests do in the host's place: the system's and the user's part, as StartApp does. */
final class TestHost {

    static final String MAPS = "com.google.android.apps.maps";
    /** The watch app's first message when it opens. */
    static final String WATCH_HELLO = "{\"event\":\"INITIAL\",\"status\":\"CONSUMER\",\"screen\":\"on\","
            + "\"device_watchResoultionHeight\":360,\"device_watchResoultionWidth\":360,"
            + "\"device_watchDisplayIsCircular\":1,\"device_watchAppVersion\":410}";

    private TestHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The watch link's shared state as the app starts with it. */
    static void resetLinkState() {
        WatchMessenger.consumerSessionActive = false;
        WatchMessenger.providerSessionActive = false;
        WatchMessenger.mapsPresent = false;
        WatchMessenger.isFirstRun = true;
        WatchMessenger.isTerminating = false;
        WatchMessenger.lastSentTime = 0;
        WatchMessenger.lastReceiveTime = 0;
        WatchMessenger.lastStatusBarNotification = null;
        WatchMessenger.lastSentValues = null;
    }

    /** The user takes the watch away; what it answers is delivered. */
    static void detachWatch() {
        Watch.detach();
        idle();
    }

    /** The user allows (or not) this app's notification listener. */
    static void setNotificationAccess(boolean granted) {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                granted ? new ComponentName(app(), NLService.class).flattenToString() : "");
    }

    /** The system creates and binds the listener. */
    static NLService startListener() {
        NLService service = Robolectric.buildService(NLService.class,
                new Intent(NotificationListenerService.SERVICE_INTERFACE)).create().bind().get();
        idle();
        return service;
    }

    /** The user's watch is attached and its app opens a connection to the phone's provider agent. */
    static void connectWatchToProvider(String productId) {
        Watch.attach(productId);
        Watch.requestConnection(ProviderServiceNew.class);
        idle();
    }

    static StatusBarNotification navigationNotification(String pkg, String title, String text, String subText,
                                                       Bitmap largeIcon) {
        Notification.Builder builder = new Notification.Builder(app(), "navigation")
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setOngoing(true);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        Notification notification = builder.build();
        Bundle extras = notification.extras;
        extras.putCharSequence(Notification.EXTRA_TITLE, title);
        extras.putCharSequence(Notification.EXTRA_TEXT, text);
        extras.putCharSequence(Notification.EXTRA_SUB_TEXT, subText);
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, notification,
                UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
    }

    /** The system posts the notification to the listener. */
    static StatusBarNotification post(NLService listener, StatusBarNotification sbn) {
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        idle();
        return sbn;
    }
}
