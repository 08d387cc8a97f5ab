/*
 * Shows a blurred copy of whatever lies under this layout, through a child ImageView whose shape
 * comes from the layout's tag. blur(View) renders another view through its drawing cache and
 * passes that bitmap to blur(Bitmap). blur(Bitmap) crops the area under this layout, puts the crop
 * on the image view and runs Blurry over it. The image view's own onDraw clips to a rounded
 * rectangle, a plain rectangle or a circle, and adds a shadow, border or glow before the image is
 * drawn. The crop is held in a field and recycled on detach.
 */
package com.taltelix.util.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import jp.wasabeef.blurry.Blurry;

public class BlurredFrameLayout extends FrameLayout {
    /**
     * Default corner radius in pixels for the rounded-rectangle clip, shadow and border, kept
     * until setCornerRadius is called.
     */
    private static final float CORNER_RADIUS = 16;
    /**
     * Latest crop from blur(Bitmap); once onDetachedFromWindow has recycled it, every later
     * blur(Bitmap) call returns early.
     */
    private Bitmap bitmap;
    private ImageView imageView;   // 模糊图层
    private float cornerRadius = CORNER_RADIUS;   // 圆角

    public BlurredFrameLayout(Context context) {
        super(context);
        initialize();
    }

    public BlurredFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BlurredFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // An anonymous ImageView, so the clip and decorations are applied in its own onDraw before
        // the image; its parent is always this layout, because initialize adds it here.
        imageView = new ImageView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                Path path = new Path();

                // 在 layout 上定义一个 tag 来区分外形类型
                Object tag = ((BlurredFrameLayout) getParent()).getTag();
                // With no tag, the clip is a rounded rectangle inset by 2 px on each side, and the
                // shadow and border below are drawn inside it.
                if (tag == null) {
                    RectF rect = new RectF(2, 2, getWidth() - 2, getHeight() - 2);
                    path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
                    canvas.clipPath(path);  // 设定圆角

                    {   // 设定边缘阴影
                        {   // 常规风格
                            // Shadow: a strip 5 px tall along the bottom edge, black at alpha 80,
                            // softened with blur radius 32; only the part inside the clip shows.
                            RectF innerRect = new RectF(2, getHeight() - 5, getWidth(), getHeight());
                            Paint paint = new Paint();
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(Color.argb(80, 0, 0, 0));
                            paint.setMaskFilter(new BlurMaskFilter(32, BlurMaskFilter.Blur.NORMAL));
                            canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, paint);
                        }

                        {   // 边框风格
                            // Border: a 2 px stroke centred on the clip outline, so only its inner
                            // half falls inside the clip.
                            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            strokePaint.setStyle(Paint.Style.STROKE);
                            strokePaint.setStrokeWidth(2);
                            strokePaint.setColor(Color.argb(80, 0, 0, 0));
                            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
                        }
                    }
                } else {
                    // A non-null tag is read as a String; only the prefixes "rect" and "round"
                    // change the shape, and any other string leaves the canvas unclipped.
                    String flag = (String) tag;
                    if (flag.startsWith("rect")) {
                        path.addRect(new RectF(0, 0, getWidth(), getHeight()), Path.Direction.CW);
                        canvas.clipPath(path);  // 设定矩形
                    } else if (flag.startsWith("round")) {
                        // The circle is centred in the view and its radius comes from the width
                        // alone; a width of 100 gives a clip radius of 46.
                        path.addCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - 4, Path.Direction.CW);
                        canvas.clipPath(path);  // 设定圆形

                        {   // 内发光半透明
                            Paint paint = new Paint();
                            paint.setStyle(Paint.Style.FILL_AND_STROKE);
                            paint.setColor(Color.argb(160, 255, 255, 255));
                            paint.setAntiAlias(true);

                            // A white disc at alpha 160, 4 px inside the clip edge; with a width
                            // of 100 its radius is 42.
                            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - 8, paint);
                        }
                    }
                }

                // Called last, so the image is drawn over the shadow, border or glow and stays
                // inside the clip.
                super.onDraw(canvas);
            }
        };
        // With an alpha of 0, areas the image does not cover show whatever lies behind the layout.
        imageView.setBackgroundColor(Color.argb(0, 255, 255, 255)); // 透明背景
        addView(imageView);   // 加入模糊图层
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    /**
     * Only stores the value; there is no invalidate here, so it takes effect the next time the
     * image view draws.
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    /**
     * Blur position on canvas which is under this view
     */
    public void blur(View view) {
        // Turning the cache on lets getDrawingCache render the view into a bitmap; a null result
        // ends the call.
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache();
        if (bitmap == null)
            return;

        // The cache is turned off only after the crop is taken, because turning it off recycles
        // the bitmap.
        blur(bitmap);
        view.setDrawingCacheEnabled(false);
    }

    /**
     * Blur position in bitmap
     */
    public void blur(Bitmap src) {
        if (bitmap != null && bitmap.isRecycled())
            return;

        Rect rect = new Rect();
        // The global visible rect is in root-view coordinates, and src is cropped at the same left
        // and top, as though src covers the root view at the same scale.
        getGlobalVisibleRect(rect);
        if (rect.width() == 0 || rect.height() == 0) {
            return;
        }

        // The crop starts 50 px above the visible top and is pushed up if it would run past the
        // bottom of src: a top of 400 with height 200 and a src height of 500 gives 350, then 300.
        // A height of 600 on that src gives -100, and the call stops.
        int offsetY = 50;
        int top = rect.top - offsetY;
        if (top + rect.height() > src.getHeight())
            top = src.getHeight() - rect.height();

        if (top < 0)    // rect top 两次异常, 底部如果矫正不了的. 只能跳过
            return;

        bitmap = Bitmap.createBitmap(src, rect.left, top, rect.width(), rect.height());
        imageView.setImageBitmap(bitmap);
        try {
            // Any exception from Blurry is logged to Crashlytics, and the image view keeps showing
            // the unblurred crop.
            Blurry.with(getContext()).radius(12).sampling(4).color(Color.argb(51, 255, 255, 255)).capture(this.imageView).into(this.imageView);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
