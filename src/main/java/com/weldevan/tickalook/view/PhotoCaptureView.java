/*
 * Draws a dimmed overlay with a transparent, bordered rectangular hole and exposes that hole as
 * captureRect so callers can crop to it. The overlay is rendered into an offscreen bitmap held by
 * a SoftReference. That bitmap is rebuilt only when a setter marks it dirty or the reference has
 * been cleared. captureRect is null until the first draw and is recomputed on every rebuild, and
 * onViewInitialized fires each time, so that callback is the point to read getCaptureRect.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.utils.AppConfig;

import java.lang.ref.SoftReference;

public class PhotoCaptureView extends View {
    public enum CaptureType {
        LookImage, ProfileThumbnail, GridLookImage
    }

    private Paint bgPaint = new Paint();
    private Paint clipFramePaint = new Paint();
    private Paint borderPaint = new Paint();

    private Rect captureRect;
    private CaptureType captureType;
    private Rect bgRect;

    private SoftReference<Bitmap> resultBitmapRef;
    private Canvas myCanvas;
    private boolean isDirty = true;

    public interface Listener {
        void onViewInitialized();
    }

    private Listener listener;

    public PhotoCaptureView(Context context) {
        this(context, null);
    }

    public PhotoCaptureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoCaptureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PhotoCaptureView, defStyle, 0);

        a.recycle();

        // These calls configure the shared variables defined above.
        init();
    }

    private void init() {
        bgPaint.setColor(Color.BLACK);
        // 143 of 255 makes the surrounding area about 56% opaque black.
        bgPaint.setAlpha(143);
        bgPaint.setStyle(Paint.Style.FILL);

        borderPaint.setColor(Color.parseColor("#798f90"));
        borderPaint.setStrokeWidth(2);
        borderPaint.setStyle(Paint.Style.STROKE);

        clipFramePaint.setColor(0x00000000);
        // CLEAR turns every pixel this paint covers fully transparent whatever its colour. It is
        // used both to wipe the bitmap and to punch the hole.
        clipFramePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        captureType = CaptureType.LookImage;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public CaptureType getCaptureType() {
        return captureType;
    }

    public void setCaptureType(CaptureType captureType) {
        this.captureType = captureType;
        isDirty = true;
        invalidate();
    }

    public Rect getCaptureRect() {
        return captureRect;
    }

    /**
     * Values outside 0..255 are ignored without any change or redraw.
     */
    public void setBackgroundAlpha(int alpha){
        if(alpha >= 0 && alpha <= 255){
            bgPaint.setAlpha(alpha);
            isDirty = true;
            invalidate();
        }
    }

    public void showBackground(boolean isShow) {
        if(isShow) {
            bgPaint.setAlpha(143);
        }else {
            // 255 makes the surround solid black; passing true restores the default 143 and
            // overrides any earlier setBackgroundAlpha value.
            bgPaint.setAlpha(255);
        }
        isDirty = true;
        invalidate();
    }

    /**
     * Draws the dimmed background with a cleared capture frame and its border,
     * cached in a bitmap until something changes.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap resultBitmap = null;
        if(resultBitmapRef != null){
            resultBitmap = resultBitmapRef.get();
        }

        // The bitmap is rebuilt when a setter has changed something or when the system has
        // reclaimed the softly held bitmap.
        if(isDirty || resultBitmap == null) {
            if(resultBitmap != null){
                // The old bitmap is recycled before a new one replaces it.
                resultBitmap.recycle();
            }

            resultBitmap = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
            myCanvas = new Canvas(resultBitmap);
            myCanvas.drawPaint(clipFramePaint);

            bgRect = new Rect(0,0,getWidth(),getHeight());
            captureRect = new Rect();

            int width;
            int height;
            // The look frame is 70% of the view height with a 5:7 width-to-height ratio, centred.
            // Example: a 1080x1000 view gives a height of 700 and a width of about 1000/1.4*0.7 =
            // 500, with left (1080-500)/2 = 290 and top 150.
            if(captureType == CaptureType.LookImage){

                width = (int) (bgRect.height() / 1.4f * 0.7);
                height =   (int) (bgRect.height() * 0.7);
                captureRect.left = (bgRect.width() - width)/2;
                captureRect.top = (bgRect.height() - height)/2;


            } else {
                // Both other capture types use the fixed pixel size from AppConfig, centred the
                // same way.
                width = AppConfig.PROFILE_IMAGE_CAPTURE_SIZE[0];
                height =  AppConfig.PROFILE_IMAGE_CAPTURE_SIZE[1];
                captureRect.left = (bgRect.width() - width)/2;
                captureRect.top = (bgRect.height() - height)/2;
            }

            captureRect.right = captureRect.left + width;
            captureRect.bottom = captureRect.top + height;

            // The listener runs after captureRect is final but before the overlay is painted.
            if(listener != null){
                listener.onViewInitialized();
            }

            // Order matters: the dim fill comes first, then the clear erases the hole, then the
            // 2px border is stroked on the hole's edge. Drawing the border before the clear would
            // erase part of it.
            myCanvas.drawRect(bgRect, bgPaint);

            // Clip out the crop rectangle
            myCanvas.drawRect(captureRect, clipFramePaint);

            // Draw border
            myCanvas.drawRect(captureRect,borderPaint);
            isDirty = false;
            resultBitmapRef = new SoftReference<Bitmap>(resultBitmap);
        }
        canvas.drawBitmap(resultBitmap,0,0,null);
    }
}
