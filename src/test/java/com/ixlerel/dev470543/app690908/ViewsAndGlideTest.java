/*
 * Checks that ColumnGridLayoutManager derives its span count from the attached view's width in
 * landscape and keeps its given count in portrait. It also checks that DetachingRecyclerView lets
 * go of its adapter once removed from its parent, and that Glide finds its configuration through
 * the manifest. attach puts a view into a fresh activity's content at the given width and 400 px
 * high and lays it out, so the view has a window and a size before the manager is set.
 */
package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    private static RecyclerView attach(RecyclerView view, int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Under the mdpi qualifiers one dp is one px, so a width of 640 fills the w640dp screen.
        root.addView(view, new FrameLayout.LayoutParams(width, 400));
        view.layout(0, 0, width, 400);
        return view;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void columnCountFitsTheWidthInLandscape() {
        RecyclerView view = attach(new RecyclerView(RuntimeEnvironment.getApplication()), 640);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        // reference column 360 / 2 = 180 px: 640 / 4 = 160 is the closest column width
        assertEquals(4, manager.getSpanCount());
        // attached again, it fits the same count
        ViewGroup root = (ViewGroup) view.getParent();
        root.removeView(view);
        root.addView(view, new FrameLayout.LayoutParams(640, 400));
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void columnCountStaysInPortrait() {
        RecyclerView view = attach(new RecyclerView(RuntimeEnvironment.getApplication()), 360);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView view = new DetachingRecyclerView(RuntimeEnvironment.getApplication());
        attach(view, 300);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        assertNotNull(view.getAdapter());
        ((ViewGroup) view.getParent()).removeView(view);
        // Removing the view from its parent detaches it from the window, after which the adapter
        // is null.
        assertNull(view.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // callInstanceMethod reaches getDecodeFormat by reflection, whatever its access.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
