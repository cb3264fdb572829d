/*
 * Formats epoch-millisecond timestamps as long-form dates. The pattern is fixed when the object is
 * built: day first when the default locale's language is Russian, and month first otherwise.
 */
package com.beldario.appid0.preferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatter {
    SimpleDateFormat dateFormat;


    public DateFormatter() {
        String pattern;
        if (Locale.getDefault().getLanguage().equals("ru")) {
            pattern = "dd MMMM yyyy";
        } else {
            pattern = "MMMM dd yyyy";
        }

        dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public String format(long date) {

        return dateFormat.format(date);
    }
}
