/*
 * Offers a list of items as a single-choice group of radio buttons. setItems, setLabel and
 * setDefaultValue only store their arguments. These are read when open() calls initView, which
 * rebuilds every row and records each item with its button in listItems. getValue then returns the
 * item whose button is checked, or null when none is, in which case OK does nothing.
 */
package com.taltelix.app.controller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taltelix.app.R;
import com.taltelix.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SlideListController extends SlideController {

    /**
     * One entry per row, in item order, cleared and refilled on each initView.
     */
    List<ListItem> listItems = new ArrayList<ListItem>();

    private Object[] items;
    private String label = null;
    private Object defaultValue = null;

    public SlideListController() {
        super(R.layout.slide_list, R.id.lSlideList);
    }

    public void setDefaultValue(Object value) {
        defaultValue = value;
    }

    public void setItems(Object[] items) {
        this.items = items;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public Object getValue() {
        for (ListItem listItem : listItems) {
            RadioButton radioButton = listItem.radioButton;
            if (radioButton.isChecked()) {
                return listItem.item;
            }
        }
        return null;
    }

    @Override
    public void initView() {

        listItems.clear();

        ViewGroup view = rootView.findViewById(R.id.lSlideListBody);
        view.removeAllViews();

        List<RadioButton> radioGroup = new ArrayList<RadioButton>();

        RadioButton defaultRadioButton = null;
        // items must be set before open. An empty array is only allowed when the default is false,
        // since otherwise the first row gets checked.
        for (Object item : items) {

            View container = createViewById(R.layout.slide_list_radio_button, R.id.lSlideListRadioButton);
            view.addView(container);

            String str = item.toString();
            String label = this.label;
            String text = str;

            // Without a label, each row shows the item text as its label and leaves the button
            // text empty. With a label, every row shows that same label and the item text sits on
            // the button.
            if (this.label == null) {
                label = str;
                text = "";
            }

            ((TextView)container.findViewById(R.id.tvLabel)).setText(label);
            RadioButton radio = container.findViewById(R.id.rbItem);
            radio.setText(text);
            radioGroup.add(radio);

            ListItem listItem = new ListItem();
            listItem.item = item;
            listItem.radioButton = radio;
            listItem.container = container;
            listItems.add(listItem);

            // Compared with equals. If several items equal the default, the last one is checked.
            if (item.equals(defaultValue)) {
                defaultRadioButton = radio;
            }

            radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {

                    // Turns OK back on once any button is checked, which matters after a false
                    // default has disabled it.
                    if (isChecked) {
                        tvOK.setEnabled(true);
                    }
                }
            });
        }

        RadioButton[] buttons = radioGroup.toArray(new RadioButton[0]);
        Util.makeRadioButtonsGroup(buttons);

        // a default value of false means nothing is preselected
        if (Boolean.FALSE.equals(defaultValue)) {
            tvOK.setEnabled(false);
        } else {
            // If no item matches, the first row is checked. For example, a default of "B" among
            // items "A" and "C" checks "A".
            if (defaultRadioButton == null) {
                defaultRadioButton = radioGroup.get(0);
            }
            defaultRadioButton.setChecked(true);
        }
    }

    @Override
    public void open(OnSelectedListener onSelectedListener) {
        super.open(onSelectedListener);
    }

    private class ListItem {
        Object item;
        RadioButton radioButton;
        View container;
    }
}
