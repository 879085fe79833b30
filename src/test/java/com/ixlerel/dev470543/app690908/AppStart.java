package com.ixlerel.dev470543.app690908;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric (not a test; run it with the README's start command): every
 * launcher activity of the manifest is started through its real lifecycle, with the services it
 * starts run and the stand-in server up, and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AppHost.startStandIn();
        // The package restriction keeps the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            // Each activity gets its own AudioService instance and binding, so state from one
            // screen does not carry into the next.
            AudioService audioService = AppHost.bindAudioService();
            // setup() runs create, start, postCreate, resume and makes the activity visible, the
            // same lifecycle a launch goes through.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            // The activity's started services run before the list is read, so content they load or
            // broadcast can be shown.
            AppHost.runStartedServices(audioService);
            Activity activity = controller.get();
            System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
            RecyclerView list = activity.findViewById(R.id.recycler);
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            // The adapter check lets a screen without an adapter print only its title and
            // controls.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                AudioItem item = adapter.getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.title + "  [" + item.type + "] " + item.uri);
            }
            // The shuffle and repeat parts print only whether each indicator view exists in the
            // layout, not its state.
            System.out.println("  controls: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                    + ", shuffle " + (activity.findViewById(R.id.indicator_shuffle) != null)
                    + ", repeat " + (activity.findViewById(R.id.indicator_repeat) != null));
            controller.pause().stop().destroy();
            // A second run handles services started during pause, stop or destroy.
            AppHost.runStartedServices(audioService);
        }
    }
}
