/*
 * Draws the image through a clip path that each onDraw rebuilds from the view's current size. The
 * shape is an oval when isOval is set, and otherwise a rectangle with cornerRadius corners. A
 * border is then stroked on the same shape when border_width is above 0. The attributes are read
 * once in the constructor, and only setCornerRadius changes a value afterwards.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.weldevan.tickalook.R;

/**
 * ImageView clipped to rounded corners, or to an oval, with an optional border. Reads corner_radius,
 * border_width, border_color and is_oval of R.styleable.RoundedImageView.
 */
public class RoundedImageView extends ImageView {
	private float cornerRadius;
	private int borderWidth;
	private int borderColor;
	private boolean isOval;
	/**
	 * These are reused by every onDraw rather than made anew for each frame.
	 */
	private final Path clip = new Path();
	private final RectF rect = new RectF();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedImageView_corner_radius, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.RoundedImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK);
		isOval = a.getBoolean(R.styleable.RoundedImageView_is_oval, false);
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	/** Radius in px. */
	public void setCornerRadius(int radius) {
		cornerRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		clip.reset();
		if (isOval) {
			clip.addOval(rect, Path.Direction.CW);
		} else {
			clip.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
		}
		// Save and restore limit the clip to the image, so the border drawn below is not clipped.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();

		if (borderWidth > 0) {
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			// A stroke is centred on its outline, so it is inset by half its width to stay inside
			// the view. For example, a width of 4 px insets the outline 2 px, and the stroke then
			// covers 0 to 4 px from the edge.
			rect.inset(borderWidth / 2f, borderWidth / 2f);
			if (isOval) {
				canvas.drawOval(rect, borderPaint);
			} else {
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
			}
		}
	}
}
