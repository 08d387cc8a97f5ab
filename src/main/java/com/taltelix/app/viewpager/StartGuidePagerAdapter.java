/*
 * Supplies five fixed start-guide pages to a ViewPager. Each page is inflated on demand from its
 * layout and passed to an optional listener for setup. It is then added to the container and
 * serves as its own key object, and it is removed again when destroyed.
 */
package com.taltelix.app.viewpager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.taltelix.app.R;

public class StartGuidePagerAdapter extends PagerAdapter {
    /**
     * The array order is the page order, and the page count is its length.
     */
    private static int[] PAGE_LAYOUT_IDS = {
            R.layout.start_guide__page0,
            R.layout.start_guide__page1,
            R.layout.start_guide__page2,
            R.layout.start_guide__page3,
            R.layout.start_guide__page4
    };

    private static final int PAGE_LEN = PAGE_LAYOUT_IDS.length;

    private Context mContext;
    private OnCreateViewListener onCreateView;

    public StartGuidePagerAdapter(Context context) {
        this.mContext = context;
    }

    public void setOnCreateView(OnCreateViewListener onCreate) {
        onCreateView = onCreate;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // position indexes the array directly; ViewPager only asks for positions 0 to getCount() -
        // 1.
        int layoutResourceId = PAGE_LAYOUT_IDS[position];
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated without attaching, so the listener sees the view before addView puts it in the
        // container.
        View view = inflater.inflate(layoutResourceId, container, false);
        if (onCreateView != null)
            onCreateView.onCreateView(view, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return PAGE_LEN;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key returned by instantiateItem.
        return view == object;
    }

    public interface OnCreateViewListener {
        void onCreateView(View view, int position);
    }
}
