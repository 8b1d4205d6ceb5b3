package com.elmezo.AlBalushiHuzzamp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses podcast feed dates: RFC 822 ("Tue, 02 Jan 2024 10:00:00 GMT") and ISO 8601. */
public final class DateParser {

    /**
     * Tried in order. With lenient parsing off and the whole text required, a form only matches
     * text of exactly its shape.
     */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm z",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mmZ",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when the text is empty or in none of the known forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        // Only ISO-style text is rewritten: "2024-01-02T10:00:00.5+01:00" becomes
        // "2024-01-02T10:00:00+0100".
        if (s.matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
            // ISO 8601 zones and fractions in the form SimpleDateFormat reads on every API level.
            s = s.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
                    .replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
        }
        for (String pattern : PATTERNS) {
            // A fresh format per attempt, since SimpleDateFormat holds parse state. Locale.US lets
            // English day and month names parse on any device language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The whole text must be read, or a longer form's prefix would pass.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
