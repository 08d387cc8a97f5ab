/*
 * Shows one-time tutorials over the app's screens. Each is a background view with a hole around a
 * target view, plus message layouts placed above and below that hole. bindEvent ties named app
 * events to tryShowingTutorial, and a few public methods call it directly. Each request is checked
 * against a per-user shown flag, then either scheduled after 300 ms or, while another tutorial is
 * up, appended to a queue. closeOrRunChain fades the overlay out, fires a NAME:CLOSE event and
 * starts the next queued entry, so tutorials raised together appear one after another. Two-page
 * tutorials swap message, hole, side panes and ovals in place without closing.
 */
package com.taltelix.app.controller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.util.Event;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.taltelix.util.customview.TutorialBackground;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends AppController, from which this class takes handler, getString, findViewById,
 * createViewById and the per-user flag load and save calls. The root view it is given starts
 * hidden and is faded in and out for every tutorial.
 */
public class TutorialController extends AppController {
    /**
     * Saved-flag key and tutorial name for the driving-range tutorial; the only tutorial key in
     * this class held as a constant.
     */
    public static final String TUTORIAL_DRIVING_RANGE = "TUTORIAL_DRIVING_RANGE";

    //渡す用のコールバック待ち行列（チェーン）
    private List<TutorialCallback> oneShotGotItCallbacks = new ArrayList<>();
    /**
     * Set as soon as a tutorial is scheduled, before its 300 ms delay and fade-in make the root
     * visible. isShown therefore already reports true, and a second request in that gap is queued
     * instead of scheduled alongside it. Cleared after each fade-out.
     */
    private boolean shownFlag = false;
    /**
     * Name of the last tutorial scheduled straight away rather than queued. Only the
     * reservation-status-box listener reads it, to hold back while the SOC tutorial is up.
     */
    private String showingTutorialName;
    /**
     * Name of the tutorial actually displayed last, set when its callback runs; closeOrRunChain
     * uses it to build the NAME:CLOSE event.
     */
    private String shownTutorialName;

    /**
     * Wires the overlay once. Tapping the background's touch view closes the current tutorial or
     * moves on in the chain. Each time the background is drawn, the two message containers are
     * moved to sit just above and just below the hole.
     */
    public TutorialController(View rootView) {
        this.rootView = rootView;

        // Captured by the onDrawn listener below, which moves these two containers on each redraw;
        // setMessage looks them up again by id when it refills them.
        ViewGroup lTutorialMessageContainer = rootView.findViewById(R.id.lTutorialMessageContainer);
        ViewGroup lTutorialMessageContainerUnder = rootView.findViewById(R.id.lTutorialMessageContainerUnder);
        // The overlay starts hidden, so isShown reports false until the first tutorial is
        // scheduled or faded in.
        rootView.setVisibility(View.GONE);

        tutorialBackground = findViewById(R.id.tutorialBackground);
        tutorialBackground.setOnTouchViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the background's touch view ends this tutorial the same way a
                // tutorial_button does.
                closeOrRunChain();
            }
        });
        tutorialBackground.setOnDrawnListener(new TutorialBackground.OnDrawnListener() {
            @Override
            public void onDrawn(float top, float bottom) {
                L.d("onDrawn top=" + top + " bottom=" + bottom);
                // A 30 dp gap is kept between the hole and each message; at a density of 3 this is
                // 90 px.
                float dipMargin = 30;
                float marginPixel = Util.dpToPixels(Controller.getActivity(), dipMargin);
                // top is the hole's upper edge. Example: top 800 px, container height 200 px and a
                // 90 px margin put the upper message at 800 - 200 - 90 = 510 px, so its bottom
                // ends 90 px above the hole. A top of exactly 0 instead pins it at a fixed 72 dp.
                if (top != 0) {
                    float containerHeight = lTutorialMessageContainer.getMeasuredHeight();
                    lTutorialMessageContainer.setTranslationY(top - containerHeight - marginPixel);
                } else {
                    lTutorialMessageContainer.setTranslationY(Util.dpToPixels(Controller.getActivity(), 72));//ステータスバーの分の高さを足した
                }

                // The lower container always starts one margin below the hole's bottom edge; for
                // example, bottom 1000 px plus 90 px gives 1090 px.
                lTutorialMessageContainerUnder.setTranslationY(bottom + marginPixel);
            }
        });
        // Listeners are registered before the pane and oval views below are looked up. Their
        // bodies use those views only later, when a tutorial is displayed.
        bindEvent();

        // Pager controls for two-page tutorials: the side panes step forward or back, and the two
        // ovals mark the current page.
        lTutorialLeftPane = rootView.findViewById(R.id.lTutorialLeftPane);
        lTutorialRightPane = rootView.findViewById(R.id.lTutorialRightPane);
        lTutorialOval1st = rootView.findViewById(R.id.lTutorialOval1st);
        lTutorialOval2nd = rootView.findViewById(R.id.lTutorialOval2nd);
    }

    private View rootView;
    private TutorialBackground tutorialBackground;
    private View lTutorialLeftPane;
    private View lTutorialRightPane;
    private View lTutorialOval1st;
    private View lTutorialOval2nd;


    /**
     * Single-message form: fills only the upper container and empties the lower one.
     */
    private void setMessage(int id) {
        setMessage(id, 0);
    }

    /**
     * Replaces both containers' contents. An id of 0 leaves that container empty, so a tutorial
     * can put its text only above, only below, or on both sides of the hole. Because the old
     * layouts are discarded, any close button must be bound again, which the tail of this method
     * does.
     */
    private void setMessage(int id, int id2) {
        ViewGroup container = findViewById(R.id.lTutorialMessageContainer);
        container.removeAllViews();
        if (id != 0){
            View viewFromMessage = createViewById(id, R.id.lMessage);
            container.addView(viewFromMessage);
        }

        ViewGroup containerUnder = findViewById(R.id.lTutorialMessageContainerUnder);
        containerUnder.removeAllViews();
        if (id2 != 0){
            View viewFromMessage = createViewById(id2, R.id.lMessage);
            containerUnder.addView(viewFromMessage);
        }

        L.d("Tutorial.setMessage id=" + getResourceName(id) + " under="
                + getResourceName(id2));

        // findViewWithTag returns the first view tagged tutorial_button in the overlay. If none
        // exists, the background's touch view is left as the way to close.
        View tutorialButton = rootView.findViewWithTag("tutorial_button");
        if (tutorialButton != null){
            tutorialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeOrRunChain();
                }
            });
        }
    }

    //既に出ていれば飛ばすために
    public boolean hasShown(String key, boolean doTrigger) {
        // Answers whether a tutorial key counts as already seen. While logged out, every key
        // except the four below reports true, so only those tutorials can appear before login;
        // otherwise the per-user flag decides. With doTrigger set, an unseen key also fires the
        // event of the same name, which for keys bindEvent listens to, such as FILTER_TUTORIAL,
        // starts that tutorial.
        boolean result;

        boolean checkedWhenLoggedOut = key.equals("FILTER_TUTORIAL")
                || key.equals("DISCOUNT_SCHEDULE_TUTORIAL")
                || key.equals("DISCOUNT_SCHEDULE_SHOW")
                || key.equals("DISCOUNT_TIMETABLE")
                ;

        if (!App.isLogined && !checkedWhenLoggedOut) {
            result = true;
        } else {
            result = loadFlagByUser(key);
            // Every call inside this class passes false, so the event side effect happens only for
            // callers elsewhere.
            if (doTrigger && !result) {
                Event.trigger(key);
            }
        }
        return result;
    }

    /**
     * Ends the current tutorial and advances the queue. Visibility is captured before the 300 ms
     * fade-out, because the fade can hide the root; everything else happens in the fade's
     * completion. It is called by the background tap and by tutorial_button. tryShowingTutorial
     * and queued callbacks also call it to skip entries already seen, so it runs even when nothing
     * is on screen.
     */
    public void closeOrRunChain() {
        L.d("Tutorial.closing");
        final boolean wasShown = isShown();
        Util.fadeOut(rootView, 300, new Runnable() {
            @Override
            public void run() {
                // Only a tutorial that was up or scheduled announces NAME:CLOSE; a skip with
                // nothing shown does not.
                if (wasShown) {
                    Event.trigger(shownTutorialName + ":CLOSE");
                }

                // Cleared before the next queued entry runs. Entries started from the queue do not
                // set it again, unlike those scheduled directly.
                shownFlag = false;

                //oneShotGotItCallbacks
                synchronized (oneShotGotItCallbacks) {
                    // Takes the head of the queue, so tutorials show in the order they were
                    // requested. The lock stays held while the entry runs, so other threads cannot
                    // add to or read the queue mid-step. With an empty queue the chain simply ends
                    // with the overlay hidden.
                    if (oneShotGotItCallbacks.size() > 0) {
                        TutorialCallback callback = oneShotGotItCallbacks.get(0);
                        L.d("Tutorial.doing tutorial chain label="
                                + callback.label + " size=" + oneShotGotItCallbacks.size());
                        oneShotGotItCallbacks.remove(0);//ここでremoveしてからcallback.run()の中でshownになっている記録をとる。順番絶対。
                        callback.run();
                    } else {
                        L.d("Tutorial.chain end.");
                    }
                }

                // Rebuild nav drawer at end of Tutorial
                App.navigationDrawerController.notifyChange();
            }
        });

    }

    /**
     * True while the overlay root is really on screen (View.isShown also needs every ancestor
     * visible) or while a tutorial is scheduled but not yet faded in.
     */
    public boolean isShown() {
        return rootView.isShown() || shownFlag;
    }

    /**
     * A queued tutorial step; label carries the tutorial name for the chain's log lines.
     */
    public abstract static class TutorialCallback implements Runnable {
        public String label;
    }

    /**
     * Central entry for every tutorial. prepare fills in the message, hole and pager, and runs
     * only when that tutorial is actually displayed. The name doubles as the per-user flag key.
     * That flag is saved at display time, not at request time, so a request that never reaches the
     * screen leaves the tutorial unseen.
     */
    private void tryShowingTutorial(final String tutorialName, final Runnable prepare) {
        L.d("Tutorial.showing label=" + tutorialName);

        if (hasShown(tutorialName, false)) {
            L.d("Tutorial.already shown label=" + tutorialName);
            // While nothing is on screen or scheduled, an already-seen tutorial still goes through
            // closeOrRunChain. The next queued entry then runs, so a chain does not stall on a
            // tutorial the user has already seen. If the queue is empty, this is only a fade-out
            // of the hidden root. A tutorial on screen or scheduled is left for its user to close.
            if (!isShown()) {
                closeOrRunChain();
            }
            return;
        }
        // Displays the tutorial when run, whether posted after the delay or popped from the queue.
        // Page state left by an earlier tutorial (side panes, ovals) is reset before prepare runs,
        // so a single-page tutorial does not inherit a pager.
        TutorialCallback callback = new TutorialCallback() {//サブクラス注意
            @Override
            public void run() {
                // A request for a tutorial displayed meanwhile shows nothing and passes on to the
                // next queued one.
                if (hasShown(tutorialName, false)) {
                    // shownFlag is cleared here too, since this entry may be the directly
                    // scheduled one that set it.
                    shownFlag = false;
                    closeOrRunChain();
                    return;
                }
                // The flag is written before anything is drawn; from here on hasShown reports true
                // for this name, which is what makes later duplicate requests skip.
                saveFlagByUser(tutorialName);
                {
                    shownTutorialName = tutorialName;
                    lTutorialLeftPane.setVisibility(View.GONE);
                    lTutorialRightPane.setVisibility(View.GONE);
                    showOval(0);

                }
                // prepare sets the messages and the hole before the fade-in starts, so the overlay
                // appears with its content in place.
                prepare.run();

                // The root fades in over 300 ms; the completion only logs.
                Util.fadeIn(rootView, 300, new Runnable() {
                    @Override
                    public void run() {
                        L.d("Tutorial.showed label=" + tutorialName);
                    }
                });

                // Rebuild nav drawer at end of Tutorial
                App.navigationDrawerController.notifyChange();
            }
        };//TutorialCallbackのサブクラス

        // label only feeds the log lines in closeOrRunChain.
        callback.label = tutorialName;

        //すでに出てるならcallback待ち行列！
        if (isShown()) {//VISIBLE GONE の話
            // Queued entries are checked against hasShown again when they run, so a duplicate
            // request for the same name while it is queued displays it once.
            synchronized (oneShotGotItCallbacks) {
                oneShotGotItCallbacks.add(callback);
                L.d("Tutorial.add chain label=" + tutorialName + " size="
                        + oneShotGotItCallbacks.size());
            }
        } else {
            L.d("Tutorial.no chains run now! label=" + tutorialName);
            // Marks the overlay busy for the 300 ms before the callback fades it in; without it, a
            // second request in that window would also be scheduled instead of queued.
            shownFlag = true;//とりあえず出した！フラグを立てる。いや一瞬だけど？（念のための処置）
            handler.postDelayed(callback, 300);
            // Only directly scheduled tutorials are recorded here, not those started from the
            // queue.
            showingTutorialName = tutorialName;//1回目だけ
        }
    }

    /**
     * A non-null listener shows the pane and makes it step the pager; null hides it, which is how
     * page 1 drops the back pane and page 2 the forward pane.
     */
    private void setLeftPaneClickListener(View.OnClickListener listener) {
        lTutorialLeftPane.setOnClickListener(listener);
        lTutorialLeftPane.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    private void setRightPaneClickListener(View.OnClickListener listener) {
        lTutorialRightPane.setOnClickListener(listener);
        lTutorialRightPane.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    /**
     * 0 hides both ovals, as for single-page tutorials; 1 or 2 marks the current page of a
     * two-page tutorial; any other value also hides both.
     */
    private void showOval(int oval) {
        lTutorialOval1st.setVisibility(oval == 1 ? View.VISIBLE : View.GONE);
        lTutorialOval2nd.setVisibility(oval == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Registers one listener per tutorial-triggering event. Each listener may check extra screen
     * conditions, then calls tryShowingTutorial with a prepare step that sets the message layouts
     * and the view to highlight. Most views are looked up inside prepare, at display time, but a
     * few listeners capture their target when the event fires.
     */
    private void bindEvent() {

        Event.addOnEventListener(getString(R.string.ON_MAP_READY), new Runnable() {
            @Override
            public void run() {
                // The SOC tutorial needs the SOC panel on screen, so nothing is requested while it
                // is hidden.
                if (!Controller.findViewById(R.id.lSOC).isShown()) return;
                //return if requesting EVgo account info flag is true
                if (App.shouldGoToEVgoAccountSetting) return;

                tryShowingTutorial("TUTORIAL_SOC", new Runnable() {
                    @Override
                    public void run() {
                        setMessage(R.layout.tutorial_message__soc);
                        // Passes the highlight area and the whole SOC panel as two separate views;
                        // other tutorials pass null or a margin in that second place.
                        tutorialBackground.setHoleAndTouchView(Controller.findViewById(R.id.socHighlightArea), Controller.findViewById(R.id.lSOC));
                    }
                });
            }
        });
        //DiscountScheduleの
        Event.addOnEventListener("DISCOUNT_SCHEDULE_TUTORIAL", new Runnable() {
            @Override
            public void run() {
                // The footer button is found when the event fires and kept for prepare, so a
                // request that waits in the queue still highlights this same view object.
                final View lDiscountScheduleButton = Controller.findViewById(R.id.lDefaultFooter).findViewById(R.id.lDiscountScheduleButton);
                tryShowingTutorial("DISCOUNT_SCHEDULE_TUTORIAL", new Runnable() {
                    @Override
                    public void run() {
                        setMessage(R.layout.tutorial_message__discount_schedule__button);
                        // 15 dp of extra room around the button for the hole.
                        float dpHoleMargin = 15.0f;

                        tutorialBackground.setHoleAndTouchView(lDiscountScheduleButton, dpHoleMargin);
                    }
                });
            }
        });
        //DiscountScheduleの
        Event.addOnEventListener("DISCOUNT_SCHEDULE_SHOW", new Runnable() {
            @Override
            public void run() {
                // Captured at event time, like the footer button in the listener above.
                final View lDiscountScheduleTimeLineBody = Controller.findViewById(R.id.lDefaultFooter).findViewById(R.id.lDiscountScheduleTimeLineBody);
                tryShowingTutorial("DISCOUNT_SCHEDULE_SHOW", new Runnable() {
                    @Override
                    public void run() {
                        setMessage(R.layout.tutorial_message__discount_schedule__body);
                        //バー以外の空白部分を透明にしたいがいい案が・・・？
                        tutorialBackground.setHoleAndTouchView(lDiscountScheduleTimeLineBody, null);
                    }
                });
            }
        });
        //充電量を入力した後
        Event.addOnEventListener(getString(R.string.SOC_INPUT_END), new Runnable() {
            @Override
            public void run() {

                // Requested only after SOC input, and only when the range button is visible and a
                // positive SOC was entered.
                final View lRangeButton = Controller.findViewById(R.id.lRangeButton);
                if (!lRangeButton.isShown()) return;
                //socが０ならリターンする
                if (App.getSoc() <= 0) return;

                tryShowingTutorial(TUTORIAL_DRIVING_RANGE, new Runnable() {
                    @Override
                    public void run() {
                        setMessage(R.layout.tutorial_message__driving_range);
                        float dpHoleMargin = 8.0f;//8ちょうど
                        tutorialBackground.setHoleAndTouchView(lRangeButton, dpHoleMargin);
                    }
                });
            }
        });
        //close the keyboard before show SearchBox Tutorial
        Event.addOnEventListener("TUTORIAL_SEARCH_BOX", new Runnable() {
            @Override
            public void run() {
                App.searchBoxController.clearFocus();

                tryShowingTutorial("TUTORIAL_SEARCH_BOX", new Runnable() {
                    @Override
                    public void run() {
                        // Text goes only in the lower container, below the search box.
                        setMessage(0,R.layout.tutorial_message__search);
                        tutorialBackground.setHoleAndTouchView(Controller.findViewById(R.id.lSearchBox));
                    }
                });
            }
        });

        Event.addOnEventListener("FILTER_TUTORIAL", new Runnable() {
            @Override
            public void run() {
                tryShowingTutorial("FILTER_TUTORIAL", new Runnable() {
                    @Override
                    public void run() {
                        // Looked up at display time, unlike the footer views captured at event
                        // time.
                        View view = Controller.findViewById(R.id.lFilterButton);
                        setMessage(R.layout.tutorial_message__filter);
                        float dpHoleMargin = 8.0f;//8ちょうど
                        tutorialBackground.setHoleAndTouchView(view, dpHoleMargin);
                    }
                });
            }
        });
        //下の方を大きく表示する必要がある-----
        Event.addOnEventListener("DTA_STATION_INFO_OPENED", new Runnable() {
            @Override
            public void run() {
                tryShowingTutorial("DTA_STATION_INFO_OPENED", new Runnable() {

                    // Held as fields of the anonymous class rather than locals so each page can
                    // call the other; a local would have to be assigned before the other page's
                    // runnable captured it.
                    private Runnable show1stPage;
                    private Runnable show2ndPage;

                    @Override
                    public void run() {
                        // Both targets are found once when the tutorial displays; the page
                        // runnables then switch between them without further lookups.
                        final View lChargerBox = Controller.findViewById(R.id.lStationInfo).findViewById(R.id.lChargerBox);
                        final View stationInfoDiscountCells = Controller.findViewById(R.id.lStationInfo).findViewWithTag("station_info__discount_cells_innerContainer");
                        // Page 1 puts messages above and below the discount cells. It moves
                        // forward through the right pane or the tutorial_button_next view, has no
                        // back pane, and lights the first oval.
                        show1stPage = new Runnable() {
                            @Override
                            public void run() {
                                setMessage(R.layout.tutorial_message__station_info__discount_cells,R.layout.tutorial_message__station_info__discount_cells_under);
                                tutorialBackground.setHoleAndTouchView(stationInfoDiscountCells, null, 10);

                                setRightPaneClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        show2ndPage.run();
                                    }
                                });
                                setLeftPaneClickListener(null);
                                showOval(1);
                                // Needs a view tagged tutorial_button_next in the page-1 layouts.
                                // It is bound again on every visit to page 1 because setMessage
                                // has just replaced those layouts.
                                rootView.findViewWithTag("tutorial_button_next").setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        show2ndPage.run();
                                    }
                                });
                            }
                        };
                        // Page 2 highlights the charger box and goes back through the left pane,
                        // with the forward pane hidden. Closing is left to the background or a
                        // tutorial_button in this page's layout.
                        show2ndPage = new Runnable() {
                            @Override
                            public void run() {
                                setMessage(R.layout.tutorial_message__station_info__charger_box);
                                tutorialBackground.setHoleAndTouchView(lChargerBox, null,15);
                                setRightPaneClickListener(null);

                                setLeftPaneClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        show1stPage.run();
                                    }
                                });

                                showOval(2);

                            }
                        };
                        show1stPage.run();
                    }
                });
            }
        });
        //下の方を大きく表示する必要がある-----
        // Display Tutorial when the button is activated.
        // This hook is called whether a tutorial has been shown or not.
        Event.addOnEventListener("STATION_INFO__CHARGE_BUTTON__ENABLED", new Runnable() {
            @Override
            public void run() {
                // Posted, so the request runs in a later pass of the message queue rather than
                // inside the event dispatch.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tryShowingTutorial("STATION_INFO__CHARGE_BUTTON__ENABLED", new Runnable() {
                            // A field rather than a local so the walk callback below can assign
                            // it.
                            View tvCharge;
                            @Override
                            public void run() {
                                final ScrollView stationInfoScrollView = Controller.findViewById(R.id.lStationInfoScrollView);

                                // Keeps the first enabled view with id tvCharge found in the
                                // scroll view's tree.
                                Util.walkViewGroup(stationInfoScrollView, new Util.WalkViewGroupListener() {
                                    @Override
                                    public void callback(View child) {
                                        // Once a match is kept, later children are ignored.
                                        if(tvCharge != null) return;
                                        if(child.getId() == R.id.tvCharge && child.isEnabled()){
                                            tvCharge = child;
                                            L.d("tvCharge detected.");
                                        }
                                    }
                                });


                                // Without a match, no scrolling is done.
                                if (tvCharge != null){
                                    final View lStationInfoNav = Controller.findViewById(R.id.lStationInfo).findViewById(R.id.tvStationInfoNav);
                                    int[] locationStationInfoNav = new int[2];
                                    lStationInfoNav.getLocationOnScreen(locationStationInfoNav);
                                    float marginTop = 70;//画面上部との距離
                                    float marginTopPix = Util.dpToPixels(Controller.getActivity(), marginTop);
                                    // The button's top may sit no lower than 70 dp above the nav
                                    // view. Example: a nav top of 1570 px and 70 dp = 210 px at
                                    // density 3 give a limit of 1360 px.
                                    float chargeButtonTopLimit = locationStationInfoNav[1]-marginTopPix;

                                    int[] location = new int[2];
                                    tvCharge.getLocationOnScreen(location);
                                    float chargeButtonTop = location[1];

                                    if(chargeButtonTopLimit < chargeButtonTop ){
                                        // Continuing the example, a button top of 1600 px gives
                                        // 1600 - 1360 = 240, by which the view scrolls further
                                        // from where the user left it.
                                        int scroll = (int) (chargeButtonTop - chargeButtonTopLimit);
                                        stationInfoScrollView.scrollBy(0, scroll);
                                    }
                                }



								//Tutorialが一拍待つ。
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Set one queue pass later, after the scroll above; if no
                                        // enabled tvCharge was found, the hole call receives null.
                                        setMessage(R.layout.tutorial_message__station_info__charge);
                                        float dpHoleMargin = 15.0f;
                                        tutorialBackground.setHoleAndTouchView(tvCharge, null, dpHoleMargin);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        //下の方を大きく表示する必要がある-----
        Event.addOnEventListener("STATION_INFO__SPECIAL_DISCOUNT_TICKET", new Runnable() {
            @Override
            public void run() {
                tryShowingTutorial("STATION_INFO__SPECIAL_DISCOUNT_TICKET", new Runnable() {
                    @Override
                    public void run() {
                        // Lower message only.
                        setMessage(0,R.layout.tutorial_message__station_info__special_discount_ticket);
                        // The target arrives as the event's argument object, but is read when the
                        // tutorial displays, which is at least 300 ms after the event.
                        View view = (View)Event.getArgumentObject();
                        float dpHoleMargin = 15.0f;
                        tutorialBackground.setHoleAndTouchView(view, dpHoleMargin);
                    }
                });
            }
        });
        Event.addOnEventListener("TRIP_PLANNER_TUTORIAL1", new Runnable() {
            @Override
            public void run() {
                tryShowingTutorial("TRIP_PLANNER_TUTORIAL1", new Runnable() {
                    @Override
                    public void run() {
                        setMessage(R.layout.tutorial_message__trip_planner1);
                        // No view is passed to highlight, for these message-only tutorials.
                        tutorialBackground.setHoleAndTouchView(null);
                    }
                });
            }
        });
        Event.addOnEventListener("TRIP_PLANNER_TUTORIAL2", new Runnable() {
            @Override
            public void run() {
                tryShowingTutorial("TRIP_PLANNER_TUTORIAL2", new Runnable() {
                    @Override
                    public void run() {
                        setMessage(R.layout.tutorial_message__trip_planner2);
                        tutorialBackground.setHoleAndTouchView(null);
                    }
                });
            }
        });

        // Fires on either of two events and requires the reservation status box fragment. The
        // request is posted, then skipped for this event, not queued, if the SOC tutorial was the
        // last one scheduled directly and the overlay is still up.
        Event.addOnEventListener(new String[]{
                "ON_CLOSE_CONTENT", "SOC_INPUT_END",
        }, new Runnable() {//二つのタイミングを待つ

            @Override
            public void run() {
                //ReservationStatusBox setting
                if (findFragmentById(R.id.status_box_container) == null) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        L.d("showingTutorialName=" + showingTutorialName);
                        //SOCのチュートリアルが出ていてまだ消えていないならリターン
                        if (showingTutorialName != null && showingTutorialName.equals("TUTORIAL_SOC") && isShown()) {
                        } else {
                            L.d("Tutorial.showReservationStatusBox");
                            tryShowingTutorial("TUTORIAL_RESERVATION_STATUS_BOX", new Runnable() {
                                @Override
                                public void run() {
                                    setMessage(0, R.layout.tutorial_message__status_box);
                                    // The status box container is highlighted with a plain 15 as
                                    // margin.
                                    tutorialBackground.setHoleAndTouchView(Controller.findViewById(R.id.status_box_container), 15);
                                }
                            });
                        }
                    }
                });
            }
        });
        Event.addOnEventListener("MY_TICKET__SHOW_CURRENT", new Runnable() {
            @Override
            public void run() {
                tryShowingTutorial("MY_TICKET__SHOW_CURRENT", new Runnable() {
                    // Same two-page pattern as the station-info tutorial: pages are fields so they
                    // can refer to each other.
                    private Runnable show1stPage;
                    private Runnable show2ndPage;

                    @Override
                    public void run() {
                        final View lMyTicketPlugTypes = Controller.findViewById(R.id.lMyTicketPlugTypes);
                        final View lDummyNoTicketImageForTutorial = Controller.findViewById(R.id.lDummyNoTicketImageForTutorial);

                        show1stPage = new Runnable() {
                            @Override
                            public void run() {
                                setMessage(0,R.layout.tutorial_message__my_ticket1);
                                final float dpHoleMargin = 15.0f;
                                tutorialBackground.setHoleAndTouchView(lDummyNoTicketImageForTutorial,null,dpHoleMargin);//上げればいいってもんじゃない
                                setRightPaneClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        show2ndPage.run();
                                    }
                                });
                                setLeftPaneClickListener(null);//このページからは戻れないようにする
                                showOval(1);

                                {
                                    // The next-button binding is redone on each visit to page 1
                                    // because setMessage has just replaced the layout that holds
                                    // it.
                                    View tutorialButtonContainer = rootView.findViewWithTag("tutorial_button_next");
                                    tutorialButtonContainer.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            show2ndPage.run();
                                        }
                                    });
                                }
                            }
                        };
                        // Page 2 highlights the plug types view, offers the back pane only and
                        // lights the second oval.
                        show2ndPage = new Runnable() {
                            @Override
                            public void run() {
                                setMessage(0,R.layout.tutorial_message__my_ticket2);
                                final float dpHoleMargin = 15.0f;
                                tutorialBackground.setHoleAndTouchView(lMyTicketPlugTypes,null,dpHoleMargin);
                                setRightPaneClickListener(null);
                                setLeftPaneClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        show1stPage.run();
                                    }
                                });
                                showOval(2);
                            }
                        };
                        show1stPage.run();
                    }
                });
            }
        });
        Event.addOnEventListener("MY_TICKET__SHOW_PAST", new Runnable() {
            @Override
            public void run() {
                tryShowingTutorial("MY_TICKET__SHOW_PAST", new Runnable() {
                    @Override
                    public void run() {
                        setMessage(R.layout.tutorial_message__my_ticket_past);
                        tutorialBackground.setHoleAndTouchView(null);
                    }
                });
            }
        });
        Event.addOnEventListener("DISCOUNT_TIMETABLE", new Runnable() {
            @Override
            public void run() {
                tryShowingTutorial("DISCOUNT_TIMETABLE", new Runnable() {
                    @Override
                    public void run() {
                        setMessage(R.layout.tutorial_message__discount_timetable);
                        tutorialBackground.setHoleAndTouchView(null);
                    }
                });
            }
        });
        {
            Event.addOnEventListener(getString(R.string.STATS), new Runnable() {
                @Override
                public void run() {
                }
            });
            // Event name and saved key differ: this tutorial's flag is stored as
            // TUTORIAL_NAVIGATION_HISTORY.
            Event.addOnEventListener(getString(R.string.NAVIGATION_HISTORY), new Runnable() {//ナビ履歴
                @Override
                public void run() {
                    tryShowingTutorial("TUTORIAL_NAVIGATION_HISTORY", new Runnable() {//KEY:name
                        @Override
                        public void run() {
                            setMessage(R.layout.tutorial_message__navigation_history);
                            tutorialBackground.setHoleAndTouchView(null);
                        }
                    });
                }
            });
            Event.addOnEventListener( "RECOMMENDED_STATIONS__SHOW", new Runnable() {
                @Override
                public void run() {
                        tryShowingTutorial("RECOMMENDED_STATIONS__SHOW", new Runnable() {
                        private Runnable show1stPage;
                        private Runnable show2ndPage;
                        @Override
                        public void run() {
                            // Page 1 highlights the tutorial frame view and page 2 the choose
                            // view; navigation follows the same two-page pattern as above.
                            final View the1st = Controller.findViewById(R.id.recommended_station__station__tutorial_frame);
                            final View the2nd = Controller.findViewById(R.id.recommended_station__station__choose);

                            show1stPage = new Runnable() {
                                @Override
                                public void run() {
                                    setMessage(0,R.layout.tutorial_message__recommended_stations1);
                                    final float dpHoleMargin = 15.0f;
                                    tutorialBackground.setHoleAndTouchView(the1st,null,dpHoleMargin);//上げればいいってもんじゃない
                                    setRightPaneClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            show2ndPage.run();
                                        }
                                    });
                                    setLeftPaneClickListener(null);
                                    showOval(1);
                                    {
                                        View tutorialButtonContainer = rootView.findViewWithTag("tutorial_button_next");
                                        tutorialButtonContainer.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                show2ndPage.run();
                                            }
                                        });
                                    }
                                }
                            };
                            show2ndPage = new Runnable() {
                                @Override
                                public void run() {
                                    setMessage(0,R.layout.tutorial_message__recommended_stations2);
                                    final float dpHoleMargin = 15.0f;
                                    tutorialBackground.setHoleAndTouchView(the2nd,null,dpHoleMargin);
                                    setRightPaneClickListener(null);
                                    setLeftPaneClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            show1stPage.run();
                                        }
                                    });
                                    showOval(2);
                                }
                            };
                            show1stPage.run();
                        }
                    });
                }
            });
        }
    }

    /**
     * Public entry that needs no event; a single page with no view passed to highlight.
     */
    public void showReservationListTutorial() {
        L.d("Tutorial.showReservationListTutorial");
        tryShowingTutorial("TUTORIAL_RESERVATION_LIST", new Runnable() {
            @Override
            public void run() {
                setMessage(R.layout.tutorial_message__reservation_list);
                tutorialBackground.setHoleAndTouchView(null);
            }
        });
    }

    /**
     * Two-page tutorial over a charger-info view the caller supplies. All targets are looked up
     * inside lRootWizard rather than through Controller.
     */
    public void tryShowChargerInfoTutorial(final View lRootWizard) {
        L.d("Tutorial.tryShowChargerInfoTutorial");
        tryShowingTutorial("TUTORIAL_CHARGER_INFO", new Runnable() {
            private Runnable show1stPage;
            private Runnable show2ndPage;

            @Override
            public void run() {
                final View hole1 = lRootWizard.findViewById(R.id.tvLatLng);
                final View hole2 = lRootWizard.findViewById(R.id.lChargingSessionsHeaderContainer);
                final View historyContainer = lRootWizard.findViewById(R.id.lChargingSessionsHistoryContainer);

                // 始めから履歴の位置までスクロールする
                ScrollView svChargerInfo = lRootWizard.findViewById(R.id.svChargerInfo);

                // getTop is relative to the container's parent. Example: a top of 900 px with 15
                // dp = 30 px at density 2 scrolls to 870 px, leaving a small gap above the
                // history. The scroll happens once, before page 1 is drawn.
                int chargingSessionsHistoryContainerTop = historyContainer.getTop();
                float offset = Util.dpToPixels(Controller.getActivity(), 15.0f);
                int scrollToY = (int)(chargingSessionsHistoryContainerTop - offset);
                svChargerInfo.scrollTo(0, scrollToY);

                show1stPage = new Runnable() {
                    @Override
                    public void run() {
                        setMessage(0,R.layout.tutorial_message__charger_info1);
                        final float dpHoleMargin = 15.0f;
                        tutorialBackground.setHoleAndTouchView(hole1,null,dpHoleMargin);//上げればいいってもんじゃない
                        setRightPaneClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show2ndPage.run();
                            }
                        });
                        setLeftPaneClickListener(null);
                        showOval(1);
                        {
                            View tutorialButtonContainer = rootView.findViewWithTag("tutorial_button_next");
                            tutorialButtonContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    show2ndPage.run();
                                }
                            });
                        }
                    }
                };
                show2ndPage = new Runnable() {
                    @Override
                    public void run() {
                        // Page 2 puts text both above and below the header container.
                        setMessage(R.layout.tutorial_message__charger_info2,R.layout.tutorial_message__charger_info2_under);
                        float dpHoleMargin = 15.0f;
                        tutorialBackground.setHoleAndTouchView(hole2,null,dpHoleMargin);
                        setRightPaneClickListener(null);
                        setLeftPaneClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show1stPage.run();
                            }
                        });
                        showOval(2);
                    }
                };
                show1stPage.run();
            }
        });
    }
    /**
     * The hole is set before the messages here, the reverse of the other tutorials; its 30 dp
     * margin is the widest hole margin in this class.
     */
    public void tryShowChargerInfoFormTutorial(final View view) {
        L.d("Tutorial.tryShowChargerInfoFormTutorial");
        tryShowingTutorial("TUTORIAL_CHARGER_INFO_FORM", new Runnable() {
            @Override
            public void run() {
                float dpHoleMargin = 30;
                tutorialBackground.setHoleAndTouchView(view, null,dpHoleMargin);
                setMessage(R.layout.tutorial_message__charger_info__form, R.layout.tutorial_message__charger_info__form_under);
            }
        });
    }

    /**
     * Wraps the request in a Runnable that is run at once, so it behaves as a direct call. Page 1
     * highlights the given view and page 2 its parent, cast to View.
     */
    public void showCongestionStatusListTutorial1(final View view) {
        L.d("Tutorial.showCongestionStatusListTutorial1");
        new Runnable(){
            @Override
            public void run (){
                tryShowingTutorial("TUTORIAL_CONGESTION_STATUS_LIST1", new Runnable()
                {
                    private Runnable show1stPage;
                    private Runnable show2ndPage;

                    @Override
                    public void run ()
                    {
                        final View the1st = view;
                        final View the2nd = (View)view.getParent();

                        show1stPage = new Runnable() {
                            @Override
                            public void run() {
                                setMessage(0,R.layout.tutorial_message__congestion_status_list1);
                                final float dpHoleMargin = 15.0f;
                                tutorialBackground.setHoleAndTouchView(the1st,null,dpHoleMargin);
                                setRightPaneClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        show2ndPage.run();
                                    }
                                });
                                setLeftPaneClickListener(null);
                                showOval(1);
                                {
                                    View tutorialButtonContainer = rootView.findViewWithTag("tutorial_button_next");
                                    tutorialButtonContainer.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            show2ndPage.run();
                                        }
                                    });
                                }
                            }
                        };
                        show2ndPage = new Runnable() {
                            @Override
                            public void run() {
                                setMessage(0,R.layout.tutorial_message__congestion_status_list2);
                                final float dpHoleMargin = 15.0f;
                                tutorialBackground.setHoleAndTouchView(the2nd,dpHoleMargin);
                                setRightPaneClickListener(null);
                                setLeftPaneClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        show1stPage.run();
                                    }
                                });
                                showOval(2);
                            }
                        };
                        show1stPage.run();
                    }
                });
            }
        }.run();

    }

    /**
     * Single page around the given view with a 15 dp margin and the message below only.
     */
    public void showCongestionStatusWeeklyTutorial(final View view) {
        L.d("Tutorial.showCongestionStatusWeeklyTutorial");
        tryShowingTutorial("TUTORIAL_CONGESTION_STATUS_WEEKLY", new Runnable()
        {
            @Override
            public void run ()
            {
                setMessage(0,R.layout.tutorial_message__congestion_status_weekly);
                final float dpHoleMargin = 15.0f;
                tutorialBackground.setHoleAndTouchView(view,dpHoleMargin);
            }
        });
    }
}
