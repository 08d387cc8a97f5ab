/*
 * Runs the first-launch guide as a swipeable pager. start stores the finish callback and asks the
 * wizard controller to try auto-login; that request's callback hides the header bar and builds the
 * guide. setEvent wires the page adapter, the oval indicator, a back button and each page's Next
 * button. Every page change sends a tracking id and updates the indicator and the back button.
 * Tapping Next on the last page saves the guide flag to config and runs the stored callback.
 */
package com.taltelix.app.controller;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.viewpager.CustomViewPager;
import com.taltelix.app.viewpager.StartGuidePagerAdapter;
import com.taltelix.app.viewpager.StartGuideViewPagerIndicatorOval;
import com.taltelix.util.L;
import com.taltelix.util.Util;

public class StartGuideController extends AppController {

    private StartGuidePagerAdapter mSectionsPagerAdapter;
    private CustomViewPager mViewPager;
    private StartGuideViewPagerIndicatorOval mViewPagerIndicator;
    /**
     * Stored by start and run only when Next is tapped on the last page, so start must be called
     * before any page is shown.
     */
    private Runnable onFinished;

    public void start(Runnable onFinished) {
        this.onFinished = onFinished;
        // The guide screen is built only inside this callback, so nothing is shown until
        // tryAutoLogin runs it.
        App.wizardController.tryAutoLogin(new Runnable() {
            @Override
            public void run() {
                closeHeaderBar();
                showContainer(R.layout.start_guide__page_base);
                setEvent();
            }
        }, false);

    }

    private void setEvent() {

        mSectionsPagerAdapter = new StartGuidePagerAdapter(getActivity());

        mViewPager = findViewById(R.id.viewPagerTutorial);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPagerIndicator = findViewById(R.id.viewPagerIndicatorTutorial);

        final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                L.d("onPageSelected=" + position);

                String scId;
                // The page number in the id is 1-based: with four pages, position 1 sends
                // "app_explanation2,...,btn_next", while position 3 (the last) sends the fixed
                // btn_start id.
                if (position != mSectionsPagerAdapter.getCount() - 1) {
                    scId = String.format("app_explanation%d,explanation,click,btn_next", position+1);
                } else
                    scId = "app_explanation_enjoy,explanation,click,btn_start";
                App.track(scId);

                mViewPagerIndicator.setCurrentPosition(position);

                // The back button is hidden on the first page because there is no earlier page to
                // return to.
                View tvBack = findViewById(R.id.tvBack);
                if (position == 0)
                    tvBack.setVisibility(View.GONE);
                else
                    tvBack.setVisibility(View.VISIBLE);
            }
        };
        mViewPager.addOnPageChangeListener(onPageChangeListener);


        // Called for each page view the adapter creates; the final position lets each page's Next
        // button know whether it is the last.
        mSectionsPagerAdapter.setOnCreateView(new StartGuidePagerAdapter.OnCreateViewListener() {
            @Override
            public void onCreateView(View v, final int position) {
                Util.applyFonts(v);

                final Runnable runnableNext = new Runnable() {
                    @Override
                    public void run() {
                        // With four pages, only position 3 finishes the guide; positions 0 to 2
                        // animate to the following page.
                        if (mSectionsPagerAdapter.getCount() - 1 == position) {
                            saveConfig(getString(R.string.flag_privacy_start_guide),"1");
                            onFinished.run();
                        } else
                            mViewPager.setCurrentItem(position + 1, true);
                    }
                };

                v.findViewById(R.id.tvNext).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runnableNext.run();
                    }
                });

                // Only some page layouts contain these views, so each lookup is null-checked
                // before use.
                TextView tv = v.findViewById(R.id.tvStartGuidePage1Text);
                if (tv != null) {
                    tv.setText(Html.fromHtml(tv.getText().toString(), Html.FROM_HTML_MODE_COMPACT));
                }

                View vGoToSetting = v.findViewById(R.id.tvGoToEVgoAccountSetting);
                if (vGoToSetting != null) {
                    // The settings link is shown only to a logged-in user whose user option
                    // evgoCollab is false.
                    final boolean isVisible = App.isLogined && !App.userOption.evgoCollab;
                    vGoToSetting.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    vGoToSetting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sets the app-wide flag first, then advances or finishes exactly as
                            // Next does.
                            App.shouldGoToEVgoAccountSetting = true;
                            runnableNext.run();
                        }
                    });
                }

            }
        });

        // The adapter is assigned again after the create-view listener is registered, which makes
        // the pager rebuild its pages so each one passes through the listener.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPagerIndicator.setCount(mSectionsPagerAdapter.getCount());

        // first time
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                // ViewPager does not report the initial page as selected, so this call runs once
                // after layout to send tracking and set the indicator and back button for the
                // starting page.
                onPageChangeListener.onPageSelected(mViewPager.getCurrentItem());
            }
        });


        findViewById(R.id.tvBack).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Back is hidden on page 0, so this normally moves back from page 1 or
                        // later.
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);

                    }
                }
        );
    }

}
