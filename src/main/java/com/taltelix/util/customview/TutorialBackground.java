/*
 * Draws a dark translucent overlay with an oval hole cut around one chosen view, and reports the
 * hole's top and bottom after each draw. setHoleAndTouchView picks the hole view and a touch view,
 * along with a margin, and then redraws. onDraw paints the overlay into a fresh bitmap each time,
 * clears the oval, copies the bitmap to the canvas and recycles it. onTouchEvent consumes every
 * touch except one that falls inside both the hole view and the touch view. That exception is
 * handed to the click listener and left unconsumed. Positions come from root-view and window
 * coordinates and are drawn without any shift onto this view's canvas.
 */
package com.taltelix.util.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.taltelix.util.L;

public class TutorialBackground extends View {
    /**
     * Margin in pixels added on every side of the hole, converted from dp in setHoleAndTouchView.
     */
    private float margin = 0;
    private View.OnClickListener onTouchViewClickListener;
    private Context context;
    private Bitmap bitmap;
    private Canvas canvasTemp;
    private View ovalView, touchView;
    private OnDrawnListener onDrawnListener;

    public void setOnDrawnListener(OnDrawnListener onDrawnListener) {
        this.onDrawnListener = onDrawnListener;
    }

    public void setOnTouchViewClickListener(View.OnClickListener onTouchViewClickListener) {
        this.onTouchViewClickListener = onTouchViewClickListener;
    }

    public TutorialBackground(Context context) {
        super(context);
        this.context = context;
    }

    public TutorialBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TutorialBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Adds getLeft up the parent chain until the parent is the root view, which gives a left
     * offset relative to the root; a null view gives 0.
     */
    private static int getRelativeLeft(View myView) {
        if (myView == null) return 0;
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * Unlike the left offset, the top comes from the view's location in the window.
     */
    private static int getRelativeTop(View myView) {
        int[] loc = new int[2];
        myView.getLocationInWindow(loc);
        return loc[1];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A zero-sized canvas skips drawing and also skips the listener call.
        if (canvas.getWidth() == 0 || canvas.getHeight() == 0)
            return;

        // A new bitmap is made on each draw and recycled right after being copied to the canvas,
        // so the field is normally null between draws.
        bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvasTemp = new Canvas(bitmap);

        Rect rect = new Rect();
        TutorialBackground.this.getGlobalVisibleRect(rect);

        Paint paint = new Paint();
        // Black at alpha 0xCC, filling this view's global visible rect.
        paint.setColor(0xCC000000);
        canvasTemp.drawRect(rect, paint);

        // Both stay 0 when there is no hole view, so the listener then receives (0, 0).
        float holeTop = 0, holeBottom = 0;
        if (this.ovalView != null) {
            {
                // At a density of 2, a margin of 8 dp is 16 px, so a view at window top 300 with a
                // height of 100 gives a hole from 284 to 416.
                holeTop = getRelativeTop(this.ovalView) - margin;
                holeBottom = getRelativeTop(this.ovalView) + this.ovalView.getHeight() + margin;
            }

            //我们将画布这个圆形区域进行掏空
            Paint ovalPaint = new Paint();
            ovalPaint.setColor(Color.TRANSPARENT);
            // CLEAR erases the oval to full transparency, so the content under the overlay shows
            // through the hole.
            ovalPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            RectF oval = new RectF();
            oval.set(
                    getRelativeLeft(this.ovalView) - margin,
                    holeTop,
                    getRelativeLeft(this.ovalView) + this.ovalView.getWidth() + margin,
                    holeBottom);

            canvasTemp.drawOval(oval, ovalPaint);
        }
        canvas.drawBitmap(bitmap, 0, 0, new Paint());
        bitmap.recycle();
        bitmap = null;

        // 取得位置信息, 透给 listener
        if (onDrawnListener != null)
            onDrawnListener.onDrawn(holeTop, holeBottom);
    }

    /**
     * Both views are cleared first, and a view with no parent is dropped, so it produces no hole
     * and no pass-through area.
     */
    public void setHoleAndTouchView(View ovalView, View touchView, float marginDp) {
        this.ovalView = null;
        this.touchView = null;

        if (ovalView != null && ovalView.getParent() != null)
            this.ovalView = ovalView;
        if (touchView != null && touchView.getParent() != null)
            this.touchView = touchView;

        this.margin = dpToPx(marginDp);

        invalidate();
    }

    public void setHoleAndTouchView(View ovalView, View touchView) {
        setHoleAndTouchView(ovalView, touchView, 0);
    }

    /**
     * The one view serves as both the hole and the touch area.
     */
    public void setHoleAndTouchView(View ovalView, float marginDp) {
        setHoleAndTouchView(ovalView, ovalView, marginDp);
    }

    public void setHoleAndTouchView(View ovalView) {
        setHoleAndTouchView(ovalView, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getX and getY are local to this view, but the bounds they are compared with come from
        // root-view and window offsets.
        float eventX = event.getX(), eventY = event.getY();

        // ovalView must also contain the point, and inViewArea returns false for null, so a touch
        // view without a hole view never passes touches through.
        if (this.touchView != null && inViewArea(eventX, eventY, ovalView) && inViewArea(eventX, eventY, this.touchView)) {
            if (this.onTouchViewClickListener != null)
                this.onTouchViewClickListener.onClick(this.touchView);
            // Returning false leaves the event unconsumed, so views under the overlay can receive
            // it; the listener is called for each event that reaches this branch.
            return false;
        }

        // All other touches are consumed, which blocks the views under the overlay.
        return true;
    }

    private void debugMotionEvent(MotionEvent event) {
        String action = "";

        // Actions other than these four are logged with an empty name.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                action = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_UP:
                action = "ACTION_UP";
                break;
            case MotionEvent.ACTION_MOVE:
                action = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_CANCEL:
                action = "ACTION_CANCEL";
                break;
        }

        L.v("onTouchEvent action = " + action + ", x = " + event.getX() + ", y = " + event.getY());
    }

    /**
     * Divides by the display density: 32 px at a density of 2 is 16 dp.
     */
    private float pxToDp(float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return px / scale;
    }

    private float dpToPx(float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (dp * scale);
    }

    /**
     * The edges count as inside, and the bounds come from getRelativeLeft and getRelativeTop.
     */
    private boolean inViewArea(float x, float y, View view) {
        if (view == null)
            return false;

        return getRelativeLeft(view) <= x && x <= getRelativeLeft(view) + view.getWidth() &&
                getRelativeTop(view) <= y && y <= getRelativeTop(view) + view.getHeight();
    }

    /**
     * Receives the hole's top and bottom in pixels after each draw that reaches the canvas.
     */
    public interface OnDrawnListener {
        void onDrawn(float holeTop, float holeBottom);
    }
}
