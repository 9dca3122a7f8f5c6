/*
 * Supplies one TypeAdapterFactory. Setting types go to SettingTypeAdapter's factory. SettingsRow
 * types get Gson's normal adapter, wrapped so that after reading, a row that has a setting but no
 * settings list gets a one-element list holding that setting. For every other type the factory
 * returns null, and Gson uses its own adapters.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Gson factories for reading settings feeds: each setting becomes the Setting subclass its "type"
 * names (SettingTypeAdapter), and a row that lists no "settings" reports its own "setting".
 */
public final class SettingsGsonFactories
{
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory()
    {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
        {
            if (Setting.class.isAssignableFrom(type.getRawType()))
            {
                return SettingTypeAdapter.FACTORY.create(gson, type);
            }

            if (!SettingsRow.class.isAssignableFrom(type.getRawType()))
            {
                return null;
            }

            // getDelegateAdapter skips this factory, so the delegate is the next adapter Gson has
            // for the type and the wrapper never calls itself.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

            return new TypeAdapter<T>()
            {
                @Override
                public void write(JsonWriter out, T value) throws IOException
                {
                    // Writing is unchanged, so a settings list added on read is written out as
                    // well.
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException
                {
                    T value = delegate.read(in);
                    SettingsRow row = (SettingsRow) value;

                    // The same instance, so a change of the row's setting is what gets reported.
                    if (row != null && row.settings == null && row.setting != null)
                    {
                        // e.g. a switch row with a setting and no "settings" reads back with
                        // settings holding just that setting; a row that lists its settings keeps
                        // its own list.
                        row.settings = new ArrayList<>();
                        row.settings.add(row.setting);
                    }

                    return value;
                }
            };
        }
    };

    /**
     * Private, so the class only serves as the holder of FACTORY.
     */
    private SettingsGsonFactories()
    {
    }
}
