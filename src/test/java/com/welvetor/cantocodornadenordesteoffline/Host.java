/*
 * Stands in for the Android host in Robolectric tests so that screens and services meet as they
 * would on a device. The constructor gives every media source a 2000 ms duration with no
 * preparation delay. It also registers the real binders of AudioService and AudioCacheService,
 * calling onBind once on each. service() keeps one instance per class, so a bound screen and every
 * later start reach the same object. settle() alternates between delivering started intents and
 * idling every looper, and returns only after five rounds in a row find nothing to do.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, done as Android does it: bound services get their real binder,
 * started services get their intents, and the loopers run until the app has nothing left to do.
 */
final class Host {

    /**
     * Because isBind compares with filterEquals, a start of AudioService that carries this action
     * and no data is taken for the bind and skipped by settle().
     */
    static final String ACTION_START = "com.welvetor.cantocodornadenordesteoffline.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bindable(AudioService.class, new Intent(ACTION_START, null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once; the cached instance then serves both its binder and
            // onStartCommand.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    private void bindable(Class<? extends Service> type, Intent intent) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers the started services' intents and runs every looper until all is quiet. */
    void settle() {
        int quiet = 0;
        while (quiet < 5) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (isBind(intent)) {
                    // Robolectric lists a bind among the starts; Android doesn't start the service.
                    continue;
                }
                try {
                    // Started intents must name their component explicitly; the service class is
                    // loaded from it.
                    Class<? extends Service> type =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Start ids count up from 1 across all services, not per service.
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (busy) {
                quiet = 0;
            } else {
                // Five quiet rounds, each followed by a 20 ms sleep, give work on other threads
                // about 100 ms to post something before settle() returns.
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
