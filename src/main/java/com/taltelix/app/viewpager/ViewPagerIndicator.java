/*
 * Shows a centred row of radio-button dots for a ViewPager. setCount replaces the children with
 * count non-clickable dots that share one drawable. setCurrentPosition checks the dot at a clamped
 * index, and RadioGroup unchecks the one checked before.
 */
package com.taltelix.app.viewpager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.taltelix.app.R;

/**
 * ViewPagerのインジケーターを実装するクラス.
 * <p/>
 * {@code RadioGroup}の子として実装されるが、渡されたカウント分の{@code RadioButton}を
 * 自動的にレイアウトする.
 *
 */
public class ViewPagerIndicator extends RadioGroup {
    /**
     * Number of dots; the bounds used by setCurrentPosition.
     */
    private int mCount;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setCount(int count) {
        mCount = count;
        removeAllViews();

        for (int i = 0; i < count; i++) {
            RadioButton radioButton = new RadioButton(getContext());

            radioButton.setFocusable(false);
            radioButton.setClickable(false);
            // Below API 17 (JELLY_BEAN_MR1), the drawable is loaded as an object and the button is
            // sized to its intrinsic width and height; from API 17 on, the resource id is passed
            // directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Drawable drawable = getResources().getDrawable(R.drawable.common__view_pager_indicator_image);
                radioButton.setButtonDrawable(drawable);
                LinearLayout.LayoutParams lp = generateDefaultLayoutParams();
                lp.width = drawable.getIntrinsicWidth();
                lp.height = drawable.getIntrinsicHeight();
                radioButton.setLayoutParams(lp);
            } else
                radioButton.setButtonDrawable(R.drawable.common__view_pager_indicator_image);
            float scale = getContext().getResources().getDisplayMetrics().density;
            final int padding = (int) (5 * scale);
            // 5 dp of horizontal padding converted to pixels, e.g. density 3.0 gives 15 px on each
            // side.
            radioButton.setPadding(padding, 0, padding, 0);

            addView(radioButton);
        }

        // -1 clamps to 0, so the first dot starts checked.
        setCurrentPosition(-1);
    }

    public void setCurrentPosition(int current) {
        // Clamping with 4 dots: 9 becomes 3 and -1 becomes 0; with no dots the index becomes -1
        // and nothing is checked.
        if (current >= mCount) current = mCount - 1;
        if (current < 0) current = (mCount > 0) ? 0 : -1;
        if (current >= 0 && current < mCount) {
            RadioButton radioButton = (RadioButton) getChildAt(current);
            radioButton.setChecked(true);
        }
    }
}
