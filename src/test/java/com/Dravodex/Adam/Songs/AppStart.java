/*
 * Helpers that stand in for Android around the app's classes under Robolectric: reset clears
 * static state left by an earlier test, bindCacheService registers AudioCacheService's binder, and
 * launch builds the activity and then drains the services it started. Callers reset first, then
 * bind, then launch, since the activity's bind must find a registered binder.
 */
package com.Dravodex.Adam.Songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app's start: Robolectric hosts the launcher activity as Android would, and the titles it
 * lists are printed. The README's start command runs it; the tests use its host methods.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Clears what a JVM keeps from one Robolectric test to the next: the broadcast manager's
     * instance, with the receivers of earlier tests, the registered cache maps and the playlist.
     */
    static void reset() throws Exception {
        // Reflection reaches the private static singleton, so the next getInstance makes a fresh
        // manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        Audio514814_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Creates AudioCacheService and gives Robolectric its binder, as Android binds it */
    static AudioCacheService bindCacheService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Without this, Robolectric has no binder to hand to a bindService for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Runs a started service with its intent, as Android would, then the main looper */
    @SuppressWarnings("unchecked")
    static Service run(Intent intent) throws Exception {
        // The intent must name its component, since the service class is taken from it.
        Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<Service> controller = Robolectric.buildService(type, intent).create();
        if (controller.get() instanceof IntentService) {
            // onHandleIntent is protected and would otherwise run on a worker thread; calling it
            // directly runs the work here, before the looper idles.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
        } else {
            // Flags 0 and start id 1, as for a service's first start.
            controller.startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Runs the main looper and each service started, until none is left; a bind is not a start */
    static void runStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Each intent is removed as it is read, so services started by the ones run here are also
        // found by later turns of the loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // The bound AudioCacheService already exists; running its start intent would build a
            // separate instance.
            if (!intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                run(intent);
            }
        }
    }

    static Audio514814 launch() throws Exception {
        Audio514814 activity = Robolectric.buildActivity(Audio514814.class).setup().get();
        runStartedServices();
        return activity;
    }

    @Test
    public void start() throws Exception {
        bindCacheService();
        ListAdapter list = launch().getListAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItem(i));
        }
    }
}
