/*
 * A GridLayoutManager that picks its column count when attached to a RecyclerView, so each column
 * comes close to a reference column width set by DisplayUtils and the constructor's span count. If
 * the view has no width yet, it waits for one global layout pass and then sets the count again.
 */
package com.ixlerel.dev470543.app690908;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Copy of the count last set through setSpanCount, used as the starting count when the count
     * is worked out again.
     */
    protected int spanCount;
    /** The count given to the constructor, laid out for the reference width. */
    protected final int defaultSpanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; it holds null while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Runs once: it removes itself first, then works out the count again now that the view has a
     * width.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(final RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            // The width is no longer zero at this point, so this call takes the measuring branch
            // instead of adding another listener.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Returns defaultCount unchanged when detached or when DisplayUtils says not to adjust; with
     * zero width it also returns the default for now and schedules a recount.
     */
    protected final int computeSpanCount(int defaultCount) {
        int rslt = defaultCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return rslt;
        if (recyclerView.getWidth() == 0) {
            // 1) Wait until layout completed.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.shouldAdjustColumns(context))
            {
                // 2) Try up to 9 column counts starting at the default and keep the one whose
                //    column width is closest to the reference column width (the reference width
                //    over the constructor's count); stop once the difference starts growing again.
                int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;
                int smallestDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;
                int newSpanCount = defaultCount;
                // Example: reference width 1080 with a constructor count of 3 gives a 360 target;
                // a 1600 view width gives diffs of 173 for 3, 40 for 4, 40 for 5 (a tie keeps 4)
                // and 94 for 6, which is more than 40, so the loop stops and 4 is chosen.
                for (int spanCnt = defaultCount, loopCnt = 0; loopCnt < 9; loopCnt++, spanCnt++) {
                    int newWidth = recyclerView.getWidth() / spanCnt;
                    int diff = Math.abs(newWidth - targetColumnWidth);
                    if (diff < smallestDiff) {
                        newSpanCount = spanCnt;
                        smallestDiff = diff;
                    }
                    else if (diff > previousDiff) {
                        break;
                    }
                    previousDiff = diff;
                }
                rslt = newSpanCount;
            }
        }
        return rslt;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from the current count, so a count set earlier is the first one tried.
        this.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
