package com.galronor.gratatata_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts the column span count to width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * At most 9 span counts are tried, from the minimum up to minimum + 8.
     */
    protected static final int SPAN_COUNT_STEPS = 9;
    protected int spanCount;
    /**
     * The span count given at construction, the least that is ever set.
     */
    protected final int minimumSpanCount;
    /**
     * A weak reference keeps a removed RecyclerView collectable. It is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.minimumSpanCount = spanCount;
    }

    /**
     * Picks the span count whose column width is closest to the ideal one.
     *
     * @param minimumSpanCount Minimum span count.
     * @return New span count.
     */
    protected final int computeSpanCount(int minimumSpanCount) {
        // Example: reference width 1200 and minimum 3 give an ideal of 400. At width 1000, 3 spans
        // give 333 (diff 67) and 4 give 250 (diff 150), so 3 is kept.
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minimumSpanCount;
        }
        // Before the first measure, the minimum is returned and a one-shot listener sets the real
        // count after layout.
        if (recyclerView.getWidth() == 0) {
            // RecyclerView is not yet measured
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(
                    new SpanCountListener(recyclerView));
            return minimumSpanCount;
        }
        int newSpanCount = minimumSpanCount;
        final Context context = recyclerView.getContext();
        if (ScreenUtils.hasAdaptiveColumns(context)) {
            final int width = recyclerView.getWidth();
            final int idealColumnWidth = ScreenUtils.getReferenceWidth(context)
                    / minimumSpanCount;
            int minDiff = Integer.MAX_VALUE, diff;
            int previousDiff = minDiff;
            for (int i = 0; i < SPAN_COUNT_STEPS; i++) {
                final int currentSpanCount = minimumSpanCount + i;
                final int currentColumnWidth = width / currentSpanCount;
                diff = Math.abs(currentColumnWidth - idealColumnWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    newSpanCount = currentSpanCount;
                } else if (diff > previousDiff) {
                    return newSpanCount;
                }
                previousDiff = diff;
            }
        }
        return newSpanCount;
    }

    /**
     * Runs when RecyclerView added to window.
     */
    @Override
    public void onAttachedToWindow(RecyclerView parent) {
        super.onAttachedToWindow(parent);
        recyclerViewRef = new WeakReference<>(parent);
        // The span count given at construction serves as the minimum.
        final int spanCount = computeSpanCount(minimumSpanCount);
        setSpanCount(spanCount);
    }

    /**
     * Runs when RecyclerView removed from window.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Records the span count.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept in step with the superclass.
        this.spanCount = spanCount;
    }

    /**
     * OnGlobalLayoutListener used to obtain recycler view width before
     * setting span count.
     */
    protected final class SpanCountListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // remove this observer
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // Before Jelly Bean only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                vto.removeGlobalOnLayoutListener(this);
            } else {
                vto.removeOnGlobalLayoutListener(this);
            }
            // compute span count
            GridLayoutManager gridLayoutManager
                    = (GridLayoutManager)
                    recyclerView
                    .getLayoutManager();
            int newSpanCount = computeSpanCount(minimumSpanCount);
            gridLayoutManager.setSpanCount(newSpanCount);
        }
    }

}
