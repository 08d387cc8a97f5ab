/*
 * Drives the map's destination search box: typing and the search key send a Places autocomplete
 * request, and the predictions fill the drop-down through PlaceAdapter. Picking a prediction moves
 * the map to that place, stores it in searchResultPlace, then calls showPlaceSearchResult. That
 * method draws the result footer, the destination marker and the button that creates a
 * RecommendStationController. Focusing the box and tapping the mic both require a login and a
 * shown search-box tutorial first. removeDestinationMarker and removeRecommendStations undo what
 * the result view added.
 */
package com.taltelix.app.controller;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.controller.navigation.RecommendStationController;
import com.taltelix.util.Consts;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;

import java.util.ArrayList;
import java.util.List;

public class SearchBoxController extends AppController {

    /**
     * Shared by every listener below; set once in start(), so all other methods depend on start()
     * having run first.
     */
    private AutoCompleteTextView etSearch;

    /**
     * Wires all search-box listeners; must run after the layout holding etSearch,
     * lMenuIconContainer, ivSearchClear and lSearchBoxHint is in place.
     */
    public void start() {

        etSearch = findViewById(R.id.etSearch);
        final View lMenuIconContainer = findViewById(R.id.lMenuIconContainer);

        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                L.d("etSearch.onFocusChange + " + hasFocus);
                if (hasFocus) {
                    // A guest cannot use the box: focus is dropped at once and a login prompt is
                    // shown, labelled with DESTINATION_SEARCH.
                    if (!App.isLogined) {
                        etSearch.clearFocus();
                        AppController.loginConfirm(DESTINATION_SEARCH, null, null);
                        return;
                    }
                    // When hasShown reports false, handling stops here, so the menu icon, padding
                    // and keyboard stay in their unfocused state.
                    if (!App.tutorialController.hasShown("TUTORIAL_SEARCH_BOX", true)) {
                        return;
                    }

                    if (!etSearch.hasFocus()) {
                        etSearch.requestFocus();
                    }
                    L.d("search box focused.");

                    // Focused state: the menu icon is hidden and the left padding becomes
                    // search_padding_in; the else branch restores search_padding_out, so the two
                    // branches must stay symmetric.
                    lMenuIconContainer.setVisibility(View.GONE);
                    etSearch.setPadding(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.search_padding_in), etSearch.getPaddingTop(), etSearch.getPaddingRight(), etSearch.getPaddingBottom());

                    Util.showKeyboard(getActivity());

                } else {
                    lMenuIconContainer.setVisibility(View.VISIBLE);
                    etSearch.setPadding(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.search_padding_out), etSearch.getPaddingTop(), etSearch.getPaddingRight(), etSearch.getPaddingBottom());
                    Util.hideKeyboard(getActivity());

                }
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                L.d("etSearch.setOnEditorActionListener");
                // Only the search key triggers a query, but returning true consumes every editor
                // action, including those that do nothing here.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Util.hideKeyboard(getActivity());
                    search();
                }
                return true;
            }
        });

        //Search Clear
        final View ivSearchClear = findViewById(R.id.ivSearchClear);
        ivSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });
        // Starts hidden because the box starts empty; the text watcher below shows it once text
        // exists.
        ivSearchClear.setVisibility(View.GONE);


        final View lSearchBoxHint = findViewById(R.id.lSearchBoxHint);

        // Filtering may start after one character, but the adapter itself is replaced only when
        // search() gets results.
        etSearch.setThreshold(1);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Both the hint and the clear button depend only on whether the text is empty:
                // empty shows the hint and hides the clear button, anything else does the reverse.
                if (s.length() == 0) {
                    lSearchBoxHint.setVisibility(View.VISIBLE);
                } else {
                    lSearchBoxHint.setVisibility(View.GONE);
                }

                if (s.length() == 0) {
                    ivSearchClear.setVisibility(View.GONE);
                } else {
                    ivSearchClear.setVisibility(View.VISIBLE);
                }
            }
        });

        etSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                L.d("etSearch.onItemClick");
                PlaceAdapter adapter = (PlaceAdapter) parent.getAdapter();
                AutoCompletePlace place = adapter.getItem(position);

                // The last row of every adapter is the logo item, which carries no place data, so
                // tapping it does nothing.
                if (place.isGoogleLogo) {
                    return;
                }

                // Focus is cleared before the text is set so the focus-loss branch restores the
                // menu icon and hides the keyboard.
                etSearch.clearFocus();
                etSearch.setText(place.description);

                App.mapController.moveToPlace(place, new MapController.OnMovedToPlaceListener() {
                    @Override
                    public void onMoved(Place placeResult) {
                        // Stored before showPlaceSearchResult runs, because that method reads
                        // searchResultPlace, not its argument.
                        searchResultPlace = placeResult;
                        showPlaceSearchResult(false);
                    }
                });
            }
        });

        initMicButton();
    }

    /**
     * A new session token is made on each call. Results are biased toward a fixed rectangle given
     * by two corner coordinates and limited to the country code "US". The request runs
     * asynchronously, and the drop-down is rebuilt only when it succeeds.
     */
    private void searchPlace(String queryKey) {

        // Use the builder to create a FindAutocompletePredictionsRequest.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        RectangularBounds RECTANGULAR_BOUNDS = RectangularBounds.newInstance(
                new LatLng(23.863630, -126.027199),
                new LatLng(46.986333, -93.960157));

        FindAutocompletePredictionsRequest request =
                FindAutocompletePredictionsRequest.builder()
                        .setLocationBias(RECTANGULAR_BOUNDS)
                        .setCountry("US")
                        .setSessionToken(token)
                        .setQuery(queryKey)
                        .build();


        App.mapController.placesClient.findAutocompletePredictions(request)
                .addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                    @Override
                    public void onSuccess(FindAutocompletePredictionsResponse response) {
                        // Each prediction becomes an AutoCompletePlace: full text as description,
                        // primary text as name, secondary text as address.
                        List<AutoCompletePlace> list = new ArrayList<>();

                        for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                            L.i(prediction.getPlaceId());
                            L.i(prediction.getPrimaryText(null).toString());
                            L.d("add:" + prediction.getFullText(null).toString());

                            list.add(new SearchBoxController.AutoCompletePlace(prediction.getPlaceId(), prediction.getFullText(null).toString(), prediction.getPrimaryText(null).toString(), prediction.getSecondaryText(null).toString()));
                        }
                        // The PlaceAdapter constructor appends the logo item to this same list, so
                        // a response with 4 predictions gives a count of 5.
                        PlaceAdapter adapter = new PlaceAdapter(getApplicationContext(),  0, list);
                        etSearch.setAdapter(adapter);

                        L.d("adapter.getCount()=" + adapter.getCount());
                        etSearch.setDropDownBackgroundDrawable(getDrawable(R.drawable.search_box__dropdown_back));
                        etSearch.showDropDown();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Only ApiException carries a status code worth logging; any other failure is
                // logged whole. Either way the previous drop-down is left as it was.
                if (exception instanceof ApiException) {
                    ApiException apiException = (ApiException) exception;
                    L.e("Place not found: " + apiException.getStatusCode());
                } else {
                    L.e(exception);
                }
            }
        });
    }

    /**
     * True only while a RecommendStationController exists and reports itself valid.
     */
    public boolean inRecommendMode() {
        return recommendStationController != null && recommendStationController.isValid;
    }

    /**
     * Label passed to loginConfirm when a guest touches the search box or the mic.
     */
    private static final String DESTINATION_SEARCH = "Destination Search";
    /**
     * Written by the item-click callback and read by showPlaceSearchResult, also when it is called
     * with rematch true.
     */
    private Place searchResultPlace;
    private RecommendStationController recommendStationController = null;
    public Marker destinationMarker;
    /**
     * Updated by showPlaceSearchResult; the address copy has its country suffix trimmed.
     */
    public String lastDestinationName = "", lastDestinationAddress = "";

    public void search() {
        String place = String.valueOf(etSearch.getText());
        // An empty box sends no request, and no request is sent until the map exists (App.mMap
        // non-null).
        if (place.equals("")) {
            return;
        }
        if (App.mMap != null) {
            searchPlace(place);
        }
    }


    /**
     * Drop-down adapter whose final row is always the logo item added in the constructor.
     */
    private static class PlaceAdapter extends ArrayAdapter<AutoCompletePlace> {

        public PlaceAdapter(Context context, int textViewResourceId, List<AutoCompletePlace> objects) {
            super(context, textViewResourceId, objects);
            // Mutates the caller's list after handing it to ArrayAdapter, so the adapter sees the
            // added item as its last entry.
            objects.add(new AutoCompletePlace());
        }

        /**
         * convertView is never reused; each call inflates a fresh row, either the logo layout or
         * the two-line layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Google logo
            AutoCompletePlace autoCompletePlace = getItem(position);

            if (autoCompletePlace.isGoogleLogo) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View googleLogo = inflater.inflate(R.layout.google_logo, parent, false);
                // The logo row gets a listener whose body is empty.
                googleLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                return googleLogo;
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            view.setBackground(Controller.getDrawable(R.drawable.search_box__dropdown));


            TextView text1 = view.findViewById(android.R.id.text1);
            TextView text2 = view.findViewById(android.R.id.text2);

            text1.setTextColor(Color.BLACK);
            text1.setTextSize(17);
            text2.setTextColor(Controller.getColor(R.color.search_box_second_gray));

            // Padding values are raw pixels, not dp.
            text1.setPadding(0, 2, 1, 1);
            text2.setPadding(0, 3, 1, 6);
            text1.setGravity(Gravity.CENTER_VERTICAL);


            text1.setText(autoCompletePlace.name);
            String addr = autoCompletePlace.address;
            // Trims the country suffix together with the two characters before it. For
            // "Springfield, IL, United States", i is 17 and substring(0, 15) gives "Springfield,
            // IL". An address that starts with the country name (i == 0) becomes empty; i of 1 or
            // 2 leaves it unchanged.
            int i = addr.lastIndexOf("United States");
            if (i > 2) {
                addr = addr.substring(0, i - 2);
            }
            if (i == 0) {
                addr = "";
            }

            text2.setText(addr);

            return view;
        }
    }

    /**
     * Either a real prediction (four-argument constructor) or the logo marker (no-argument
     * constructor, all strings left null).
     */
    public static class AutoCompletePlace {
        public boolean isGoogleLogo = false;
        public AutoCompletePlace() {
            isGoogleLogo = true;
        }

        public AutoCompletePlace(String placeId, String description, String name, String address) {
            this.placeId = placeId;
            this.description = description;
            this.name = name;
            this.address = address;
        }

        public String placeId;
        public String description;
        public String name;
        public String address;
    }


    /**
     * Public so SettingController.applyConfig can refresh the mic after settings change. The mic
     * is visible only for the manual speech setting; INVISIBLE keeps its layout space. A missing
     * ivMicInSearchBox view makes this a no-op.
     */
    public void initMicButton() {
        View view = findViewById(R.id.ivMicInSearchBox);
        if (view == null) {
            return;
        }

        view.setVisibility(getSpeechSetting() == Consts.SPEECH_MANUALLY ? View.VISIBLE : View.INVISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.track("map,main,click,btn_mic");
                // Same gates as focusing the search box: login first, then the search-box
                // tutorial.
                if (!App.isLogined) {
                    AppController.loginConfirm(DESTINATION_SEARCH, null, null);
                    return;
                }

                if (!App.tutorialController.hasShown("TUTORIAL_SEARCH_BOX", true)) {
                    return;
                }

                startVoiceRecognition();
            }
        });

    }


    /**
     * The recognised text is delivered to the activity's onActivityResult under
     * REQ_CD_RECOGNIZE_SPEECH. If no speech-recognition activity is installed, the failure is only
     * logged.
     */
    private void startVoiceRecognition() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getString(R.string.speech_recognition_language));
            getActivity().startActivityForResult(intent, Consts.REQ_CD_RECOGNIZE_SPEECH);
        }catch (ActivityNotFoundException e) {
            L.e("ActivityNotFoundException");
        }
    }

    /**
     * The marker is removed before the contents close, so no destination pin outlives the result
     * view.
     */
    private void closeSearchResult(Runnable afterRemove) {
        removeDestinationMarker();
        closeContents();
    }

    /**
     * rematch true means a result view may already be open: recommended stations are torn down,
     * and contents are closed until the header search box shows. The loop is capped at 100 tries
     * so it cannot spin forever. rematch false opens the header and footer-buttons layout
     * directly. Requires searchResultPlace to be non-null.
     */
    public void showPlaceSearchResult(boolean rematch) {
        App.track("recommend1");
        Place place = searchResultPlace;
        if (rematch) {
            removeRecommendStations();

            for (int i = 0; i < 100; i++) {
                closeContents();
                if (findViewById(R.id.lHeaderSearchBox).isShown()) {
                    break;
                }
            }
        } else {
            selectContents(R.id.lHeaderSearchBox, 0, R.id.lFooterButtons, null);
        }


        App.siteRepository.setVisibleAllStations(true);

        L.d("addr=" + place.getAddress().toString());
        L.d("name=" + place.getName().toString());

        LatLng latLng = place.getLatLng();
        App.mapController.jump(latLng, Consts.ZOOM_LEVEL);


        setupFooterLeftButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.track("recommend1,recommend,click,btn_cancel");
                closeSearchResult(null);
            }
        });

        // A one-element array lets the runnable, created before the button exists, disable the
        // button that setupFooterRightButton returns.
        final View[] btn = new View[1];
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                disableWhenGuest(btn[0], 0.3f);
            }
        };
        btn[0] = setupFooterRightButton("Recommended Stations", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.track("recommend1,recommend,click,btn_recommend");
                if (!App.isLogined) {
                    // The same runnable goes to loginConfirm, so the guest-disabled look of the
                    // button can be applied again there.
                    AppController.loginConfirm("Recommended Stations", null, runnable);
                    return;
                }

                Util.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, new Util.OnRequestPermissionsResultListener() {
                    @Override
                    public void onResult(boolean isGranted) {
                        if (isGranted) {
                            App.mapController.initGPS();

                            // The controller is created only after fine-location permission is
                            // granted and GPS is started; inRecommendMode depends on this field.
                            recommendStationController = new RecommendStationController(SearchBoxController.this, null, null);
                        }
                    }
                });
            }
        });
        runnable.run();

        String name = place.getName().toString();
        lastDestinationName = name;

        String address = place.getAddress().toString();
        // "USA" is tried first and "United States" second. For "1 Main St, Reno, NV, USA", i is 21
        // and the address becomes "1 Main St, Reno, NV". If i is 0 to 2, the address is kept
        // whole.
        int i = address.lastIndexOf("USA");
        if (i == -1) {
            i = address.lastIndexOf("United States");
        }
        if (i > 2) {
            address = address.substring(0, i-2);
        }

        setupFooterDestination(name, address);
        lastDestinationAddress = address;

        etSearch.setText(name);

        // The marker title uses the untrimmed address, while the footer and lastDestinationAddress
        // use the trimmed one.
        String addr = place.getAddress().toString();

        // The old pin is removed first so at most one destination marker exists.
        removeDestinationMarker();
        destinationMarker = App.mMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.mappin_destination))
                .position(latLng)
                .title(addr)
        );
        etSearch.clearFocus();
    }

    public void removeDestinationMarker() {
        if (destinationMarker != null) {
            destinationMarker.remove();
            // Nulled after removal so a second call does nothing.
            destinationMarker = null;
        }
    }

    /**
     * Closes the recommend controller if one exists. The driving-range overlays are reset whether
     * or not a controller existed.
     */
    public void removeRecommendStations() {
        if (recommendStationController != null) {
            recommendStationController.close();
            recommendStationController = null;
        }

        App.drivingRangeRecommend.clear();
        App.drivingRangeRecommend.setVisibleButton(false);
        App.drivingRange.restoreState();
    }

    public void onMapClick() {
        etSearch.clearFocus();

        App.navigationDrawerController.notifyChange();
    }

    public void clearFocus() {
        etSearch.clearFocus();
    }
}
