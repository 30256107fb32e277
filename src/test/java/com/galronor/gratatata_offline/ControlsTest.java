/*
 * Checks two UI pieces under Robolectric: how ColumnGridLayoutManager picks a span count from the
 * list's width, and whether CustomCheckboxPreference lets a long title wrap. The grid tests set
 * recyclerViewRef to the list themselves, then give the list a width with layout before asking for
 * a count. The preference test inflates the preference layout and its widget layout by hand, binds
 * them through a test view holder, and measures the result at a narrow fixed width.
 */
package com.galronor.gratatata_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;

/**
 * The adaptive grid's span rule and the wrapping checkbox preference.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	@Test
	@Config(qualifiers = "w1200dp-h1600dp")
	public void theSpanCountGivesTheColumnWidthClosestToTheReferenceOne() {
		RecyclerView list = new RecyclerView(Host.app());
		// The minimum of 3 given here is passed again to computeSpanCount below, so each expected
		// count is at least 3.
		ColumnGridLayoutManager grid = new ColumnGridLayoutManager(Host.app(), 3);
		list.setLayoutManager(grid);
		grid.recyclerViewRef = new WeakReference<>(list);
		// Not measured yet: the minimum.
		assertEquals(3, grid.computeSpanCount(3));
		// The reference width 1200 over 3 gives columns of 400.
		int[][] widthAndSpans = { { 1000, 3 }, { 1300, 3 }, { 1700, 4 }, { 2400, 6 }, { 9000, 11 } };
		// For 1700, 4 columns are 425 wide and 5 are 340, so 4 is closest to 400; for 1000, 3
		// columns are about 333 wide, and 3 stays because it is the minimum; 9000 expects 11, well
		// under 9000 / 400, so the count is bounded by more than this ratio.
		for (int[] pair : widthAndSpans) {
			// layout sets the list's width directly, with no parent to measure it; only the width
			// matters here.
			list.layout(0, 0, pair[0], 100);
			assertEquals(pair[0] + " wide", pair[1], grid.computeSpanCount(3));
		}
		// Detached and attached again at the same width, as a list back from the back stack, it
		// keeps its count.
		list.layout(0, 0, 1700, 100);
		// Attach, detach and attach again at width 1700: the count checked afterwards must still
		// be the 4 that this width gives.
		grid.onAttachedToWindow(list);
		grid.onDetachedFromWindow(list, null);
		grid.onAttachedToWindow(list);
		assertEquals(4, grid.getSpanCount());
	}

	@Test
	@Config(qualifiers = "small")
	public void aSmallScreenKeepsTheMinimum() {
		// The "small" qualifier makes the screen small, and even a 2000-wide list then stays at
		// the minimum of 2.
		RecyclerView list = new RecyclerView(Host.app());
		ColumnGridLayoutManager grid = new ColumnGridLayoutManager(Host.app(), 2);
		grid.recyclerViewRef = new WeakReference<>(list);
		list.layout(0, 0, 2000, 100);
		assertEquals(2, grid.computeSpanCount(2));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCheckboxPreferenceTitleWraps() {
		CustomCheckboxPreference preference = new CustomCheckboxPreference(Host.app());
		preference.setTitle("Download tracks for offline use only over Wi-Fi, never over mobile data");
		FrameLayout parent = new FrameLayout(Host.app());
		View view = LayoutInflater.from(Host.app()).inflate(preference.getLayoutResource(), parent, false);
		// The widget layout goes into widget_frame, the slot the preference layout provides for
		// the checkbox, and is attached there.
		LayoutInflater.from(Host.app()).inflate(preference.getWidgetLayoutResource(),
				(android.view.ViewGroup) view.findViewById(android.R.id.widget_frame));
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		parent.addView(view);
		// Exactly 240 wide and unbounded in height, so the long title can only fit by taking more
		// lines.
		parent.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		TextView title = view.findViewById(android.R.id.title);
		assertEquals("Download tracks for offline use only over Wi-Fi, never over mobile data", title.getText().toString());
		assertTrue(title.getLineCount() > 1);
	}
}
