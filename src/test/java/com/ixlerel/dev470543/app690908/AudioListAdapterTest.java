/*
 * Builds a three-track playlist with track 1 current and paused, and shows it through
 * AudioListAdapter in a RecyclerView inside a Robolectric activity. It then checks how the current
 * row and another row are drawn, and that a tap and a long press reach the two callbacks with the
 * row's position. Both callbacks log into one list, so the list's order is the order of the
 * gestures.
 */
package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void rowsShowTheCurrentTrackAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander("owner", "list").expand(
                new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
                new String[] {"first", "", "third"}, new String[] {"asset", "asset", "asset"}).build();
        // Index 1 is the second row, "B", whose description is empty; the asserts below reach it
        // as child 1.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Paused;
        List<String> calls = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The tap callback logs the adapter position. The long-press callback logs too, and adds
        // one context-menu item whose id is that position.
        list.setAdapter(new AudioListAdapter(activity, position -> calls.add("click " + position),
                (menu, position) -> {
                    calls.add("menu " + position);
                    menu.add(1, position, 0, "Ringtone");
                }, playlist,
                R.layout.audio_list_row_audioplayer_1587560182_57afb383e8));
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView measure and lay out, so all three rows
        // exist as children before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, list.getChildCount());
        View current = list.getChildAt(1);
        // The current row has a bold title, and its state line shows the paused text that matches
        // the playlist's playerState.
        assertEquals(Typeface.BOLD, ((TextView) current.findViewById(R.id.row_title)).getTypeface().getStyle());
        assertEquals(activity.getString(R.string.audio_row_paused), ((TextView) current.findViewById(R.id.row_state)).getText().toString());
        assertEquals(View.GONE, current.findViewById(R.id.row_description).getVisibility());
        View other = list.getChildAt(2);
        assertEquals("third", ((TextView) other.findViewById(R.id.row_description)).getText().toString());
        // A row that is not current hides its state line but shows its own description.
        assertEquals(View.GONE, other.findViewById(R.id.row_state).getVisibility());

        other.performClick();
        assertTrue(list.getChildAt(0).performLongClick());
        // The tap on row 2 comes first and the long press on row 0 second, so the log must hold
        // exactly these two entries; any extra callback fails the equality.
        assertEquals(List.of("click 2", "menu 0"), calls);
    }
}
