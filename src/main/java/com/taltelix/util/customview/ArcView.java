package com.taltelix.util.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.taltelix.app.R;

/**
 * Draws the state-of-charge image, then grows a filled triangle over it one step per frame until
 * progress reaches percentage. SRC_ATOP keeps the fill only where the image already has pixels.
 */
public class ArcView extends View implements ViewTreeObserver.OnPreDrawListener {
    private Bitmap imageBitmap, drawBitmap;
    private Paint xfermodePaint = new Paint(),
            pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int percentage, progress;

    public ArcView(Context context) {
        super(context);
        initialize();
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // Software layer, so the SRC_ATOP composite in onDraw blends with the image pixels just
        // drawn on this canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach builds the bitmaps again, because detaching releases them.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            imageBitmap.recycle();
            imageBitmap = null;
        }

        if (drawBitmap != null && !drawBitmap.isRecycled()) {
            drawBitmap.recycle();
            drawBitmap = null;
        }
    }

    @Override
    public boolean onPreDraw() {
        // wait until the view has been measured
        if (getWidth() != 0 && getHeight() != 0) {
            // The listener is removed after the first measured pass after each attach, so both
            // bitmaps keep that size and are not rebuilt if the view is later resized.
            getViewTreeObserver().removeOnPreDrawListener(this);

            if (imageBitmap != null) imageBitmap.recycle();
            imageBitmap = BitmapFactory.decodeResource(getResources(), getSocResouceId(), null);
            imageBitmap = resizeBitmap(imageBitmap);

            if (drawBitmap != null) drawBitmap.recycle();
            drawBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        xfermodePaint.setAntiAlias(true);
        // onDraw relies on onPreDraw having created imageBitmap and drawBitmap first.
        canvas.drawBitmap(imageBitmap, 0, 0, xfermodePaint);
        xfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        // first we need to create a path
        float endX = imageBitmap.getWidth() * between(1f, 1.18f) / 100f * progress;
        // The triangle's width and height scale with progress. At progress 50, width factor
        // between(1, 1.18) is 1.09, so endX is imageWidth * 1.09 / 100 * 50.
        float endY = imageBitmap.getHeight() * between(2.5f, 1.1f);
        Path path = new Path();
        path.moveTo(0, endY);
        path.lineTo(0, 0);
        path.lineTo(endX, 0);
        path.close();

        // then we draw this path to our bitmap
        Canvas temp = new Canvas(drawBitmap);
        this.pathPaint.setAntiAlias(true);
        temp.drawPath(path, this.pathPaint);

        // and finally we add this to our image
        canvas.drawBitmap(drawBitmap, 0, 0, xfermodePaint);
        xfermodePaint.setXfermode(null);

        // this is an animation, we have to keep invalidating until progress reaches percentage
        if (progress < percentage) {
            progress++;
            invalidate();
        }
    }

    /**
     * Linear interpolation driven by progress: left at 0, right at 100. For example, between(2.5,
     * 1.1) at progress 50 gives 1.8.
     */
    private float between(float left, float right) {
        if (left < right) return left + ((right - left) / 100f) * progress;
        else
            return left - ((left - right) / 100f) * progress;
    }

    public void setPercentage(int percentage, String colorInHex) {
        this.percentage = percentage;
        this.progress = 0;
        this.pathPaint.setColor(Color.parseColor(colorInHex));

        if (drawBitmap != null) {
            Canvas temp = new Canvas(drawBitmap);
            // Clears the earlier triangle so a new percentage starts from an empty overlay in the
            // new colour.
            temp.drawColor(0, PorterDuff.Mode.CLEAR);
            temp.drawBitmap(drawBitmap, 0, 0, null);
        }

        invalidate();
    }

    private Bitmap resizeBitmap(Bitmap src) {
        int sWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int sHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float widthScale = (float) sWidth / src.getWidth();
        float heightScale = (float) sHeight / src.getHeight();
        // Fits src inside the padded box and keeps its aspect ratio. For a 200x100 box and a
        // 400x400 source, the ratios are 0.5 and 0.25, so 0.25 wins and the result is 100x100.
        if (widthScale > heightScale)//bitmap is too tall, scale by height
            sWidth = (int) (heightScale * src.getWidth());
        else//bitmap is too wide, scale by width
            sHeight = (int) (widthScale * src.getHeight());

        // When both sizes are 0, src is returned unscaled.
        if (sWidth == 0 && sHeight == 0) return src;
        else
            return Bitmap.createScaledBitmap(src, sWidth, sHeight, false);
    }

    /**
     * Subclasses override this to choose the drawable. It is read in onPreDraw, once per attach.
     */
    protected int getSocResouceId() {
        return R.drawable.soc_0;
    }
}
