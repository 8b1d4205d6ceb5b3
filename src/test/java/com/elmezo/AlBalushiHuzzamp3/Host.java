package com.elmezo.AlBalushiHuzzamp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: plays the system's part for the app's services under Robolectric, which only records
 * startService and bindService. One running instance per service class, as on a device.
 */
final class Host {
    private static Application application;
    /**
     * At most one instance per service class.
     */
    private static final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Grows with every delivered start; cleared with the services.
     */
    private static int startId;

    private Host() {
    }

    /**
     * Starts a test afresh: forgets the services of earlier tests and the support library's
     * LocalBroadcastManager singleton, which would still hold their receivers. Call it first.
     */
    static void reset() {
        forgetEarlierServices();
        try {
            // Private static field of the support LocalBroadcastManager; if it is renamed, reset
            // fails at once instead of leaking receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forgetEarlierServices() {
        application = RuntimeEnvironment.getApplication();
        running.clear();
        startId = 0;
    }

    /** The running instance of a service class, created on first use. */
    static <T extends Service> T service(Class<T> serviceClass) {
        // Each test gets a new Application; when it has changed, the map holds services of an
        // earlier test, even if reset was not called.
        if (RuntimeEnvironment.getApplication() != application) {
            forgetEarlierServices();
        }
        Service service = running.get(serviceClass);
        if (service == null) {
            // create() runs the service's onCreate.
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * The running instance, with its binder registered for the bind intents of these actions (each
     * screen's bind intent is matched by action and component); with no action, for any bind.
     */
    static <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
        T service = service(serviceClass);
        ComponentName name = new ComponentName(application, serviceClass);
        // onBind runs again on every call, and that binder is what the binds get.
        IBinder binder = service.onBind(new Intent(application, serviceClass));
        if (actions.length == 0) {
            // With no actions, any bind to the component gets this binder.
            shadowOf(application).setComponentNameAndServiceForBindService(name, binder);
        }
        for (String action : actions) {
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, application, serviceClass), name, binder);
        }
        return service;
    }

    /** Delivers each recorded service start (and those they start) to its service; returns the count. */
    static int runStartedServices() {
        int count = 0;
        // Idle first, so starts posted to the main looper are recorded before the first poll.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The loop also picks up starts made by onStartCommand itself.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = service(serviceClass(intent));
            service.onStartCommand(intent, 0, ++startId);
            count++;
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count;
    }

    /** Idles the main looper and runs started services until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // Wall-clock time, because the HTTP server and the downloads run on real threads.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is checked after every round of delivery, so it gets one last check
            // past the deadline.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Gives background threads time to make progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and gives the condition one last
                // check.
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Started intents must name their component; the service class comes from its class
            // name.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
