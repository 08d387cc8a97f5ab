/*
 * Lets the user pick a place by typing a zip code into a filter box. initView switches to filter
 * mode, clears the box and shows the keyboard. From then on the text watcher empties the list
 * below four characters, fetches addresses at exactly four, and narrows them by zip prefix at
 * five. Fetched lists are cached per four-character query and passed to setItems, which builds one
 * row per Address and records it in two maps keyed by that Address. Tapping a row reports its
 * Address to the listener and closes the panel.
 */
package com.taltelix.app.controller;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideListZipController extends SlideController {

    /**
     * Address does not override equals or hashCode, so both maps are keyed by object identity.
     * Only the instances passed to setItems find their rows.
     */
    Map<Address, RadioButton> radioButtonMap = new HashMap<Address, RadioButton>();
    Map<Address, View> radioButtonContainerMap = new HashMap<Address, View>();

    public SlideListZipController() {
        super(R.layout.slide_list_zip, R.id.lSlideList);
    }

    public void setItems(String label, Address[] items, Object defaultValue) {
        radioButtonMap.clear();
        radioButtonContainerMap.clear();

        ViewGroup view = rootView.findViewById(R.id.lSlideListBody);
        view.removeAllViews();

        RadioButton defaultRadioButton = null;

        for (final Address item : items) {

            View container = createViewById(R.layout.slide_list_radio_button, R.id.lSlideListRadioButton);
            view.addView(container);

            String str = item.toString();
            String rowLabel = label;
            String text = str;

            if (label == null) {
                rowLabel = str;
                text = "";
            }

            ((TextView) container.findViewById(R.id.tvLabel)).setText(rowLabel);
            RadioButton radio = container.findViewById(R.id.rbItem);
            radio.setText(text);
            radioButtonMap.put(item, radio);
            radioButtonContainerMap.put(item, container);

            // A tap on the button reports the Address and closes at once, without going through
            // the OK button.
            radio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onSelectedListener.onSelected(item);
                    close();
                    Util.hideKeyboard(Controller.getActivity());
                }
            });

            if (item.equals(defaultValue)) {
                defaultRadioButton = radio;
            }
        }

        // The watcher always passes false, so fetched lists open with nothing checked. Any other
        // default needs at least one item, because the first row is checked when nothing matches.
        if (defaultValue.equals(false)) return;
        if (defaultRadioButton == null) {
            defaultRadioButton = radioButtonMap.get(items[0]);
        }
        defaultRadioButton.setChecked(true);
    }

    /**
     * The maps keep their entries; only the visible body is replaced.
     */
    private void setNotFound() {
        ViewGroup view = rootView.findViewById(R.id.lSlideListBody);
        view.removeAllViews();

        view.addView(createViewById(R.layout.slide_list_radio_button_not_found, R.id.lSlideListRadioButton));
    }

    private class Address {
        String zipCode;
        String name;
        String state;

        @Override
        public String toString() {
            // Produces rows like "name, state zip" from the fields filled in from the response.
            return name + ", " + state + " " + zipCode;
        }
    }

    @Override
    public Object getValue() {
        // HashMap order is unspecified, so if more than one button were checked, any of them could
        // be returned.
        for (Map.Entry<Address, RadioButton> entry : radioButtonMap.entrySet()) {
            RadioButton radioButton = entry.getValue();
            if (radioButton.isChecked()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Keyed by the lowercased four-character query. Only successful replies are stored, and
     * nothing here removes an entry.
     */
    private Map<String, ArrayList<Address>> addressCache = new HashMap<String, ArrayList<Address>>();

    /**
     * The filter box's watcher, replaced on every open so that one keystroke runs it once.
     */
    private TextWatcher filterWatcher;

    @Override
    public void initView() {
        initFilterMode(true);
    }

    private void initFilterMode(boolean filterMode) {

        // true hides OK and shows the filter box; false does the reverse and returns without
        // touching the rows.
        rootView.findViewById(R.id.tvOK).setVisibility(filterMode ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.lFilter).setVisibility(!filterMode ? View.GONE : View.VISIBLE);

        if (!filterMode) return;

        final EditText etFilter = rootView.findViewById(R.id.etFilter);
        // The previous open's watcher is still attached at this point. Clearing the box therefore
        // runs it with length 0, which empties the list and hides the clear button.
        etFilter.setText("");
        etFilter.requestFocus();
        Util.showKeyboard(getActivity());

        for (RadioButton radioButton : radioButtonMap.values()) {
            radioButton.setVisibility(View.GONE);
        }

        for (final Map.Entry<Address, View> entry : radioButtonContainerMap.entrySet()) {
            View container = entry.getValue();
            container.setVisibility(View.GONE);
            // These taps cover rows that existed before this open. Rows built later by setItems
            // rely on their button listeners instead.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectedListener.onSelected(entry.getKey());
                    close();
                    Util.hideKeyboard(Controller.getActivity());
                }
            });
        }

        final TextView tvFilterClear = rootView.findViewById(R.id.tvFilterClear);
        tvFilterClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                etFilter.setText("");
            }
        });

        etFilter.removeTextChangedListener(filterWatcher);
        filterWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();

                tvFilterClear.setVisibility(len == 0 ? View.GONE : View.VISIBLE);

                final String query = s.toString().toLowerCase();

                // fetch the list on the fourth character, filter it locally on the fifth
                if (len <= 3) {
                    // Three characters or fewer, including a cleared box, leave an empty list with
                    // nothing checked.
                    setItems(null, new Address[0], false);
                } else if (len == 4) {
                     // The reply may arrive after more typing, so the rows are filtered with the
                     // box's current text rather than with query. For example, if the list was
                     // fetched for "9410" and the box now reads "94103", only zips starting with
                     // "94103" stay shown.
                     getZipList(query, new OnGetZipListListener() {

                        @Override
                        public void onGetZipList(ArrayList<Address> addresses) {

                            if (addresses.size() > 0) {
                                setItems(null, addresses.toArray(new Address[0]), false);
                                filterZip(etFilter.getText().toString());
                            } else {
                                setNotFound();
                            }
                        }
                    });
                } else if (len == 5) {
                    // Narrows the rows already fetched for the first four characters. Lengths
                    // above five change nothing.
                    filterZip(query);
                }
            }
        };
        etFilter.addTextChangedListener(filterWatcher);
    }

    /**
     * Shows each row whose zip code starts with query and hides the rest; an empty query hides
     * every row. If nothing stays shown, the body is replaced by the not-found row. For example,
     * "9410" keeps both 94103 and 94110, while "94103" keeps only the first.
     */
    private void filterZip(String query) {
        int count = 0;
        for (Map.Entry<Address, View> entry : radioButtonContainerMap.entrySet()) {
            String zipCode = entry.getKey().zipCode;
            View container = entry.getValue();

            if (query.length() == 0) {
                container.setVisibility(View.GONE);
            } else if (zipCode.startsWith(query)) {
                container.setVisibility(View.VISIBLE);
                count++;
            } else {
                container.setVisibility(View.GONE);
            }
        }

        if (count == 0) {
            setNotFound();
        }
    }

    private interface OnGetZipListListener {
        void onGetZipList(ArrayList<Address> addresses);
    }

    public void getZipList(final String query, final OnGetZipListListener onGetZipList) {

        // A cached query calls back at once, before any request is made.
        if (addressCache.containsKey(query)) {
            onGetZipList.onGetZipList(addressCache.get(query));
            return;
        }

        Util.hideKeyboard(getActivity());

        App.webApiClient.asyncRequest(true, false, new WebApiTask() {

            // Filled in doRequest and handed over in onSuccess. The same list object goes into the
            // cache and to the listener.
            ArrayList<Address> addresses = new ArrayList<Address>();

            @Override
            public String doRequest() throws Exception {

                // Expects an "objects" array whose entries carry zip_code, name and state strings.
                // A missing key throws out of doRequest.
                String response = App.webApiClient.cityZipList(query);

                JSONArray objects = new JSONObject(response).getJSONArray("objects");

                for (int i=0; i<objects.length(); i++) {

                    JSONObject object = objects.getJSONObject(i);

                    Address address = new Address();
                    address.zipCode = object.getString("zip_code");
                    address.name = object.getString("name");
                    address.state = object.getString("state");

                    addresses.add(address);
                }

                return null;
            }

            @Override
            public void onSuccess(String result) {
                addressCache.put(query, addresses);
                onGetZipList.onGetZipList(addresses);
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    public void setHint(String hint) {
        EditText etFilter = rootView.findViewById(R.id.etFilter);
        etFilter.setHint(hint);
    }
}
