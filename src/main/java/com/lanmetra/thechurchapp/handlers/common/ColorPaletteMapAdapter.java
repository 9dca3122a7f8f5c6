/*
 * Converts a ColorPaletteMap to and from a JSON object keyed by palette key, and the factory gives
 * Gson this adapter for ColorPaletteMap and its subtypes. On write, a key that has a non-empty
 * name in the map's template mapping is written as a "{{colors:name}}" string, and any other key
 * is written as its ColorPalette's @Expose fields. On read, the whole value is parsed into a tree
 * and walked twice. The first pass builds a palette for each key whose value is an object. The
 * second pass points keys whose string value names another key at that key's palette.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ColorPaletteMap;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.Map;

public class ColorPaletteMapAdapter extends TypeAdapter<ColorPaletteMap> {
   public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
      @Override
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
         Class<? super T> rawType = typeToken.getRawType();
         
         // Returning null tells Gson that this factory does not handle the type, so Gson asks the
         // next factory.
         if (!ColorPaletteMap.class.isAssignableFrom(rawType)) {
            return null;
         }
         
         TypeAdapter delegate = gson.getDelegateAdapter(this, typeToken);
         
         return (TypeAdapter<T>) new ColorPaletteMapAdapter(gson, typeToken, delegate);
      }
   };
   
   private final Gson gson;
   private final TypeToken<?> token;
   
   public ColorPaletteMapAdapter(Gson gson, TypeToken<?> token, TypeAdapter delegate) {
      this.gson = gson;
      this.token = token;
   }
   
   @Override
   public void write(JsonWriter out, ColorPaletteMap value) throws IOException {
      if (value == null) {
         out.nullValue();
         return;
      }
      
      Map<String, String> templateMapping = value.getTemplateMapping();
      
      out.beginObject();
      
      Gson paletteGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
      
      for (Map.Entry<String, ColorPalette> entry : value.entrySet()) {
         String key = entry.getKey();
         
         try {
            out.name(key);
            
            // The template mapping decides between a reference and inline JSON; for example, key
            // "header" mapped to "dark" is written as "header": "{{colors:dark}}".
            String paletteName = templateMapping.get(key);
            
            if (StringUtils.isNotEmpty(paletteName)) {
               // A named palette is written as a color template reference
               out.value(String.format("{{colors:%s}}", paletteName));
            }
            else {
               // Write out the palette JSON with only its @Expose properties
               paletteGson.toJson(entry.getValue(), ColorPalette.class, out);
            }
         }
         catch (Exception e) {
         }
      }
      
      out.endObject();
   }
   
   @Override
   public ColorPaletteMap read(JsonReader reader) throws IOException {
      if (reader.peek() == JsonToken.NULL) {
         reader.nextNull();
         return null;
      } else {
         // The value is read as a whole tree first, so both passes below can walk every entry.
         JsonElement obj = gson.getAdapter(JsonObject.class).read(reader);
         ColorPaletteMap map = new ColorPaletteMap();
         JsonObject json = null;
         
         if (obj.isJsonObject()) {
            json = obj.getAsJsonObject();
         }
         
         Gson paletteGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
         
         // Entries are filled only when the requested type is exactly ColorPaletteMap; for a
         // subclass token, or for a JSON value that is not an object, an empty map is returned
         // rather than null.
         if (json != null && token.getRawType() == ColorPaletteMap.class) {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
               // This pass keeps only object values, so string references are skipped here and
               // handled below, after every palette in the object has been built, whatever order
               // the keys come in.
               if (entry.getKey() instanceof String && entry.getValue() instanceof JsonObject) {
                  map.put(entry.getKey().toString(), paletteGson.fromJson((JsonObject) entry.getValue(), ColorPalette.class));
               }
            }
            
            // Entries that refer to another palette by name share that palette
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
               String colorsKey = entry.getKey() instanceof String ? entry.getKey().toString() : null;
               // StringUtils.getTemplateKey takes a name for the "colors" template from the
               // entry's string value. When that name is a key that already holds a palette, this
               // key gets the same ColorPalette instance, not a copy.
               String colorsTemplate = StringUtils.getTemplateKey(StringUtils.getString(json, colorsKey), "colors");
               
               if (StringUtils.isNotEmpty(colorsTemplate) && map.get(colorsTemplate) != null) {
                  map.put(colorsKey, map.get(colorsTemplate));
               }
            }
         }
         
         return map;
      }
   }
}
