/*
 * Adds to Gson a factory that widens how image sets are read: besides their usual JSON form, a
 * bare string is taken as one image URL. Writing always goes through the delegate adapter, so a
 * set read from a string is written back in the full form.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.io.IOException;
import java.net.URL;

/**
 * Gson adapters for image sets: a set is an array of image specs, or a single image URL.
 */
public final class ImageAdapterFactories
{
    public static final TypeAdapterFactory adapterFactory = new TypeAdapterFactory()
    {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken)
        {
            // Returning null tells Gson this factory does not handle the type, so Gson asks the
            // next factory; subclasses of ImageSet are handled here too.
            if (!ImageSet.class.isAssignableFrom(typeToken.getRawType()))
            {
                return null;
            }

            // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would use
            // without it, and calling it cannot loop back here.
            final TypeAdapter<ImageSet> delegate = (TypeAdapter<ImageSet>) gson.getDelegateAdapter(this, typeToken);

            return (TypeAdapter<T>) new TypeAdapter<ImageSet>()
            {
                @Override
                public void write(JsonWriter out, ImageSet value) throws IOException
                {
                    delegate.write(out, value);
                }

                @Override
                public ImageSet read(JsonReader in) throws IOException
                {
                    // Arrays, objects and null all go to the delegate; only a string is read as
                    // the shorthand.
                    if (in.peek() != JsonToken.STRING)
                    {
                        return delegate.read(in);
                    }

                    ImageSet images = new ImageSet();
                    // The string must be an absolute URL, or URL's constructor throws
                    // MalformedURLException, an IOException that leaves read; a valid one becomes
                    // the set's only item, added with 0 and null.
                    images.addItem(new URL(in.nextString()), 0, null);

                    return images;
                }
            };
        }
    };

    private ImageAdapterFactories()
    {
    }
}
