package com.ixlerel.dev470543.app690908;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.net.BindException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import stubs.StandInServer;

/**
 * What the Android system does for the app under Robolectric: brings up the stand-in server that the
 * track data points at, binds AudioService for the screens, and runs the services the app starts.
 */
final class AppHost {
    static final int STANDIN_PORT = 8765;
    /**
     * Shared across runStartedServices calls so every onStartCommand gets a new id.
     */
    private static int startId;

    private AppHost() {
    }

    /**
     * Starts the stand-in on the port the track data names, once a JVM: the server of an earlier
     * sandbox keeps serving. While another process holds the port, it waits for it.
     */
    static void startStandIn() throws IOException, InterruptedException {
        // The running flag is a System property rather than a static field, which would not carry
        // over from one sandbox to the next. It is set only after start succeeds.
        for (int tries = 0; System.getProperty("standin.running") == null; tries++) {
            try {
                StandInServer.start(STANDIN_PORT);
                System.setProperty("standin.running", "true");
            } catch (BindException busy) {
                // With a 200 ms pause per failed bind, giving up on attempt 601 means waiting
                // about 120 s for the port before the BindException is rethrown.
                if (tries == 600)
                    throw busy;
                Thread.sleep(200);
            }
        }
    }

    /**
     * Creates AudioService and lets the screens' bindService connect to it. The host's media player
     * takes any source as a 3 s track.
     */
    static AudioService bindAudioService() {
        // MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation delay, so
        // playback can be prepared without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The binder is the one onBind returns, so a screen binding AudioService reaches this same
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * Runs every service the app has started, as the system would, until none is left; a started
     * AudioService is the bound instance, if one is given.
     */
    static void runStartedServices(AudioService audioService) {
        Application app = RuntimeEnvironment.getApplication();
        // The 50-round limit ends the loop even if services keep starting each other.
        for (int round = 0; round < 50; round++) {
            // The main looper is idled first so posted work that starts services has run before
            // the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            String name = intent.getComponent().getClassName();
            // Routing AudioService starts to the bound instance keeps all state in the object the
            // screens are bound to, instead of a second service.
            if (audioService != null && name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, ++startId);
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
                // An IntentService hands its intent to a worker looper, and the work runs only
                // when the private mServiceLooper field, read by reflection, is idled.
                if (controller.get() instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
