/*
 * Checks the column count ColumnGridLayoutManager settles on once its RecyclerView is laid out,
 * asked for 3 columns on an mdpi screen where 1 dp is 1 pixel. On a screen at least 600 dp wide
 * the count changes; below that it stays at 3.
 */
package com.velnovex.DiomedesDiazSongOffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView recyclerView = new RecyclerView(activity);

    @Before
    public void setUp()
    {
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
    }

    private int columnsOnceLaidOut()
    {
        // Attaching the view and idling the main looper runs the layout pass that sets the span
        // count.
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp-mdpi")
    public void wideScreenTakesTheColumnCountClosestToTheTargetWidth()
    {
        // With 3 columns meant to fill the 600-pixel target, each column is 200 pixels wide, and
        // 1000 / 200 gives 5.
        assertEquals(5, columnsOnceLaidOut());

        // Attached again, the grid starts once more from the 3 columns asked for.
        activity.setContentView(new View(activity));
        assertEquals(5, columnsOnceLaidOut());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-mdpi")
    public void narrowScreenKeepsTheRequestedCount()
    {
        // 400 dp is below the 600 dp threshold, so the requested count stays.
        assertEquals(3, columnsOnceLaidOut());
    }
}
