/*
 * Reuses all of ArcView's drawing and fill animation and only swaps in the small drawable, which
 * ArcView's onPreDraw decodes and scales to this view's measured size after each attach.
 */
package com.taltelix.util.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.taltelix.app.R;

public class ArcViewSmall extends ArcView {

    public ArcViewSmall(Context context) {
        super(context);
    }

    public ArcViewSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcViewSmall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getSocResouceId() {
        return R.drawable.soc_0_s;
    }
}
