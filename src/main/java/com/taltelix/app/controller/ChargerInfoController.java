/*
 * Shows a charger's information screen: asset name, coordinates, a rotating photo carousel, a
 * per-date charging history, and a failure report form that is visible only when a geofence check
 * reports the car within range. show runs the geofence request in the background, and showUI runs
 * after it succeeds or fails, so inRange must be settled before any view is built. showUI inflates
 * the layout, connects the failure type and description pickers to one shared send-button check,
 * then requests the history, which createHistoryView groups by local date. ChargerImageManager
 * loads photos into a static per-site cache and auto-advances the pager, and close stops its timer
 * before hiding the screen.
 */
package com.taltelix.app.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.model.Charger;
import com.taltelix.app.model.Station;
import com.taltelix.app.viewpager.ViewPagerIndicator;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargerInfoController extends AppController {

    /**
     * Charger being shown; set by show and read later by every click handler and background task.
     */
    private Charger charger;
    /**
     * True only when the geofence check returns result 0. It is reset on each show, so a
     * logged-out user or a failed request leaves the report form hidden.
     */
    private boolean inRange;
    /**
     * Created anew by each showUI call. close dereferences it, so close is only valid after showUI
     * has run.
     */
    private ChargerImageManager chargerImageManager;

    /**
     * A logged-out user gets the screen at once without the geofence call. Otherwise the car
     * position and site id are sent, and the UI is built on either outcome.
     */
    public void show(final Charger charger) {
        this.inRange = false;
        this.charger = charger;

        if (!App.isLogined) {
            showUI();
            return;
        }

        App.webApiClient.asyncRequest(new WebApiTask() {
            @Override
            public String doRequest() throws Exception {
                String response = App.webApiClient.stationGeoFence(App.mapController.getCarPosition(), charger.getStation().getSite().getSiteId());
                JSONObject object = new JSONObject(response);
                JSONObject objects = object.getJSONObject("objects");
                int result = objects.getInt("result");
                // Any other result, or a parse exception that sends the task to onError, leaves
                // inRange false.
                if (0 == result) {
                    inRange = true;
                }

                return null;
            }

            @Override
            public void onSuccess(String result) {
                showUI();
            }

            @Override
            public void onError(String message) {
                showUI();
            }
        });
    }

    /**
     * Stops the carousel's auto-advance before the header and container are closed.
     */
    private void close() {
        chargerImageManager.stop();
        closeHeaderBar();
        closeContainer();
    }

    /**
     * Builds the whole screen from charger and inRange; both must already be set by show.
     */
    private void showUI() {

        showHeaderBar("Charger Information", new Runnable() {
            public void run() {
                close();
            }
        });

        showContainer(R.layout.charger_info);

        final View rootView = findViewById(R.id.lRootWizard);

        chargerImageManager = new ChargerImageManager();
        chargerImageManager.init(charger);

        // The badge shows only when level is exactly the string "1"; INVISIBLE keeps its space in
        // the layout, unlike GONE.
        rootView.findViewById(R.id.ivBadge).setVisibility(charger.level.equals("1") ? View.VISIBLE : View.INVISIBLE);

        ((TextView)rootView.findViewById(R.id.tvAssetId)).setText(charger.assetName);
        setPosition(charger.getStation().getSite().location);

        // GONE removes the report form from the layout entirely when the car is not in range.
        rootView.findViewById(R.id.lReportForm).setVisibility(inRange ? View.VISIBLE : View.GONE);

        final TextView tvFailureType = rootView.findViewById(R.id.tvFailureType);
        final TextView tvDescription = rootView.findViewById(R.id.tvDescription);
        final View tvSend = rootView.findViewById(R.id.tvSend);

        // Send is enabled only when both the failure type and the description are non-empty;
        // otherwise it is disabled and drawn at half opacity. It runs once now for the initial
        // empty state, and again after each picker returns.
        final Runnable updateSendButton = new Runnable() {
            @Override
            public void run() {
                if (tvFailureType.getText().equals("") || tvDescription.getText().equals("")) {
                    tvSend.setEnabled(false);
                    tvSend.setAlpha(0.5f);
                } else {
                    tvSend.setEnabled(true);
                    tvSend.setAlpha(1f);
                }
            }
        };

        updateSendButton.run();

        rootView.findViewById(R.id.lFailureType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SlideListController slt = new SlideListController();
                slt.setTitle("Reasons for a failure to charge");
                slt.setItems(new String[]{"Charger Cable/Plug Problem", "Charger Display/Operation Problem", "SmartPhone App Charge Activation Problem", "Other Problem"});
                String selected = tvFailureType.getText().toString();
                // Passes false instead of the empty string when no type has been chosen yet;
                // otherwise passes the current text.
                slt.setDefaultValue(selected.equals("") ? false : selected);
                slt.open(new SlideController.OnSelectedListener() {
                    @Override
                    public void onSelected(final Object value) {
                        // A null value leaves the current choice and the button state unchanged.
                        if (null == value) {
                            return;
                        }
                        tvFailureType.setText(value.toString());
                        updateSendButton.run();
                    }
                });
            }
        });

        tvDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SlideEditTextController slt = new SlideEditTextController();
                slt.setTitle("Failure Description");
                slt.setValue(tvDescription.getText());
                slt.open(new SlideController.OnSelectedListener() {
                    @Override
                    public void onSelected(final Object value) {
                        // The keyboard is hidden before the edited text is copied back and the
                        // send button is rechecked.
                        Util.hideKeyboard(getActivity());
                        tvDescription.setText(value.toString());
                        updateSendButton.run();
                    }
                });
            }
        });

        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String failureType = tvFailureType.getText().toString();
                // The checkbox and the description are read inside doRequest, so the values sent
                // are those present when the request runs.
                final CheckBox cbAddMail = findViewById(R.id.cbAddMail);

                App.webApiClient.asyncRequest(new WebApiTask() {
                    @Override
                    public String doRequest() throws Exception {
                        App.webApiClient.sendFailureMessage(charger.getStation().id, failureType, tvDescription.getText().toString(), cbAddMail.isChecked());
                        return null;
                    }

                    @Override
                    public void onSuccess(String result) {
                        // On success the screen closes after the alert. On error only the message
                        // is shown, and the form stays open with its contents.
                        alert("Thank You for Your Reporting", "We've received your report.\nThank you for your reporting.");
                        close();
                    }

                    @Override
                    public void onError(String message) {
                        alert("Error", message);
                    }
                });
            }
        });

        // The form tutorial is tried only when the form is visible; the general tutorial is tried
        // every time.
        if (inRange) {
            App.tutorialController.tryShowChargerInfoFormTutorial(rootView.findViewById(R.id.lFailureType));
        }
        App.tutorialController.tryShowChargerInfoTutorial(rootView);

        tryShowChargingHistory();
    }

    /**
     * Keeps the history section hidden until data arrives. onError does nothing, so a failed
     * request leaves the section hidden.
     */
    private void tryShowChargingHistory() {
        final ViewGroup lHistoryContainer = findViewById(R.id.lHistoryContainer);
        lHistoryContainer.setVisibility(View.GONE);

        App.webApiClient.asyncRequest(new WebApiTask() {
            // Filled by doRequest and read by onSuccess on the same task object. Each call creates
            // a new task, so entries never accumulate across calls.
            private List<JSONObject> histories = new ArrayList<>();

            @Override
            public String doRequest() throws Exception {
                Station station = charger.getStation();
                String response = App.webApiClient.chargerHistoryStatus(station.siteId, station.id);
                JSONObject object = new JSONObject(response);
                JSONObject objects = object.getJSONObject("objects");
                JSONArray histories = objects.getJSONArray("histories");
                for (int i = 0; i < histories.length(); i++) {
                    this.histories.add(histories.getJSONObject(i));
                }
                return null;
            }

            @Override
            public void onSuccess(String result) {
                createHistoryView(histories);
                lHistoryContainer.setVisibility(View.VISIBLE);

                // The visible display frame is the part of the window not covered by system
                // decorations such as the status bar.
                Rect visibleFrame= new Rect();
                Window window= getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

                int screenHeight = visibleFrame.bottom - visibleFrame.top;
                View view = findViewById(R.id.svChargerInfo);
                int[] locations = new int[2];
                view.getLocationOnScreen(locations);

                // Stretches the history list to the bottom of the visible frame. For example, with
                // a frame from 24 to 1920 and the scroll view at screen y 600, the height is 1896
                // - (600 - 24) = 1320 px.
                int height = (screenHeight - (locations[1] - visibleFrame.top));
                // The computed pixel height is applied to the history's nested scroll view as a
                // fixed height.
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                View nsvChargingSessionsHistory = findViewById(R.id.nsvChargingSessionsHistory);
                nsvChargingSessionsHistory.setLayoutParams(layout);
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    /**
     * Groups entries under one section per local date, in order of first appearance, because
     * LinkedHashMap keeps insertion order. For example, entries on days A, A and B give two
     * sections, A with two rows and B with one. Success and failure counts are found by rescanning
     * the full list each time a new date appears.
     */
    private void createHistoryView(List<JSONObject> histories) {
        final List<View> buttonList = new ArrayList<>();
        Map<String, ViewGroup> historiesByDate = new LinkedHashMap<>();
        final ViewGroup historyContainer = findViewById(R.id.lHistoryContainer);
        ViewGroup historyContainerBody = historyContainer.findViewById(R.id.lHistoryContainerBody);

        // Newest entry time in seconds; it stays 0 when the list is empty.
        double maxTime = 0;

        for(JSONObject history : histories) {
            String date = getHistoryDate(history);
            if (!historiesByDate.containsKey(date)) {
                ViewGroup vDate = createView(R.layout.charging_sessions_history__date);
                ViewGroup lHistories = vDate.findViewById(R.id.lHistories);
                historiesByDate.put(date, lHistories);

                ((TextView)vDate.findViewById(R.id.tvHistoryDate)).setText(date);
                // result_code 0 counts as success. optInt returns 0 for a missing code, so such
                // entries are also counted as successes and get the success icon.
                int successCount = 0;
                int failureCount = 0;
                for (JSONObject o : histories) {
                    if (date.equals(getHistoryDate(o))) {
                        if (0 == o.optInt("result_code")) {
                            successCount++;
                        } else {
                            failureCount++;
                        }
                    }
                }

                ((TextView)vDate.findViewById(R.id.tvHistorySuccessCount)).setText(String.valueOf(successCount));
                ((TextView)vDate.findViewById(R.id.tvHistoryFailureCount)).setText(String.valueOf(failureCount));
                // Each date section starts expanded with its toggle activated; a click flips the
                // activated state and shows or hides that section's rows to match.
                final View ibToggleButton = vDate.findViewById(R.id.ibToggleButton);
                ibToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setActivated(!v.isActivated());
                        lHistories.setVisibility(v.isActivated() ? View.VISIBLE : View.GONE);
                    }
                });
                lHistories.setVisibility(View.VISIBLE);
                ibToggleButton.setActivated(true);
                buttonList.add(ibToggleButton);
                historyContainerBody.addView(vDate);
            }

            // Each entry is appended under the section of its date, whether that section was just
            // created or found in the map.
            ViewGroup lHistories = historiesByDate.get(date);
            ViewGroup vHistory = createView(R.layout.charging_sessions_history__history);
            ((ImageView)vHistory.findViewById(R.id.ivHistoryStatus)).setImageDrawable(getDrawable(history.optInt("result_code") == 0 ? R.drawable.session_success : R.drawable.session_error));
            // t is seconds since the epoch as a double, scaled to milliseconds for Date. A missing
            // t makes optDouble return NaN, which casts to 0L, so the time shown is the epoch.
            double time = history.optDouble("t");
            String timeString = AppUtil.dateToLocalTimeString(new Date((long)(time * 1000)));
            ((TextView)vHistory.findViewById(R.id.tvHistoryTime)).setText(timeString);
            maxTime = Math.max(time, maxTime);

            TextView tvHistoryStatus = vHistory.findViewById(R.id.tvHistoryStatus);
            tvHistoryStatus.setText(history.optString("result_description"));
            if (history.optInt("result_code") != 0) {
                tvHistoryStatus.setTextColor(getColor(R.color.tomato_two));
            }
            lHistories.addView(vHistory);
        }

        // Toggle-all flips its own state, then clicks only those date toggles whose state differs.
        // For example, with A expanded and B collapsed, switching to off clicks only A, leaving
        // every section collapsed.
        final View ibToggleAllButton = findViewById(R.id.ibToggleAllButton);
        ibToggleAllButton.setActivated(true);
        ibToggleAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setActivated(!v.isActivated());
                for(View btn : buttonList) {
                    if (btn.isActivated() != v.isActivated()) {
                        btn.performClick();
                    }
                }
            }
        });

        View tvUpto50 = historyContainer.findViewById(R.id.tvUpto50);
        View tvLastUseIsOverAMonthAgo = historyContainer.findViewById(R.id.tvLastUseIsOverAMonthAgo);
        View tvNoActivationData = historyContainer.findViewById(R.id.tvNoActivationData);

        tvUpto50.setVisibility(View.GONE);
        tvLastUseIsOverAMonthAgo.setVisibility(View.GONE);
        tvNoActivationData.setVisibility(View.GONE);

        // At 50 or more entries the "up to 50" notice shows. The over-a-month notice shows when
        // the newest entry is older than the same moment one calendar month ago; for example, a
        // newest entry 40 days old falls before that cutoff, so diffTime is positive. An empty
        // list shows only the no-data notice.
        if (histories.size() > 0) {
            tvUpto50.setVisibility(histories.size() >= 50 ? View.VISIBLE : View.GONE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.MONTH, -1);
            double diffTime = calendar.getTimeInMillis() - maxTime * 1000.0;
            tvLastUseIsOverAMonthAgo.setVisibility(maxTime > 0 && diffTime > 0 ? View.VISIBLE : View.GONE);
        } else {
            tvNoActivationData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the local date string used both as the grouping key and as the section title, so
     * entries from the same local day share one section.
     */
    private String getHistoryDate(JSONObject history) {
        double time = history.optDouble("t");
        return AppUtil.dateToLocalDateString(new Date((long) (time * 1000)));
    }

    /**
     * The text is set first, as the empty string for null. The click handler that opens Google
     * Maps is attached only for a non-null position.
     */
    public void setPosition(final LatLng position) {
        ((TextView)findViewById(R.id.tvLatLng)).setText(convertDegreeFormat(position));
        if (position == null) {
            return;
        }
        findViewById(R.id.lLatLng).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmIfNeeded("OPEN_GOOGLE_MAPS_APP", "Open Google Maps app", "Display map of designated coordinate point.", new Runnable() {
                    public void run() {
                        // The geo URI centres on the coordinates with the asset name as a label in
                        // parentheses. setPackage limits the intent to the Google Maps app.
                        String geoUri = "geo:0,0?q=" + position.latitude + "," + position.longitude + "(" + charger.assetName + ")";
                        Uri uri = Uri.parse(geoUri);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setPackage("com.google.android.apps.maps");
                        startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Null gives the empty string, so the caller can set the text without its own null check.
     */
    private String convertDegreeFormat(LatLng position) {
        if (null == position) {
            return "";
        }

        // Formats a decimal coordinate as degrees, minutes and seconds with a hemisphere letter
        class DecimalToDegree {
            private String convert(double decimal, boolean isLatitude) {
                StringBuilder builder = new StringBuilder();
                // The absolute value is converted because the hemisphere letter carries the sign.
                // FORMAT_SECONDS gives "D:M:S.sss"; for example 35.681236 gives "35:40:52.4496",
                // shown as 35°40'52.4"N. The seconds carry the locale's decimal separator, which
                // parseDouble needs as a point.
                String degrees = Location.convert(Math.abs(decimal), Location.FORMAT_SECONDS);
                L.d("degrees=" + degrees);
                String[] parts = degrees.split(":");
                builder.append(parts[0]);
                builder.append("\u00b0");
                // Minutes are zero-padded to two digits. Seconds are rounded to one decimal by
                // String.format in the default locale; the width of 2 never adds padding, since a
                // value with one decimal already has at least three characters.
                builder.append(String.format("%02d", Integer.valueOf(Integer.parseInt(parts[1]))));
                builder.append("'");
                builder.append(String.format("%02.1f", Double.valueOf(Double.parseDouble(parts[2].replace(',', '.')))));
                builder.append("\"");
                // The sign test uses the original value, so exactly 0 is labelled N or E.
                if (decimal >= 0.0) {
                    builder.append(isLatitude ? "N" : "E");
                } else {
                    builder.append(isLatitude ? "S" : "W");
                }
                return builder.toString();
            }
        }

        DecimalToDegree decimalToDegree = new DecimalToDegree();
        // Latitude and longitude are joined by one space, for example 35°40'52.4"N 139°45'58.1"E.
        return decimalToDegree.convert(position.latitude, true) + " " + decimalToDegree.convert(position.longitude, false);
    }

    /**
     * Drives the photo carousel. The bitmap cache and the last site id are static, so they are
     * shared across screens: returning to the same site reuses bitmaps that were already loaded.
     */
    private static class ChargerImageManager {
        private static Map<String, Bitmap> chargerImageCache = Collections.synchronizedMap(new HashMap<>());
        private static String lastSiteId;
        private CustomPagerAdapter mPagerAdapter;
        private ViewPager mViewPager;
        private ViewPagerIndicator mPagerIndicator;
        private Runnable animationRunnable;

        void init(final Charger charger) {
            String siteId = charger.getStation().siteId;
            // lastSiteId starts null, so the first call always clears the cache and records the
            // site.
            if (!siteId.equals(lastSiteId)) {
                L.d("new site. clear bitmap cache. current=" + siteId + " last=" + lastSiteId);
                chargerImageCache.clear();
                lastSiteId = siteId;
            }

            mPagerAdapter = new CustomPagerAdapter(Controller.getActivity(), charger);
            mViewPager = (ViewPager) Controller.findViewById(R.id.viewPagerChargerInfo);
            mViewPager.setAdapter(mPagerAdapter);
            mPagerIndicator = (ViewPagerIndicator) Controller.findViewById(R.id.viewPagerIndicatorChargerInfo);
            mViewPager.setClipToPadding(false);
            // Only a page selection updates the indicator; scroll progress is ignored.
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    mPagerIndicator.setCurrentPosition(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            mPagerAdapter.setOnCreateView(new CustomPagerAdapter.OnCreateViewListener() {
                @Override
                public void onCreateView(View view, int position) {
                    final ImageView ivChargerImage = view.findViewById(R.id.ivChargerImage);
                    final String url = charger.images.get(position);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (chargerImageCache.containsKey(url)) {
                                return null;
                            }
                            try {
                                URL imageUrl = new URL(url);
                                L.d("start load url:" + url);
                                InputStream inputStream = imageUrl.openStream();
                                Bitmap bitmap;
                                try {
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                } finally {
                                    inputStream.close();
                                }

                                chargerImageCache.put(url, bitmap);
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
                            if (!chargerImageCache.containsKey(url)) {
                                Crashlytics.log("Not found key in chargerImageCache. url:" + url);
                                return;
                            }
                            ivChargerImage.setImageBitmap(chargerImageCache.get(url));
                        }
                    }.execute();

                }
            });

            // The adapter is set again once the listener is attached, and the indicator count is
            // taken from the number of image URLs.
            mViewPager.setAdapter(mPagerAdapter);
            mPagerIndicator.setCount(mPagerAdapter.getCount());

            // Auto-advance runs only with two or more images, passing 5000 to Util.setInterval.
            // The modulo wraps around: with 3 images the pages go 0, 1, 2, 0.
            if (mPagerAdapter.getCount() >= 2) {
                animationRunnable = Util.setInterval(new Runnable() {
                    @Override
                    public void run() {
                        L.d("interval mViewPager:" + mViewPager);
                        mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mPagerAdapter.getCount());
                    }
                }, 5000);
            }
        }

        /**
         * Clears the interval started by init; animationRunnable stays null when there were fewer
         * than two images.
         */
        public void stop() {
            Util.clearInterval(animationRunnable);
        }

        /**
         * Supplies one inflated page per image URL of the charger; the listener hooks image
         * loading into each new page.
         */
        private static class CustomPagerAdapter extends PagerAdapter {
            public interface OnCreateViewListener {
                void onCreateView(View view, int position);
            }

            private Context mContext;
            private OnCreateViewListener onCreateView;
            private Charger charger;

            public CustomPagerAdapter(Context context, Charger charger) {
                mContext = context;
                this.charger = charger;
            }

            public void setOnCreateView(OnCreateViewListener onCreateView) {
                this.onCreateView = onCreateView;
            }

            @Override
            public Object instantiateItem(ViewGroup collection, int position) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View view = inflater.inflate(R.layout.charger_image, collection, false);
                if (null != onCreateView) {
                    onCreateView.onCreateView(view, position);
                }
                collection.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                collection.removeView((View) view);
            }

            @Override
            public int getCount() {
                return charger.images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        }
    }
}
