/*
 * Shows a centred horizontal row of non-clickable radio-button dots for the start guide. setCount
 * rebuilds the dots, and setCurrentPosition checks one dot by a clamped index. It also switches
 * every dot to the white drawable on the first page and to the green one on any other page.
 */
package com.taltelix.app.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.taltelix.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPagerのインジケーターを実装するクラス.
 * <code>RadioGroup</code>の子として実装されるが、渡されたカウント分の<code>RadioButton</code>を
 * 自動的にレイアウトする.
 *
 */
public class StartGuideViewPagerIndicatorOval extends RadioGroup {
    /**
     * Number of dots; the bounds used by setCurrentPosition.
     */
    private int mCount;

    /**
     * Kept alongside the child views so the drawable can be swapped on every dot.
     */
    private List<RadioButton> radioButtons = new ArrayList<>();

    public StartGuideViewPagerIndicatorOval(Context context) {
        this(context, null);
    }

    public StartGuideViewPagerIndicatorOval(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setCount(int count) {
        mCount = count;
        removeAllViews();
        radioButtons.clear();

        for (int i = 0; i < count; i++) {
            RadioButton radioButton = new RadioButton(getContext());

            radioButton.setFocusable(false);
            radioButton.setClickable(false);
            radioButton.setButtonDrawable(R.drawable.start_guide__view_pager_indicator_oval__white);
            float scale = getContext().getResources().getDisplayMetrics().density;
            // 5 dp in pixels, e.g. density 2.0 gives 10 px on each side.
            final int padding = (int) (5 * scale);
            radioButton.setPadding(padding, 0, padding, 0);

            addView(radioButton);
            radioButtons.add(radioButton);
        }

        // -1 clamps to 0, so the first dot starts checked and white.
        setCurrentPosition(-1);
    }

    public void setCurrentPosition(int current) {
        // Clamping with 5 dots: 7 becomes 4 and -3 becomes 0; with no dots the index becomes -1
        // and nothing is checked.
        if (current >= mCount) current = mCount - 1;
        if (current < 0) current = (mCount > 0) ? 0 : -1;
        if (current >= 0 && current < mCount) {
            RadioButton radioButton = (RadioButton) getChildAt(current);
            radioButton.setChecked(true);
        }

        // The colour depends only on whether the first page is current, and it is applied to all
        // dots, not just the checked one.
        int drawableId = (current == 0) ?
                R.drawable.start_guide__view_pager_indicator_oval__white :
                R.drawable.start_guide__view_pager_indicator_oval__green;

        for (RadioButton radioButton : radioButtons)
            radioButton.setButtonDrawable(drawableId);
    }
}
