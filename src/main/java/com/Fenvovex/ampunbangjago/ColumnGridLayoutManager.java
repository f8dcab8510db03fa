/*
 * A GridLayoutManager that, on tablets, replaces the requested span count with the count whose
 * column width in the attached RecyclerView comes closest to the column width the requested count
 * would give across the full screen. On other devices the requested count is used unchanged. The
 * count is recomputed whenever the view is attached to a window. If the view has no width yet, a
 * one-shot global-layout listener reruns the computation after layout. The view is held through a
 * weak reference that is cleared on detach.
 */
package com.Fenvovex.ampunbangjago;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    /**
     * Removes itself before recomputing, so it fires only once. Below API 16 it uses the older
     * removal method, because the newer name is not available there.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Goes through super.setSpanCount so the requested count in spanCount is kept.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(spanCount));
        }
    }

    /**
     * Tries counts from spanCount up to spanCount + 8 and stops once the difference grows.
     * Example: screen 1200 and spanCount 3 give a target of 400. In a 2000-wide view, 3 gives 666
     * (off by 266), 4 gives 500 (100), 5 gives 400 (0), and 6 gives 333 (67), which is worse than
     * before, so the loop stops and the result is 5. On tablets spanCount must be positive, since
     * it divides the screen width.
     */
    protected final int computeSpanCount(int spanCount) {
        int result = spanCount;
        int maxSpanCount = spanCount + 8;
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return result;
        }
        // A width of 0 means the view has not been laid out. The requested count is kept until the
        // listener recomputes it.
        if (rv.getWidth() == 0) {
            ViewTreeObserver vto = rv.getViewTreeObserver();
            SpanUpdateListener spanUpdateListener = new SpanUpdateListener(rv);
            vto.addOnGlobalLayoutListener(spanUpdateListener);
            return result;
        }
        Context context = rv.getContext();
        if (ScreenUtils.isTablet(context)) {
            int rvWidth = rv.getWidth();
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;

            // Pick the span count whose column width comes closest to the target width
            int bestSpanCount = spanCount;
            int bestColumnWidthDifferenceFromTarget = Integer.MAX_VALUE;
            int previousColumnWidthDifferenceFromTarget = Integer.MAX_VALUE;
            for (int candidateSpanCount = spanCount; candidateSpanCount <= maxSpanCount;
                 candidateSpanCount++) {
                int candidateColumnWidth = rvWidth / candidateSpanCount;
                int candidateColumnWidthDifferenceFromTarget = Math.abs(candidateColumnWidth -
                        targetColumnWidth);
                // The strict comparison keeps the smaller count when two counts tie.
                if (candidateColumnWidthDifferenceFromTarget < bestColumnWidthDifferenceFromTarget) {
                    bestColumnWidthDifferenceFromTarget = candidateColumnWidthDifferenceFromTarget;
                    bestSpanCount = candidateSpanCount;
                } else if (candidateColumnWidthDifferenceFromTarget >
                        previousColumnWidthDifferenceFromTarget) {
                    break;
                }
                previousColumnWidthDifferenceFromTarget = candidateColumnWidthDifferenceFromTarget;
            }
            result = bestSpanCount;
        } else {
            result = spanCount;
        }
        return result;
    }

    /**
     * Weak, so the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The requested count, which every recomputation starts from. The computed counts are
        // applied through super.setSpanCount, so they never replace it.
        this.spanCount = spanCount;
    }

}
