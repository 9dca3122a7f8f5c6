/*
 * Lets any Collection field in a feed be given as a single value instead of an array. The factory
 * wraps the collection adapter Gson would otherwise use. Arrays and null pass straight to it. Any
 * other value is first read as a JSON tree, wrapped in a one-element array and handed to that
 * adapter, so elements are converted the same way in both forms.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collection;

/**
 * Gson adapters for list fields of feeds: a single item given where a list is expected is read as
 * a list of that one item.
 */
public final class ListAdapterFactories
{
    public static final TypeAdapterFactory adapterFactory = new TypeAdapterFactory()
    {
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> typeToken)
        {
            if (!Collection.class.isAssignableFrom(typeToken.getRawType()))
            {
                return null;
            }

            // The delegate is the adapter Gson would choose without this factory, so reading
            // through it does not recurse into this one.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);

            return new TypeAdapter<T>()
            {
                @Override
                public void write(JsonWriter out, T value) throws IOException
                {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException
                {
                    if (in.peek() == JsonToken.BEGIN_ARRAY || in.peek() == JsonToken.NULL)
                    {
                        return delegate.read(in);
                    }

                    // For example, "tags": "news" becomes ["news"] and is read as a list holding
                    // "news"; an object likewise becomes a list of one element.
                    JsonArray items = new JsonArray();
                    items.add(gson.getAdapter(JsonElement.class).read(in));

                    return delegate.fromJsonTree(items);
                }
            };
        }
    };

    private ListAdapterFactories()
    {
    }
}
