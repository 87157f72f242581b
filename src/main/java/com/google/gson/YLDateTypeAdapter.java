/*
 * Converts a Date to and from a JSON string through a SimpleDateFormat built from the given
 * pattern in the US locale, with a new formatter on each call.
 */
package com.google.gson;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes dates in one SimpleDateFormat pattern; null stays null.
 */
public class YLDateTypeAdapter extends TypeAdapter<Date> {
    private final String pattern;

    public YLDateTypeAdapter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // A fresh formatter on each call, because SimpleDateFormat instances keep mutable
            // state. The US locale keeps month and day names the same whatever the device locale
            // is.
            out.value(new SimpleDateFormat(pattern, Locale.US).format(value));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            // Text the pattern can't parse surfaces as JsonSyntaxException, carrying the text and
            // the parse error.
            throw new JsonSyntaxException(text, e);
        }
    }
}
