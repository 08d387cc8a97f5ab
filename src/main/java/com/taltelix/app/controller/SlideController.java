/*
 * Slides a subclass's panel up from the bottom of the slide container so the user can pick a
 * value, then reports that value back. The constructor inflates the subclass layout, puts it in
 * the container and wires the OK and back buttons. open() lets the subclass fill its views through
 * initView(), stores the listener and starts the upward slide; close() starts the downward slide.
 * Both animations end in onAnimationEnd, which reads isOpen to either show the container or push
 * it aside, empty it and hide the keyboard.
 */
package com.taltelix.app.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.taltelix.app.R;
import com.taltelix.util.Util;

public abstract class SlideController extends AppController implements Animation.AnimationListener {

    private static final int DURATION = 200;

    protected ViewGroup rootView;
    /**
     * Looked up during field initialisation, before the constructor body runs, so it is ready when
     * the constructor fills it.
     */
    ViewGroup container = findViewById(R.id.lSlideContainer);
    private boolean isOpen = false;
    protected Object value;
    protected OnSelectedListener onSelectedListener = null;
    protected View tvOK;

    protected SlideController(int rootViewResId, int rootViewContainerId) {

        rootView = (ViewGroup)createViewById(rootViewResId, rootViewContainerId);

        // Whatever the container held is replaced by this controller's root view.
        container.removeAllViews();
        container.addView(rootView);

        container.setVisibility(View.INVISIBLE);

        tvOK = rootView.findViewById(R.id.tvOK);
        tvOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null value keeps the panel open and notifies nobody. Otherwise the listener,
                // if set, gets the value before the panel closes.
                if (getValue() == null) return;

                if (onSelectedListener != null) {
                    onSelectedListener.onSelected(getValue());
                }
                close();
            }
        });

        View view = rootView.findViewById(R.id.ivHeaderBackSlide);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing from the back button skips the listener, so no value is reported.
                close();
            }
        });
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public abstract Object getValue();

    public abstract void initView();

    public void open(OnSelectedListener onSelectedListener) {

        // initView runs before the listener is stored and before the slide, so subclasses can
        // rebuild their views from their own fields first.
        initView();

        this.onSelectedListener = onSelectedListener;

        isOpen = true;

        container.setVisibility(View.INVISIBLE);
        container.setPadding(0, 0, 0, 0);

        // Slides from the container's current height down to its laid-out position. For example, a
        // 600 px tall container moves from 600 to 0 over 200 ms, and a height of 0 means no
        // movement.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, container.getHeight(),
                Animation.ABSOLUTE, 0
        );

        animation.setDuration(DURATION);
        animation.setFillAfter(false);
        // Fill-before applies the start offset from the first frame. With fill-after off, the view
        // returns to its laid-out position when the animation ends.
        animation.setFillBefore(true);
        animation.setAnimationListener(this);

        container.startAnimation(animation);
    }

    public void close() {

        isOpen = false;

        container.setVisibility(View.INVISIBLE);

        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, container.getHeight()
        );

        animation.setDuration(DURATION);
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        animation.setAnimationListener(this);

        container.startAnimation(animation);
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        if (isOpen) {
            container.setVisibility(View.VISIBLE);
        } else {
            // shift the closed container out of the visible area
            int width = container.getWidth();
            container.setPadding(width, 0, width * -1, 0);
            container.setVisibility(View.INVISIBLE);

            container.removeAllViews();

            Util.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    public void setTitle(String title) {
        TextView tvSlideHeaderTitle = rootView.findViewById(R.id.tvSlideHeaderTitle);
        tvSlideHeaderTitle.setText(title);
        adjustTextViewSize(tvSlideHeaderTitle);
    }

    public interface OnSelectedListener {
        void onSelected(Object value);
    }
}
