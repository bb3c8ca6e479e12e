package com.norronix.workspace.ui.widgets;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats typed text to a mask where '#' is a digit slot and any other character is written as
 * is, e.g. "###-###-###" turns "123456" into "123-456". Deleting is left alone, so a separator can
 * be removed.
 */
public class MaskWatcher implements TextWatcher {

    private final String mask;
    private boolean isRunning = false;
    private boolean isDeleting = false;

    public MaskWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        isDeleting = count > after;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (isRunning || isDeleting) return;
        isRunning = true;
        String text = editable.toString();
        String formatted = format(mask, text);
        if (!formatted.equals(text)) editable.replace(0, editable.length(), formatted);
        isRunning = false;
    }

    /**
     * The digits of text put into the mask's slots; a separator is written only when a digit
     * follows it, and digits beyond the mask are dropped.
     */
    public static String format(String mask, String text) {
        StringBuilder digits = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) digits.append(c);
        }
        StringBuilder out = new StringBuilder();
        int d = 0;
        for (int i = 0; i < mask.length() && d < digits.length(); i++) {
            char m = mask.charAt(i);
            out.append(m == '#' ? digits.charAt(d++) : m);
        }
        return out.toString();
    }
}
