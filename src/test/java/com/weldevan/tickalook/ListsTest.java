/*
 * Tests the paging and pull-to-refresh of the gallery's XListView and the page order of the detail
 * pager. The first test uploads 21 looks so that the member's gallery has one full first page of
 * 20 and one look left over. It then taps the footer to load more and pulls to refresh, and checks
 * what happens when these two overlap in either order. The second test opens the second look of
 * the feed and checks that the pager holds the feed's first three looks, in feed order, with the
 * opened look in the middle.
 */
package com.weldevan.tickalook;

import static com.weldevan.tickalook.Units.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;

import com.weldevan.tickalook.adapter.LookBucketListAdapter;
import com.weldevan.tickalook.adapter.PostDetailPagerAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHeader;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

/** The list behaviour the jobs rest on. */
public class ListsTest extends AppTest {

	@Test
	public void galleryListRefreshesOnPullLoadsMoreOnFooterTapAndStops() throws Exception {
		String member = Units.signUp("gallery@example.com");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// One 625x875 JPEG is compressed once and its bytes are uploaded 21 times.
		Bitmap.createBitmap(625, 875, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		for (int i = 1; i <= 21; i++) {
			// The lambda cannot capture the loop variable i, so each pass copies its text into a
			// final local first.
			final String desc = "look " + i;
			Units.api(ApiNotification.ApiUploadLookResponse, () -> ApiManager.sharedInstance().uploadLook(ctx(),
					ApiManager.sharedInstance().token, jpeg.toByteArray(), desc, "", "male", null));
		}
		Intent intent = new Intent(ctx(), LooksGalleryActivity.class)
				.putExtra(LooksGalleryActivity.EXTRA_INTENT_LOOK_TYPE_KEY, LooksGalleryActivity.LookMode.USER_LOOK)
				.putExtra(LooksGalleryActivity.EXTRA_INTENT_MEMBER_ID_KEY, member)
				.putExtra(LooksGalleryActivity.EXTRA_INTENT_LIST_TYPE_KEY, "self_look");
		LooksGalleryActivity gallery = Robolectric.buildActivity(LooksGalleryActivity.class, intent).setup().get();
		XListView list = (XListView) ((FrameLayout) gallery.findViewById(R.id.realtabcontent)).getChildAt(0);
		XListViewHeader header = (XListViewHeader) gallery.findViewById(R.id.xlistview_header);
		// The list wraps its adapter in a HeaderViewListAdapter because it has a header and a
		// footer, so the look adapter is taken out to count looks.
		LookBucketListAdapter adapter = (LookBucketListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor(() -> !list.isRefreshing() && adapter.getCount() == 20);
		assertEquals(0, header.getVisiableHeight());
		// Rows hold three looks each, so row 6 covers looks 18 to 20 counting from zero; with only
		// 20 loaded, looks 18 and 19 are shown, giving 2 cells.
		assertEquals("row 6 shows looks 18 and 19", 2, shownCells(adapter.getView(6, null, list)));

		View footer = list.findViewById(R.id.xlistview_footer_content);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		// Loading starts during the click itself, so the flag is already set when the click
		// returns.
		assertTrue(list.isLoadingMore());
		waitFor(() -> !list.isLoadingMore());
		assertEquals(21, adapter.getCount());
		assertEquals("row 6 shows looks 18 to 20", 3, shownCells(adapter.getView(6, null, list)));
		// With all 21 looks loaded there is nothing more to fetch, so the footer is hidden.
		assertEquals("all loaded", View.GONE, footer.getVisibility());

		// A 600 px pull starts a refresh, and the header holds at its refreshing height until the
		// refresh ends.
		pull(list, 200, 800);
		assertTrue(list.isRefreshing());
		assertEquals(XListViewHeader.REFRESHING_STATE_HEADER_HEIGHT, header.getVisiableHeight());
		waitFor(() -> !list.isRefreshing());
		assertEquals(0, header.getVisiableHeight());
		// A refresh replaces the rows with the first page, which brings the count back from 21 to
		// 20 and shows the footer again.
		assertEquals("the first page again", 20, adapter.getCount());
		assertEquals(View.VISIBLE, footer.getVisibility());

		// A 50 px pull must not start a refresh.
		pull(list, 200, 250);
		assertFalse("a short pull springs back", list.isRefreshing());
		assertEquals(0, header.getVisiableHeight());

		// The load-more starts first and the pull comes while it runs.
		footer.performClick();
		pull(list, 200, 800);
		waitFor(() -> !list.isLoadingMore() && !list.isRefreshing());
		assertEquals("a pull during load-more keeps the rows", 21, adapter.getCount());
		assertEquals(0, header.getVisiableHeight());
		// This first refresh, awaited, only resets the list so the next pull can start a new
		// refresh before the footer tap.
		pull(list, 200, 800);
		waitFor(() -> !list.isRefreshing());
		pull(list, 200, 800);
		footer.performClick();
		waitFor(() -> !list.isLoadingMore() && !list.isRefreshing());
		assertEquals("a load-more during a refresh lets the first page replace the rows", 20, adapter.getCount());
	}

	/**
	 * Counts the visible children of a row; a row that does not extend ViewGroup would throw here.
	 */
	private static int shownCells(View row) {
		int shown = 0;
		for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
			shown += ((ViewGroup) row).getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	/** A finger put down at fromY and drawn down to toY, then lifted. */
	static void pull(View view, float fromY, float toY) {
		// The finger stays at x = 100 and all the events share one down time.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// Ten moves 16 ms apart cover the distance evenly: from 200 to 800 each step adds 60 px.
		for (int step = 1; step <= 10; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * step / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void detailPagerHoldsItsPagesAndRebuildsThemWhenLooksArriveAtEitherEnd() throws Exception {
		Units.signUp("pager@example.com");
		List<PostItem> feed = Units.feed();
		// Opens the detail of the second look in the feed.
		PostDetailPagerActivity pager = Units.openDetail(feed.get(1));
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.viewpager);
		PostDetailPagerAdapter adapter = (PostDetailPagerAdapter) viewPager.getAdapter();
		// Three pages are expected once the looks on each side of the opened look have arrived.
		waitFor(() -> adapter.getCount() == 3);

		assertEquals("the opened look stays on screen", 1, viewPager.getCurrentItem());
		for (int i = 0; i < 3; i++) {
			// Both the adapter's look list and each page's fragment must follow feed order.
			assertEquals(feed.get(i).getLookId(), adapter.getPostDetails().get(i).getLookId());
			assertEquals(feed.get(i).getLookId(), ((PostDetailFragment) adapter.getFragmentByPosition(i)).getLookId());
		}
	}
}
