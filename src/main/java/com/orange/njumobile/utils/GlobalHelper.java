/*
 * Static helpers with no instances; the one shown wraps a string in a SpannableString that carries
 * a single underline span from its first to its last character.
 */
package com.orange.njumobile.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

public final class GlobalHelper {

    private GlobalHelper() {

    }

    /**
     * Returns the whole text underlined, ready for TextView.setText.
     */
    public static SpannableString createUnderlineText(String text) {
        SpannableString underlined = new SpannableString(text);
        underlined.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return underlined;
    }
}
