/*
 * Checks VideoGroupAdapter under Robolectric. A VideoGroupNode's child group names become the
 * first rows and its channel names the rows after them. Taps on a row's image, text or button
 * reach the VideoGroupClickListener as a group, channel or preview call, carrying the row's index
 * within its own kind. The adapter helper builds a node with numbered names and wires a listener
 * that records each call as text in heard, so each test asserts the whole call order as one
 * string. Other tests cover a node with no children and the setShowButton and setShowImage
 * switches.
 */
package com.dorvaza.contentframe;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvaza.pem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Group and channel rows of a node in a list, and their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class VideoGroupAdapterTest {
	/**
	 * JUnit builds a new instance for every test, so each test gets its own started activity and
	 * an empty heard list.
	 */
	private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> heard = new ArrayList<String>();
	private final VideoGroupAdapter.VideoGroupClickListener l = new VideoGroupAdapter.VideoGroupClickListener() {
		public void onGroupClick(int p) {
			heard.add("group " + p);
		}

		public void onChannelClick(int p) {
			heard.add("channel " + p);
		}

		public void onPreviewClick(int p) {
			heard.add("preview " + p);
		}
	};

	/**
	 * Groups are added before channels. Channel names and codes are added in step, so each name
	 * has its code at the same index.
	 */
	private VideoGroupAdapter adapter(int groups, int channels) {
		VideoGroupNode n = new VideoGroupNode();
		for (int i = 0; i < groups; i++)
			n.ChildGroupName.add("East " + i);
		for (int i = 0; i < channels; i++) {
			n.ChildChannelName.add("Gate " + i);
			n.ChildChannelCode.add("gate-" + i);
		}
		VideoGroupAdapter ad = new VideoGroupAdapter(a, n);
		ad.setOnVideoGroupClickListener(l);
		return ad;
	}

	/**
	 * A group row has groupTextView and a channel row has channelTextView. When the group view is
	 * absent, the text is read from the channel view.
	 */
	private static String text(View row) {
		TextView t = (TextView) row.findViewById(R.id.groupTextView);
		return (t != null ? t : (TextView) row.findViewById(R.id.channelTextView)).getText().toString();
	}

	@Test
	public void listShowsGroupsThenChannels() {
		ListView list = new ListView(a);
		a.setContentView(list);
		list.setAdapter(adapter(2, 3));
		// The ListView creates child views only after measure and layout. A height of 800 px is
		// enough for all five rows, so getChildCount sees every row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		ShadowLooper.idleMainLooper();
		assertEquals(5, list.getChildCount());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 5; i++)
			rows.add(text(list.getChildAt(i)));
		assertEquals(Arrays.asList("East 0", "East 1", "Gate 0", "Gate 1", "Gate 2"), rows);
		// Row 1 is group index 1. Row 4 is channel index 2 (4 minus 2 groups). Row 3's button is
		// the preview of channel 1. Together these give the expected string.
		list.getChildAt(1).findViewById(R.id.groupTextView).performClick();
		list.getChildAt(4).findViewById(R.id.channelTextView).performClick();
		list.getChildAt(3).findViewById(R.id.groupImageButton).performClick();
		assertEquals("[group 1, channel 2, preview 1]", heard.toString());
	}

	@Test
	public void everyPartOfARowCallsBack() {
		VideoGroupAdapter ad = adapter(1, 1);
		View g = ad.getView(0, null, null), c = ad.getView(1, null, null);
		for (int id : new int[] { R.id.groupImageView, R.id.groupTextView, R.id.groupImageButton })
			g.findViewById(id).performClick();
		// Channel rows use the groupImageButton id for their preview button, and that button
		// reports onPreviewClick.
		for (int id : new int[] { R.id.channelImageView, R.id.channelTextView, R.id.groupImageButton })
			c.findViewById(id).performClick();
		assertEquals("[group 0, group 0, group 0, channel 0, channel 0, preview 0]", heard.toString());
	}

	@Test
	public void emptyNodeHasOneNoticeRow() {
		// With no groups and no channels the adapter still reports one row. That row shows a
		// notice, hides its button, and a tap on its text calls nothing.
		VideoGroupAdapter ad = adapter(0, 0);
		assertEquals(1, ad.getCount());
		View row = ad.getView(0, null, null);
		assertEquals("暂无可用资源", text(row));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.groupImageButton).getVisibility());
		row.findViewById(R.id.groupTextView).performClick();
		assertTrue(heard.isEmpty());
	}

	@Test
	public void hiddenButtonAndImageOnlyTouchTheirRows() {
		VideoGroupAdapter ad = adapter(1, 1);
		// Both switches are set before getView, so both rows are built with them off.
		ad.setShowButton(false);
		ad.setShowImage(false);
		View g = ad.getView(0, null, null), c = ad.getView(1, null, null);
		ImageButton cb = (ImageButton) c.findViewById(R.id.groupImageButton);
		// Hiding the button affects channel rows only, and the group row keeps its button. The
		// images disappear on both kinds of row.
		assertEquals(View.INVISIBLE, cb.getVisibility());
		assertEquals(View.VISIBLE, g.findViewById(R.id.groupImageButton).getVisibility());
		assertEquals(View.INVISIBLE, g.findViewById(R.id.groupImageView).getVisibility());
		assertEquals(View.INVISIBLE, c.findViewById(R.id.channelImageView).getVisibility());
		// performClick fires a listener even on an invisible view, so an empty heard shows that
		// the hidden views have no listener that reports.
		cb.performClick();
		c.findViewById(R.id.channelImageView).performClick();
		assertTrue(heard.isEmpty());
	}
}
