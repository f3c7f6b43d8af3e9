package com.weldevan.tickalook.view;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView whose clickable spans work without taking touches off its parent: a touch that hits
 * no span is not consumed, so the row or list around it still gets the click.
 * Needs LocalLinkMovementMethod as its movement method.
 */
public class TextViewFixTouchConsume extends TextView {
	private boolean linkHit;

	public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		linkHit = false;
		super.onTouchEvent(event);
		return linkHit;
	}

	/**
	 * Fires a ClickableSpan on ACTION_UP over it. Any other touch goes on as plain scrolling.
	 */
	public static class LocalLinkMovementMethod extends LinkMovementMethod {
		private static LocalLinkMovementMethod instance;

		public static LocalLinkMovementMethod getInstance_2() {
			if (instance == null) {
				instance = new LocalLinkMovementMethod();
			}
			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			Layout layout = widget.getLayout();

			if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) && layout != null) {
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
				int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
				ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

				if (links.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						links[0].onClick(widget);
					} else {
						Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
					}
					if (widget instanceof TextViewFixTouchConsume) {
						((TextViewFixTouchConsume) widget).linkHit = true;
					}
					return true;
				}
				Selection.removeSelection(buffer);
			}
			return Touch.onTouchEvent(widget, buffer, event);
		}
	}
}
