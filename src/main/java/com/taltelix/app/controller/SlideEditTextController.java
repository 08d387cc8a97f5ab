/*
 * Slide panel with one text box. open() fills the box from value, which must be set first because
 * initView calls toString on it. OK returns the box's editable text.
 */
package com.taltelix.app.controller;

import android.widget.EditText;

import com.taltelix.app.R;

public class SlideEditTextController extends SlideController {

    private EditText editText;

    public SlideEditTextController() {
        super(R.layout.slide_edit_text, R.id.lSlideEditText);
        editText = (EditText) rootView.findViewById(R.id.editText);
    }

    @Override
    public Object getValue() {
        return editText.getText();
    }

    @Override
    public void initView() {
        editText.setText(value.toString());
    }
}
