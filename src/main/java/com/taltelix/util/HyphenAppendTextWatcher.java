package com.taltelix.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Each listed position is a text length. Typing the character that reaches it puts "-" after that
 * character. For example, with {3}, typing "123" gives "123-".
 */
public class HyphenAppendTextWatcher implements TextWatcher {

    private boolean appendFlg = false;
    private boolean removeFlg = false;
    private int position;
    private int[] hyphenPositions;

    public HyphenAppendTextWatcher(int[] positions) {
        hyphenPositions = positions;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        position = start;
        if (inArray(hyphenPositions, start + 1) && count == 0 && after == 1) {
            appendFlg = true;
        } else if (inArray(hyphenPositions, start) && count == 1 && after == 0) {
            removeFlg = true;
        }
    }

    private boolean inArray(final int[] arr, final int val) {
        for (int num : arr) {
            if (num == val) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (appendFlg) {
            // Flags are cleared before editing because insert and delete call the watcher again.
            appendFlg = false;
            s.insert(position + 1, "-");
        } else if (removeFlg) {
            removeFlg = false;
            s.delete(position - 1, position);
        }
    }
}
