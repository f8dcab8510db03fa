/*
 * Checks two widgets in a bare Activity: ColumnGridLayoutManager's span count after a RecyclerView
 * is laid out, detached and attached again, under the default and a tablet configuration, and
 * CustomCheckboxPreference lifting the title's one-line limit when bound. spanCount idles the main
 * looper after each change so layout passes run before the count is read.
 */
package com.Fenvovex.ampunbangjago;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    // A RecyclerView 2000 pixels wide in a screen, laid out by ColumnGridLayoutManager with 3 spans,
    // then detached and attached again
    private static int spanCount(boolean laidOutFirst) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(2000, 100));
        // Decides whether the view gets a layout pass before its layout manager is set; the tablet
        // test runs both orders and expects the same count.
        if (laidOutFirst)
            shadowOf(Looper.getMainLooper()).idle();
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        shadowOf(Looper.getMainLooper()).idle();
        // The container the view was added to, reused below so the view returns with the same 2000
        // by 100 size.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view, new ViewGroup.LayoutParams(2000, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // The count is read through GridLayoutManager.
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    public void phoneKeepsTheSpanCount() {
        // Under the default configuration the 3 spans given are kept.
        assertEquals(3, spanCount(true));
    }

    // Screen 1200 and 3 spans give columns near 400: 5 of them in 2000 pixels
    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void tabletPicksTheCountNearestScreenWidthPerSpanOnceLaidOut() {
        assertEquals(5, spanCount(true));
        assertEquals(5, spanCount(false));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View item = LayoutInflater.from(activity).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = item.findViewById(android.R.id.title);
        // The support preference layout starts the title at one line.
        assertEquals(1, title.getMaxLines());
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        // Binding lifts the limit entirely.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
