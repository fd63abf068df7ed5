package com.dorveto.lagudjviraloffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the services that the app started, as Android would: an IntentService's intents in turn, as
 * its worker thread does, other services through onStartCommand; and delivers what they broadcast.
 */
final class AppServices {
    final Map<Class<?>, Service> running = new HashMap<>();

    /** LocalBroadcastManager is one per process; Robolectric makes a new application for each test. */
    AppServices() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    void run() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = running.get(type);
            if (service != null && shadowOf(service).isStoppedBySelf()) { // Android destroys a started service that stopped itself
                service.onDestroy();
                service = null;
            }
            if (service == null) running.put(type, service = Robolectric.buildService(type).create().get());
            if (service instanceof IntentService) {
                handle((IntentService) service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    /** Hands an intent to an IntentService as its worker thread does. */
    static void handle(IntentService service, Intent intent) throws Exception {
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Creates a service that the app binds, once, so that binding hands over its binder as Android does. */
    Service bindable(Class<? extends Service> type) {
        if (!running.containsKey(type)) {
            Service service = Robolectric.buildService(type).create().get();
            running.put(type, service);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(null));
        }
        return running.get(type);
    }

    /** Lets the main thread run until the condition holds, for what the app does off it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
