package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.TimeFormatter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Deserializes action handlers so that each item is created as its concrete handler subclass.
 */
public final class HandlerAdapter extends TypeAdapter<ActionHandler> {
   public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
      @Override
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
         Class<? super T> rawType = typeToken.getRawType();

         // Returning null leaves non-handler types to the other factories.
         if (!ActionHandler.class.isAssignableFrom(rawType)) {
            return null;
         }

         TypeAdapter delegate = gson.getDelegateAdapter(this, typeToken);

         return (TypeAdapter<T>) new HandlerAdapter(gson, typeToken, delegate);
      }
   };

   private final Gson gson;
   private final TypeToken<?> token;
   private final TypeAdapter delegateAdapter;

   public HandlerAdapter(Gson gson, TypeToken<?> token, TypeAdapter delegate) {
      this.gson = gson;
      this.token = token;
      this.delegateAdapter = delegate;
   }

   @Override
   public void write(JsonWriter out, ActionHandler value) {
      // Handlers are not written through this adapter
   }

   /**
    * Has custom logic to ensure action handlers are correctly deserialized, and that properties unique to the handler's base class are set.
    * 
    * @param reader
    *           the {@link JsonReader}
    * @return the deserialized handler
    */
   @Override
   public ActionHandler read(JsonReader reader) throws IOException {
      if (reader.peek() == JsonToken.NULL) {
         reader.nextNull();
         return null;
      } else {
         JsonElement obj = gson.getAdapter(JsonObject.class).read(reader);
         JsonObject json = null;
         ActionHandler handler = null;

         if (obj.isJsonObject()) {
            json = obj.getAsJsonObject();

            // A concrete subclass token is read directly by the delegate. Only the ActionHandler
            // token itself goes through CreateHandler.
            if (token.getRawType() != ActionHandler.class) {
               handler = (ActionHandler) delegateAdapter.fromJsonTree(json);
            }
         }

         if (handler == null) {
            if (json != null) {
               handler = ActionHandler.CreateHandler(json);
            }

            if (handler != null) {
               // Store values from the created handler in case they aren't present in the deserialized handler
               String originalHandlerName = handler.getHandlerName();
               Uri originalFeedUri = handler.getFeedUri();

               // Built from the handler's own base builder plus UriTypeAdapter.factory. It fills
               // the created handler in place, so what its constructor set (a grid's style) stays.
               final ActionHandler created = handler;
               TypeAdapter adapter = handler.createBaseGsonBuilder().registerTypeAdapterFactory(UriTypeAdapter.factory)
                     .registerTypeAdapter(handler.getClass(), new InstanceCreator<ActionHandler>() {
                        public ActionHandler createInstance(Type type) {
                           return created;
                        }
                     }).create()
                     .getDelegateAdapter(null, TypeToken.get(handler.getClass()));

               handler = (ActionHandler) adapter.fromJsonTree(obj);

               // When TimeFormatter.areEqual reports the names as different, the name set by
               // CreateHandler replaces the parsed one.
               if (!TimeFormatter.areEqual(originalHandlerName, handler.getHandlerName())) {
                  handler.setHandlerName(originalHandlerName);
               }

               // Restores the feed URI from CreateHandler when the StringUtils.isNotEmpty checks reject
               // the parsed URI and accept the original.
               if (!StringUtils.isNotEmpty(handler.feedUri) && StringUtils.isNotEmpty(originalFeedUri)) {
                  handler.setFeedUri(originalFeedUri);
               }
            }
         }

         // Null when the input was not a JSON object or CreateHandler returned nothing.
         return handler;
      }
   }
}
