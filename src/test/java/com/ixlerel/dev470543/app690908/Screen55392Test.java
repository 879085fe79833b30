package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen 55392 as the app joins it: its list comes through its PlaylistManager (LOAD finds no saved
 * file, EXPAND replaces the stand-in's PLS link by what it lists), and the track info of an asset
 * goes through AssetInfoTask and the screen's $17 fragment into dialog 2.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen55392Test {

    @Test
    public void listComesThroughItsManagerAndAnAssetsTagsReachTheInfoDialog() throws Exception {
        AppHost.startStandIn();
        // a fresh launch plays the first track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioService audioService = AppHost.bindAudioService();
        Audioplayer_1587555392_6c3915036a screen = Robolectric.buildActivity(Audioplayer_1587555392_6c3915036a.class).setup().get();
        AppHost.runStartedServices(audioService);

        // the asset and the remote file, then the PLS link replaced by the stand-in's 3 files and its stream
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        assertEquals(6, adapter.getItemCount());
        assertEquals("Two Tones (download)", adapter.getItem(1).title);
        assertEquals(AudioItem.TrackType.STREAM, adapter.getItem(5).type);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Rising Sweep", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

        // the asset's tags, as the media retriever reads them from the asset's file descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Sweep Tag");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Signals");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text};
        String[] shown = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            shown[i] = ((TextView) info.findViewById(ids[i])).getText().toString();
        }
        assertEquals(Arrays.asList("Sweep Tag", "Test Signals", "Sample Tones", "2020"), Arrays.asList(shown));
        assertNull(screen.pendingTrackItem);
    }
}
