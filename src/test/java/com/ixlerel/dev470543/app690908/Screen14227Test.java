package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.net.BindException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/**
 * Screen 14227 as the app joins it: its track list holds an M3U link, so the list comes from its
 * PlaylistManager (LOAD finds no saved file, the screen asks for EXPAND), and a tapped row is
 * played by AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen14227Test {

    private static final String PM_ACTION = "com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.action.";

    private StandInServer standIn;

    /** The playlist link of the screen's tracks points at the stand-in's address (CONTRACTS.md). */
    @Before
    public void startStandIn() throws Exception {
        try {
            standIn = StandInServer.start(8765);
        } catch (BindException alreadyUp) {
            // the stand-in is already serving there (started from a shell)
        }
    }

    @After
    public void stopStandIn() {
        if (standIn != null) standIn.stop();
    }

    /** Runs the started PlaylistManager intent on its own worker, then delivers its broadcasts. */
    private static void runPlaylistManager(Intent intent) {
        ServiceController<Audioplayer_1587514227_1d06f7f851_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1587514227_1d06f7f851_PlaylistManager.class, intent).create().startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted(ShadowApplication app, String action) {
        Intent intent;
        do {
            intent = app.getNextStartedService();
        } while (intent != null && !action.equals(intent.getAction()));
        assertNotNull("no " + action + " started", intent);
        return intent;
    }

    @Test
    public void startsWithItsTracksAndPlaysATappedRow() {
        Application context = RuntimeEnvironment.getApplication();
        ShadowApplication app = shadowOf(context);
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        app.setComponentNameAndServiceForBindService(new ComponentName(context, AudioService.class), audioService.onBind(new Intent()));

        Audioplayer_1587514227_1d06f7f851 screen = Robolectric.buildActivity(Audioplayer_1587514227_1d06f7f851.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        runPlaylistManager(nextStarted(app, PM_ACTION + "LOAD"));
        runPlaylistManager(nextStarted(app, PM_ACTION + "EXPAND"));

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // the two assets, then what the M3U link lists in its place
        assertTrue(list.getAdapter().getItemCount() > 2);
        assertTrue(((AudioListAdapter) list.getAdapter()).getItem(2).uri.startsWith("http://localhost:8765/"));
        assertTrue(((AudioListAdapter) list.getAdapter()).getItem(2).type != AudioItem.TrackType.PLAYLIST);
        assertEquals("Low Tone", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Two Tones", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // a fresh launch plays the first track once the list and the service are there
        Intent play = nextStarted(app, "com.ixlerel.dev470543.app690908.audio.action.PLAY");
        assertEquals(0, play.getIntExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", -1));

        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        play = nextStarted(app, "com.ixlerel.dev470543.app690908.audio.action.PLAY");
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", -1));
        assertEquals("Two Tones", audioService.getPlaylist().getItem(1).title);
    }
}
