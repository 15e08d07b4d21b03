package com.velnovex.DiomedesDiazSongOffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An extension of GridLayoutManager that ensures that proportions of grid columns remain more or
 * less the same while taking advantage of available horizontal screen space.
 *
 * In other words, it allows you to specify the minimum desired number of items to be fit and
 * will adjust the actual number of columns to fits as much views as possible maximizing screen
 * space use without affecting the columns' proportions.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Caps the search at spanCount + 8 columns.
     */
    private static final int MAX_EXTRA_ITEMS = 9;

    /**
     * A weak reference, cleared on detach, so the manager does not keep a detached RecyclerView
     * alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Picks the column count whose width comes closest to the width getTargetWidth gives for
     * spanCount columns. With a target of 600 and spanCount 3, each column aims for 200. With a
     * view width of 1000, the widths are 3→333 (difference 133), 4→250 (50), 5→200 (0) and 6→166
     * (34). The difference rises at 6, so the loop stops and returns 5.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null)
        {
            return spanCount;
        }
        // Before the first layout the width is 0 and no real count can be worked out. The
        // requested count is kept, and the listener recomputes once the view has been measured.
        if (rv.getWidth() == 0)
        {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return spanCount;
        }
        Context c = rv.getContext();
        if (ScreenUtils.isWideLayout(c))
        {
            int width = rv.getWidth();

            int targetWidth = ScreenUtils.getTargetWidth(c);

            int columnWidth = targetWidth / spanCount;
            int columnCount = spanCount;
            int minimumWidthDifference = Integer.MAX_VALUE;
            int previousWidthDifference = Integer.MAX_VALUE;
            for (int extraItems = 0; extraItems < MAX_EXTRA_ITEMS; extraItems++)
            {
                int newColumnsCount = spanCount + extraItems;
                int hypotheticalWidth = width / newColumnsCount;

                int currentWidthDifference = Math.abs(hypotheticalWidth - columnWidth);
                if (currentWidthDifference < minimumWidthDifference)
                {
                    minimumWidthDifference = currentWidthDifference;
                    columnCount = newColumnsCount;
                }
                else if (previousWidthDifference < currentWidthDifference)
                {
                    break;
                }
                previousWidthDifference = currentWidthDifference;
            }
            spanCount = columnCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);

        // The base is the requested span count: the computed count goes to the superclass alone,
        // so a reattach does not widen an already widened count.
        int spanCount = computeSpanCount(this.spanCount);
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * A count set by a caller becomes the requested count that every recomputation starts from.
     */
    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        /**
         * The listener removes itself first, so it runs only once per registration. API levels
         * below JELLY_BEAN (16) only have the older removal method name.
         */
        public final void onGlobalLayout()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }
}
