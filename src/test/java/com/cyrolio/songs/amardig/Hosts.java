package com.cyrolio.songs.amardig;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: plays the host's part, which runs the services that the app starts and delivers
 * local broadcasts on the main looper.
 */
final class Hosts {

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs every service intent started so far, and those that they start in turn, one at a time
     * to the end of its work. An intent for the class of a running service goes to that one;
     * others get a new instance, as the host makes them.
     */
    static void runStartedServices(Service... running) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service target = null;
            for (Service service : running) {
                if (service.getClass().getName().equals(intent.getComponent().getClassName())) {
                    target = service;
                }
            }
            if (target != null) {
                // Robolectric records a bindService intent among the started ones: a bind to a
                // running service starts nothing.
                if (intent.getAction() != null) {
                    target.onStartCommand(intent, 0, 1);
                }
            } else {
                target = Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1).get();
            }
            if (target instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(target, "mServiceLooper");
                shadowOf(worker).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records the local broadcasts of the given actions, in the order they arrive. */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
