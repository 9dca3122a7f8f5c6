/*
 * Registers a Gson factory that wraps the normal adapter for any parameterized collection of
 * ActionHandler or its subclasses; reading goes through that adapter and then strips nulls, and
 * writing is unchanged.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.Collections;

/**
 * Gson adapters for lists of actions: an action whose handler could not be created is left out
 * instead of becoming a null element.
 */
public final class ActionAdapterFactories
{
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory()
    {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken)
        {
            // Raw collections and non-collections return null, so Gson moves on to the next
            // factory.
            if (!Collection.class.isAssignableFrom(typeToken.getRawType()) || !(typeToken.getType() instanceof ParameterizedType))
            {
                return null;
            }

            ParameterizedType type = (ParameterizedType) typeToken.getType();
            // Only the first type argument is checked; a list of any other element type gets null
            // here and is read normally.
            if (!ActionHandler.class.isAssignableFrom(TypeToken.get(type.getActualTypeArguments()[0]).getRawType()))
            {
                return null;
            }

            // getDelegateAdapter skips this factory, so the wrapped adapter does not come back to
            // it and recurse.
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
                    T actions = delegate.read(in);

                    // A JSON null leaves actions null and it passes through; otherwise every null
                    // element is removed, so [a, null, b] becomes [a, b].
                    if (actions != null)
                    {
                        ((Collection<?>) actions).removeAll(Collections.singleton(null));
                    }

                    return actions;
                }
            };
        }
    };

    /**
     * Private so that no instances are made; only the static FACTORY is used.
     */
    private ActionAdapterFactories()
    {
    }
}
