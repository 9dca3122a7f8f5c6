/*
 * Reads and writes Setting values as JSON, choosing the concrete subclass at read time. The
 * factory hands this adapter to Gson for Setting and any subtype. Reading buffers the whole
 * object, picks a subclass from its "type" field, deserializes with that subclass's own base Gson
 * configuration, and then applies its saved value. Writing uses a Gson built by the setting itself
 * and the runtime class.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public class SettingTypeAdapter extends TypeAdapter<Setting> {
   private final Gson gson;

   // Singleton TypeAdapterFactory to create instances of this adapter
   public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
      @SuppressWarnings("unchecked")
      @Override
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
         Class<?> rawType = type.getRawType();
         // Returning null tells Gson this factory does not handle the type, so Gson tries other
         // factories.
         if(!Setting.class.isAssignableFrom(rawType)) {
            return null;
         }
         return (TypeAdapter<T>)new SettingTypeAdapter(gson, type);
      }
   };

   public SettingTypeAdapter(Gson gson, TypeToken<?> type) {
      this.gson = gson;
   }

   private Setting createSettingForType(String typeName) {
      // A missing "type" defaults to a boolean setting. Any other unknown name gives null, which
      // read then returns unchanged.
      if(typeName == null || typeName.equals("bool")) {
         return new BooleanSetting();
      } else if(typeName.equals("string")) {
         return new StringSetting();
      } else {
         return null;
      }
   }

   @Override
   public void write(JsonWriter out, Setting setting) throws IOException {
      if(setting == null) {
         out.nullValue();
      } else {
         Gson typeGson = setting.createGsonBuilder().create();
         // Passing getClass() serializes the subclass's fields rather than only those declared on
         // Setting.
         typeGson.toJson(setting, setting.getClass(), out);
      }
   }

   @Override
   public Setting read(JsonReader in) throws IOException {
      if(in.peek() == JsonToken.NULL) {
         in.nextNull();
         return null;
      }
      // Buffering the object first lets "type" be found wherever it appears among the fields.
      JsonObject rootJsonObject = gson.getAdapter(JsonObject.class).read(in);

      String type = StringUtils.getString(rootJsonObject, "type");
      Setting setting = createSettingForType(type);
      if(setting != null) {
         Gson gson = setting.createBaseGsonBuilder().create();
         // The placeholder instance only supplies a class and a builder. fromJson returns a new
         // object, which replaces it before the saved value is applied.
         setting = gson.fromJson(rootJsonObject, setting.getClass());
         setting.applySavedValue();
      }
      return setting;
   }
}
