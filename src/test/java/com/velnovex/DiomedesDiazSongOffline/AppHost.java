package com.velnovex.DiomedesDiazSongOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start of the app: Robolectric stands in for Android, and this class does Android's part for
 * the app's services. It delivers the intents of the system property "intents" (space-separated
 * intent: URIs) in order to the services they name, each service created once, and after each
 * intent runs the services that the app started, until none is left. It prints each local
 * broadcast whose action is listed in the system property "receive", and the notification that a
 * service keeps in the foreground. The tests drive the services through the same routines.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    final List<Intent> received = new ArrayList<>();

    private final boolean print;
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private int startId;

    public AppHost()
    {
        this(true);
    }

    AppHost(boolean print)
    {
        this.print = print;
        // AsyncTasks run in place; their results still reach the main thread as on Android.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void run() throws Exception
    {
        String actions = System.getProperty("receive", "").trim();
        // Splitting an empty string yields one empty action, so no receiver is registered then.
        if (!actions.isEmpty()) {
            receive(actions.split("\\s+"));
        }
        for (String uri : System.getProperty("intents", "").trim().split("\\s+")) {
            // An empty "intents" property splits into a single empty string, which is skipped
            // here.
            if (!uri.isEmpty()) {
                deliver(Intent.parseUri(uri, Intent.URI_INTENT_SCHEME));
                // Printed right after onStartCommand and before the work runs, so a service that
                // enters the foreground for its work is shown.
                printForeground();
                runStartedServices();
            }
        }
    }

    /**
     * Records, and prints, each local broadcast with one of these actions.
     */
    void receive(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
                log("broadcast " + intent.getAction() + " " + describe(intent.getExtras()));
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
    }

    /**
     * Destroys the services and stops receiving, as when the app's process ends. The local
     * broadcast manager outlives a test, so the next one starts without them.
     */
    void destroyServices()
    {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Cleared so the next intent for a service creates a new instance.
        services.clear();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        }
    }

    /**
     * Starts the service that the intent names with it, as Android does: created on its first
     * intent, then onStartCommand on the main thread.
     */
    void deliver(Intent intent)
    {
        // Start ids begin at 1 and grow with every delivery, across all services, so each intent
        // gets its own id.
        service(intent).onStartCommand(intent, 0, ++startId);
        log("started " + intent.getComponent().getShortClassName()
                + (intent.getAction() != null ? " with " + intent.getAction() : ""));
    }

    /**
     * Binds to the service that the intent names, as Android does.
     */
    IBinder bind(Intent intent)
    {
        return service(intent).onBind(intent);
    }

    /**
     * Runs the work the services have in hand, then each service that the app started, in turn,
     * until none is left.
     */
    void runStartedServices()
    {
        settle();
        Intent next;
        // Each call takes the intent off the queue, so the loop ends once the services stop
        // starting others.
        while ((next = shadowOf(application).getNextStartedService()) != null) {
            deliver(next);
            settle();
        }
    }

    private Service service(Intent intent)
    {
        try {
            // The component must name a Service subclass; otherwise asSubclass throws
            // ClassCastException.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null) {
                // Built with the first intent only; later intents reach the same instance, so its
                // state carries over between them.
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No such service: " + intent.getComponent(), e);
        }
    }

    /**
     * Waits for the services' own threads, then runs what they posted to the main thread.
     */
    private void settle()
    {
        Looper main = Looper.getMainLooper();
        // Work run on the main thread can hand new work to other loopers, so repeat until the main
        // looper stays idle.
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(main).idle();
        } while (!shadowOf(main).isIdle());
    }

    /**
     * Prints the notification of each service in the foreground. An IntentService is in the
     * foreground only while it works, so only the other services are shown.
     */
    private void printForeground()
    {
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        for (Service service : services.values()) {
            ShadowService shadow = shadowOf(service);
            // The last foreground notification stays recorded after stopForeground, so the stopped
            // flag is checked as well.
            if (!(service instanceof IntentService) && shadow.getLastForegroundNotification() != null
                    && !shadow.isForegroundStopped()) {
                Notification shown = shadowOf(notifications)
                        .getNotification(shadow.getLastForegroundNotificationId());
                // The manager's copy under that id is preferred, since the service may replace it
                // with notify; the one given to startForeground is the fallback.
                Bundle extras = (shown != null ? shown : shadow.getLastForegroundNotification()).extras;
                // The empty default keeps the length test below from meeting null.
                CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT, "");
                log("foreground " + service.getClass().getSimpleName() + ": "
                        + extras.getCharSequence(Notification.EXTRA_TITLE)
                        + (text.length() > 0 ? " " + text : ""));
            }
        }
    }

    private static String describe(Bundle extras)
    {
        StringBuilder text = new StringBuilder("{");
        if (extras != null) {
            // Sorting the keys keeps the printed order independent of the bundle's hash order.
            for (String key : new TreeSet<>(extras.keySet())) {
                // The separator goes before every entry but the first; the length is 1 while only
                // "{" is written.
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
            }
        }
        return text.append('}').toString();
    }

    private void log(String line)
    {
        if (print) {
            System.out.println(line);
        }
    }
}
