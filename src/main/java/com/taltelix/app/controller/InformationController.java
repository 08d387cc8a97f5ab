/*
 * Shows up to three unread notices as a stack of cards over the screen, fetched from the notice
 * list API. The user can tap a card to open its article or swipe it away to mark it read. init
 * must run first; showOrUpdate then fetches in the background, picks notices by display_order,
 * rebuilds the card views and can fade the overlay in. Swiping animates the remaining cards, the
 * header and the backgrounds into place and, for a logged-in user, adds the notice id to a
 * per-user read set pruned to the latest fetch. Card images download asynchronously into a shared
 * static cache.
 */
package com.taltelix.app.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.util.L;
import com.taltelix.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformationController extends AppController {

    private static final String READ_INFORMATION = "READ_INFORMATION";
    private static final int MAX_ENTRY_COUNT = 3;
    private static final int CONTAINER_VIEW_ID = R.id.lInformationContainer;
    /**
     * Overlay root. Its first child is kept across updates, and every later child is a card or
     * card background added by showOrUpdate.
     */
    private ViewGroup rootView;
    /**
     * Parallel lists indexed alike, with the top card at index 0: entries[i] is the card view,
     * entryBackgrounds[i] its background and entryObjects[i] its notice JSON. A dismissal removes
     * the same index from all three.
     */
    List<View> entries = new ArrayList<>();
    List<View> entryBackgrounds = new ArrayList<>();
    List<JSONObject> entryObjects = new ArrayList<>();
    /**
     * Ids of every notice in the latest successful fetch, read or not. It is used to prune the
     * stored read set.
     */
    Set<String> entryIds = new HashSet<>();
    /**
     * Static, so downloaded images are shared across instances and across updates. Entries are
     * only ever added here. Synchronized, as downloads write it while the UI thread reads it.
     */
    private static Map<String, Bitmap> imageCache = Collections.synchronizedMap(new HashMap<>());

    public InformationController() {

    }

    /**
     * Must be called before showOrUpdate, which does nothing while rootView is null. Both the
     * close button and a tap on the overlay itself fade it out, and the overlay starts hidden.
     */
    public void init() {
        rootView = createView(R.layout.information__main, (ViewGroup) findViewById(CONTAINER_VIEW_ID));
        Util.applyFonts(rootView);
        rootView.findViewById(R.id.lClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        rootView.setVisibility(View.GONE);
    }

    public void showOrUpdate(final boolean show) {
        if (rootView == null) {
            return;
        }
        // No notices are fetched until hasShown reports the driving range tutorial. Until then
        // each call fades the overlay out and returns.
        if (App.tutorialController == null || !App.tutorialController.hasShown("TUTORIAL_DRIVING_RANGE", false)) {
            close();
            return;
        }

        App.webApiClient.asyncRequest(new WebApiTask() {
                                          // Filled off the UI thread and taken over in
                                          // onSuccess, so the entries on screen keep their lists
                                          // until then, and after a failed fetch.
                                          Set<String> fetchedIds = new HashSet<>();
                                          List<JSONObject> fetchedObjects = new ArrayList<>();

                                          @Override
                                          public String doRequest() throws Exception {
                                              String result = App.webApiClient.noticeList();
                                              JSONArray array = new JSONObject(result).getJSONArray("objects");
                                              Set<String> readIds = loadSharedStringSetByUser(READ_INFORMATION);
                                              // The outer index i does two jobs: it records the
                                              // i-th notice's id, so fetchedIds gets every id
                                              // whatever is picked, and it selects display_order i
                                              // + 1 in the inner pass. Notices are therefore taken
                                              // in display_order 1, 2, 3 and on up to the array
                                              // length, and a missing order defaults to 100. For
                                              // example, with orders 2, 1 and 5, i = 0 picks order
                                              // 1, i = 1 picks order 2, and order 5 exceeds the
                                              // array length and is never picked.
                                              for (int i = 0; i < array.length(); i++) {
                                                  fetchedIds.add(array.getJSONObject(i).getString("id"));
                                                  for (int j = 0; j < array.length(); j++) {
                                                      JSONObject obj = array.getJSONObject(j);
                                                      int displayOrder = obj.optInt("display_order", 100);
                                                      if (displayOrder != i + 1) {
                                                          continue;
                                                      }
                                                      // Reaching the cap ends only the inner pass. The
                                                      // outer loop keeps running, so the remaining ids
                                                      // still reach fetchedIds.
                                                      if (fetchedObjects.size() == MAX_ENTRY_COUNT) {
                                                          break;
                                                      }
                                                      // Read notices are skipped without using a slot, so
                                                      // unread notices later in display order fill the
                                                      // stack instead.
                                                      if (readIds.contains(obj.getString("id"))) {
                                                          continue;
                                                      }
                                                      fetchedObjects.add(obj);
                                                  }
                                              }

                                              return null;
                                          }

                                          @Override
                                          public void onSuccess(String result) {
                                              // Replaced rather than refilled, so repeated updates
                                              // do not pile up entries from earlier fetches.
                                              entryIds = fetchedIds;
                                              entryObjects = fetchedObjects;
                                              entries.clear();
                                              entryBackgrounds.clear();
                                              // The drawer count is the number of unread notices
                                              // picked, at most three. It is updated even when
                                              // none remain.
                                              App.navigationDrawerController.updateInformationCount(entryObjects.size());
                                              if (entryObjects.size() == 0) {
                                                  rootView.setVisibility(View.GONE);
                                                  return;
                                              }
                                              // Removes the cards and backgrounds of the previous
                                              // update and keeps only the first child.
                                              while (rootView.getChildCount() > 1) {
                                                  rootView.removeViewAt(1);
                                              }

                                              for (JSONObject obj : entryObjects) {
                                                  int no = entryObjects.indexOf(obj);
                                                  LayoutInflater inflater = LayoutInflater.from(getActivity());
                                                  View entry = inflater.inflate(R.layout.information__entry, rootView, false);
                                                  View entryBg = inflater.inflate(R.layout.information__entry_bg, rootView, false);
                                                  ((TextView) entry.findViewById(R.id.tvTitle)).setText(obj.optString("title"));
                                                  ((TextView) entry.findViewById(R.id.tvOverview)).setText(obj.optString("overview"));
                                                  Util.applyFonts(entry);
                                                  // Stacks cards upward from the bottom one, each 80
                                                  // dp above the next. With three entries, index 0
                                                  // gets -160 dp, index 1 gets -80 dp and index 2 gets
                                                  // 0.
                                                  float transY = -getEntryHeight() * (entryObjects.size() - no - 1);
                                                  entry.setTranslationY(transY);
                                                  entryBg.setTranslationY(transY);
                                                  L.d("InformationController transY=" + transY);
                                                  // Only the bottom card and its background get the
                                                  // bottom drawables.
                                                  if(no == entryObjects.size() - 1) {
                                                      entry.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.information__entry__bottom));
                                                      entryBg.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.information__entry_bg__bottom));
                                                  }
                                                  ImageView iv = entry.findViewById(R.id.ivEntry);
                                                  loadImage(iv, obj.optString("image_url"));
                                                  entries.add(entry);
                                                  entryBackgrounds.add(entryBg);
                                                  setEntryEvent(entry, obj);
                                              }

                                              // All backgrounds are added before any card, so
                                              // every card draws above every background.
                                              for (View v : entryBackgrounds) {
                                                  rootView.addView(v);
                                              }
                                              for (View v : entries) {
                                                  rootView.addView(v);
                                              }
                                              // Lifts the header above the top card by one entry
                                              // height per card, for example -240 dp for three
                                              // cards.
                                              rootView.findViewById(R.id.lInformationHeader).setTranslationY(-getEntryHeight() * entries.size());
                                              // With show false the views are rebuilt but the
                                              // overlay keeps its current visibility.
                                              if(show) {
                                                  open();
                                              }
                                          }

                                          // A failed fetch leaves the lists and views of the
                                          // previous update untouched.
                                          @Override
                                          public void onError(String message) {

                                          }
                                      }

        );

    }

    /**
     * Fixed card height of 80 dp converted to pixels, the unit of every vertical offset in this
     * class.
     */
    private float getEntryHeight() {
        return Util.dpToPixels(getActivity(), 80);
    }

    /**
     * Downloads off the UI thread unless the URL is already cached, then sets the image on the UI
     * thread from the cache.
     */
    private void loadImage(final ImageView iv, final String url) {
        if (url == null) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // A cached URL is not downloaded again, and onPostExecute still sets the cached
                // bitmap.
                if (imageCache.containsKey(url)) {
                    return null;
                }
                try {
                    URL imageUrl = new URL(url);
                    L.d("start load url:" + url);
                    InputStream in = imageUrl.openStream();
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    // Whatever decodeStream returns is stored under the URL, so onPostExecute
                    // finds the key whenever no exception was thrown.
                    imageCache.put(url, bitmap);
                    L.d("finish load url:" + url);
                } catch (IOException e) {
                    L.e(e);
                    Crashlytics.logException(e);
                } catch (OutOfMemoryError e) {
                    L.e(e);
                    Crashlytics.logException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(null);
                // After a failed download there is no cache entry, so the ImageView keeps its
                // previous image and only a log line is recorded.
                if (!imageCache.containsKey(url)) {
                    Crashlytics.log("Not found key in imageCache. url:" + url);
                    return;
                }
                iv.setImageBitmap(imageCache.get(url));
            }
        }.execute();
    }

    private void open() {
        Util.fadeIn(rootView);
    }

    private void close() {
        Util.fadeOut(rootView);
    }

    /**
     * Handles drag, tap and swipe-to-dismiss for one card. The start values belong to each card,
     * because every card gets its own listener.
     */
    private void setEntryEvent(final View view, final JSONObject obj) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startTranslationX;
            private long startTime;

            // Duration of the vertical shifts; the dismissed card slides out over FALL_TIME + 100
            // ms.
            private static final int FALL_TIME = 200;//ms

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every event is consumed (true), so touches on an entry never reach the
                // backdrop's close handler. An entry already dismissed and still sliding away
                // takes no more touches.
                if (!entries.contains(view)) {
                    return true;
                }
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the card itself moves during the
                        // drag, which would shift coordinates measured relative to the view.
                        startX = motionEvent.getRawX();
                        startTranslationX = view.getTranslationX();
                        startTime = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float diffX = motionEvent.getRawX() - startX;
                        float newTransX = startTranslationX + diffX;
                        // Only horizontal movement follows the finger; vertical drag is ignored.
                        view.setTranslationX(newTransX);
                        break;

                    case MotionEvent.ACTION_UP:
                        float width = view.getWidth();
                        float transX = view.getTranslationX();
                        float absTransX = Math.abs(transX);
                        // A release within 1 px of the rest position counts as a tap, which opens
                        // article_url when the notice has one.
                        if (absTransX < 1) {
                            String url = obj.optString("article_url", null);
                            if (url == null) {
                                return true;
                            }
                            openURL(url);
                            return true;
                        }
                        //速度算出
                        float v = absTransX / (System.currentTimeMillis() - startTime);
                        boolean delete = (absTransX > width / 2) || (v > 1);
                        if (!delete) {
                            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", transX, 0);
                            anim.setDuration(100);
                            anim.start();
                        } else {
                            // The target is twice the width in the swipe direction. For example,
                            // transX -300 on a 1000 px card goes to -2000, taking the card fully
                            // off screen before it is hidden.
                            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", transX, transX * 2 * width / absTransX);
                            anim.setDuration(FALL_TIME + 100);
                            anim.start();
                            anim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    view.setVisibility(View.INVISIBLE);
                                }
                            });

                            int no = entries.indexOf(view);
                            View header = rootView.findViewById(R.id.lInformationHeader);
                            float headerTransY = header.getTranslationY();
                            // Removing the last card moves the header down five entry heights and
                            // closes the overlay when that animation ends. Otherwise the header
                            // moves down one entry height to follow the shorter stack.
                            boolean hide = entries.size() == 1;
                            float shift = getEntryHeight();
                            if(hide) {
                                shift = getEntryHeight() * 5;
                            }
                            ObjectAnimator headerAni = ObjectAnimator.ofFloat(header, "translationY", headerTransY, headerTransY + shift);
                            headerAni.setDuration(FALL_TIME);
                            headerAni.start();
                            if(hide) {
                                headerAni.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        close();
                                    }
                                });
                            }
                            final View entryBg = entryBackgrounds.get(no);
                            float bgTransY = entryBg.getTranslationY();
                            // The dismissed background slides down by the same shift unless it is
                            // the bottom one of several cards, in which case it stays in place.
                            // Either way it is hidden when its animation ends.
                            float deleteBgTransY = bgTransY + (entries.size() <= 1 || no != entries.size() - 1 ? shift : 0);
                            ObjectAnimator deleteBgAni = ObjectAnimator.ofFloat(entryBg, "translationY", bgTransY, deleteBgTransY);
                            deleteBgAni.setDuration(FALL_TIME);
                            deleteBgAni.start();
                            deleteBgAni.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    entryBg.setVisibility(View.INVISIBLE);
                                }
                            });

                            // Cards above the dismissed one, those with indices below no, each
                            // drop one entry height to close the gap. Cards below it keep their
                            // places.
                            for(int i = 0; i < no; i++) {
                                final View upperEntry = entries.get(i);
                                float upperTransY = upperEntry.getTranslationY();
                                ObjectAnimator upperAni = ObjectAnimator.ofFloat(upperEntry, "translationY", upperTransY, upperTransY + getEntryHeight());
                                upperAni.setDuration(FALL_TIME);
                                upperAni.start();


                                final View upperEntryBg = entryBackgrounds.get(i);
                                // The background starts from its card's offset, since each pair
                                // got the same translation in showOrUpdate and they are shifted
                                // together here.
                                ObjectAnimator upperEntryBgAni = ObjectAnimator.ofFloat(upperEntryBg, "translationY", upperTransY, upperTransY + getEntryHeight());
                                upperEntryBgAni.setDuration(FALL_TIME);
                                upperEntryBgAni.start();
                                // When the bottom card is dismissed, the card just above becomes
                                // the bottom one and gets the bottom drawables once it has moved.
                                if(no == entries.size() - 1 && i == no - 1) {
                                    upperEntryBgAni.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            upperEntry.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.information__entry__bottom));
                                            upperEntryBg.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.information__entry_bg__bottom));
                                        }
                                    });
                                }
                            }

                            // The lists are updated at once, before the animations end, so the
                            // dismissed card stops taking touches and later swipes index only the
                            // remaining cards.
                            entries.remove(view);
                            entryBackgrounds.remove(no);
                            JSONObject delObj = entryObjects.remove(no);

                            App.navigationDrawerController.updateInformationCount(entryObjects.size());
                            // Read state is stored only for logged-in users. Otherwise a dismissed
                            // notice is picked again on the next fetch.
                            if(!App.isLogined) {
                                return true;
                            }
                            try {
                                Set<String> readIds = loadSharedStringSetByUser(READ_INFORMATION);
                                String id = delObj.getString("id");
                                if(!readIds.contains(id)) {
                                    readIds.add(id);
                                }
                                // Keeps only ids from the latest fetch, so ids of notices the
                                // server no longer lists drop out of the stored set instead of
                                // piling up.
                                HashSet<String> keptIds = new HashSet<>();
                                for(String key : readIds) {
                                    if(entryIds.contains(key)) {
                                        keptIds.add(key);
                                    }
                                }
                                saveSharedStringSetByUser(READ_INFORMATION, keptIds);
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }

                        break;
                }
                return true;
            }
        });
    }

}
