/*
 * Checks the slide animations that move the edit panels of tag rows in a look's detail and of
 * comment rows. Each test signs up and reaches a row whose edit panel starts laid out just off the
 * row's left edge. It starts a slide with a button or a swipe and then calls slideTo. slideTo
 * reads each view's animation at its start and end, lets it run, and compares the final left edge
 * with the translation the animation drew.
 */
package com.weldevan.tickalook;

import static com.weldevan.tickalook.Units.ctx;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.weldevan.tickalook.adapter.PostDetailPagerAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.PostItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** GeneralUtils.translateLeft slides the edit panels of both its callers the right way. */
public class TranslateLeftTest extends AppTest {

	@Test
	public void tagRowEditPanelOfALookSlidesInAndOut() throws Exception {
		Units.signUp("slide-tag@example.com");
		PostDetailPagerActivity detail = Units.openDetail(Units.feed().get(0));
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
		PostDetailPagerAdapter adapter = (PostDetailPagerAdapter) pager.getAdapter();
		waitFor(() -> adapter.getCount() == 2);
		// The first child of the tag list is the row whose panels are tested.
		View row = ((ViewGroup) adapter.getFragmentByPosition(0).getView().findViewById(R.id.tag_detail_view)).getChildAt(0);
		View editPanel = row.findViewById(R.id.edit_panel), tagPanel = row.findViewById(R.id.tag_panel);
		int width = editPanel.getWidth();
		// A right edge of 0 means the panel lies wholly left of the row, at left -width.
		assertEquals("hidden at first", 0, editPanel.getRight());

		tagPanel.findViewById(R.id.edit_panel_btn).performClick();
		// Opening moves the edit panel from -width to 0 and leaves the tag panel at left width.
		slideTo(new View[]{editPanel, tagPanel}, 0, width);
		tagPanel.findViewById(R.id.edit_panel_btn).performClick();
		// A second click slides both back: the edit panel to -width and the tag panel to 0.
		slideTo(new View[]{editPanel, tagPanel}, -width, 0);
	}

	@Test
	public void commentRowEditPanelSlidesInAndOutOnSwipes() throws Exception {
		Units.signUp("slide-comment@example.com");
		PostItem look = Units.feed().get(0);
		// A comment is added first, so the comment list has a row with an edit panel.
		Units.api(ApiNotification.ApiAddCommentResponse, () -> ApiManager.sharedInstance()
				.addComment(ctx(), look.getLookId(), ApiManager.sharedInstance().token, "Nice cut"));
		CommentViewActivity comments = Robolectric.buildActivity(CommentViewActivity.class,
				new Intent(ctx(), CommentViewActivity.class).putExtra(CommentViewActivity.EXTRA_INTENT_LOOK_ID_KEY, look.getLookId()))
				.setup().get();
		ListView list = (ListView) comments.findViewById(R.id.comment_listview);
		waitFor(() -> row(list) != null);
		View row = row(list), editPanel = row.findViewById(R.id.edit_panel);
		int width = editPanel.getWidth();
		assertEquals("hidden at first", 0, editPanel.getRight());

		// A 100 px swipe to the right (150 to 250) opens the panel; the 200 px swipe to the left
		// (250 to 50) closes it again.
		swipe(row, 150, 250);
		slideTo(new View[]{editPanel}, 0);
		swipe(row, 250, 50);
		slideTo(new View[]{editPanel}, -width);
	}

	/**
	 * Returns the first row that has an edit panel, or null while the list has none, which the
	 * wait above takes as not ready.
	 */
	private static View row(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.edit_panel) != null) return list.getChildAt(i);
		}
		return null;
	}

	/** A finger drawn sideways across the row. */
	private static void swipe(View row, float fromX, float toX) {
		// All three events share one down time, as a single gesture, with the move and the lift 16
		// and 32 ms after it.
		long down = SystemClock.uptimeMillis();
		// y changes by only 2 px, so the gesture reads as sideways.
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(down, down + 16, MotionEvent.ACTION_MOVE, toX, 22, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(down, down + 32, MotionEvent.ACTION_UP, toX, 22, 0));
	}

	/**
	 * Runs the slides just started, and checks that each view ends laid out at its left edge and
	 * was drawn sliding straight there.
	 */
	static void slideTo(View[] views, int... lefts) {
		int[] before = new int[views.length];
		float[] moves = new float[views.length];
		for (int i = 0; i < views.length; i++) {
			before[i] = views[i].getLeft();
			Animation slide = views[i].getAnimation();
			View parent = (View) views[i].getParent();
			// The animation needs its own and its parent's sizes before it can be sampled.
			slide.initialize(views[i].getWidth(), views[i].getHeight(), parent.getWidth(), parent.getHeight());
			Transformation t = new Transformation();
			// The first sample fixes the start time at 0, so the sample at getDuration() reads the
			// end state.
			slide.getTransformation(0, t);
			slide.getTransformation(slide.getDuration(), t);
			float[] m = new float[9];
			t.getMatrix().getValues(m);
			// MTRANS_X is the horizontal translation the animation applies at its end.
			moves[i] = m[Matrix.MTRANS_X];
		}
		// A second of main-looper time lets what runs at the end of the slides finish before the
		// lefts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < views.length; i++) {
			assertEquals("left of view " + i, lefts[i], views[i].getLeft());
			// The drawn move must match the layout change within half a pixel; for example, an
			// edit panel going from -width to 0 needs a translation of +width.
			assertEquals("slide of view " + i, lefts[i] - before[i], moves[i], 0.5f);
		}
	}
}
