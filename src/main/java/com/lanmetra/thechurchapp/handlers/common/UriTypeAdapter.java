/*
 * Maps android.net.Uri values to and from JSON strings for Gson, through a factory that hands out
 * a new adapter for any Uri type.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes the android.net.Uri fields of handlers as their string form.
 */
public class UriTypeAdapter extends TypeAdapter<Uri>
{
    public static final TypeAdapterFactory factory = new TypeAdapterFactory()
    {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken)
        {
            // Uri and its subclasses get this adapter; every other type gets null, so Gson tries
            // the next factory.
            if (!Uri.class.isAssignableFrom(typeToken.getRawType()))
            {
                return null;
            }

            return (TypeAdapter<T>) new UriTypeAdapter();
        }
    };

    @Override
    public void write(JsonWriter out, Uri value) throws IOException
    {
        // A null Uri is written as JSON null, which JsonWriter.value(String) does when given null.
        out.value(value != null ? value.toString() : null);
    }

    @Override
    public Uri read(JsonReader in) throws IOException
    {
        if (in.peek() == JsonToken.NULL)
        {
            in.nextNull();
            return null;
        }

        // Uri.parse does not check the string, so a malformed value is kept as given rather than
        // failing the read.
        return Uri.parse(in.nextString());
    }
}
