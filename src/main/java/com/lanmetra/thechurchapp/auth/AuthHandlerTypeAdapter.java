/*
 * Reads authentication sessions from JSON with Gson and picks the concrete AuthSession subclass
 * from the object's "auth_handler" string. FACTORY gives this adapter to Gson for AuthSession and
 * any of its subtypes. read loads the value as a JsonObject, makes an instance of the chosen
 * class, and then has that instance's own Gson builder parse the same object. Writing outputs
 * nothing.
 */
package com.lanmetra.thechurchapp.auth;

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

/**
 * Type adapter for authentication handlers.
 * @see AuthSession
 */
public final class AuthHandlerTypeAdapter extends TypeAdapter<AuthSession> {
	private final Gson gson;

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {

		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// Returning null tells Gson this factory does not handle the type, so Gson tries other
			// adapters.
			if (!AuthSession.class.isAssignableFrom(type.getRawType())) {
				return null;
			}

			return (TypeAdapter<T>) new AuthHandlerTypeAdapter(gson, type);
		}
	};

	public AuthHandlerTypeAdapter(Gson gson, TypeToken<?> resolved) {
		this.gson = gson;
	}

	/**
	 * "browser" gives a plain AuthSession, and "facebook_sdk" and "google_sdk" give their
	 * handlers. A null key or any other key yields null.
	 */
	private AuthSession createHandler(String handlerKey) {
		if (handlerKey == null) {
			return null;
		}

		AuthSession handler = null;
		if (handlerKey.equals("browser")) {
			handler = new AuthSession();
		} else if (handlerKey.equals("facebook_sdk")) {
			handler = new FacebookAuthHandler();
		} else if (handlerKey.equals("google_sdk")) {
			handler = new GoogleAuthHandler();
		}

		return handler;
	}

	@Override
	public void write(JsonWriter out, AuthSession handler) {
		// handlers are not serialized
	}

	@Override
	public AuthSession read(JsonReader in) throws IOException {
		// check if the value is null
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}

		// Reading the whole object first finds the key wherever it sits among the fields, and the
		// same tree is then parsed again.
		final JsonObject element = gson.getAdapter(JsonObject.class).read(in);
		AuthSession handler = createHandler(StringUtils.getString(element, "auth_handler"));
		if (handler != null) {
			// The result of fromJson is what read returns, not the instance created above. An
			// unknown or missing key makes read return null.
			handler = handler.createGsonBuilder().create().fromJson(element, handler.getClass());
		}

		return handler;
	}
}
