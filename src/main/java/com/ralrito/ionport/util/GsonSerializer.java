/*
 * Wraps one Gson instance to turn objects into JSON text and back, and reports the JSON media
 * type.
 */
package com.ralrito.ionport.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;

public class GsonSerializer {
	/**
	 * Default mapping: Date values use a pattern with milliseconds and zone offset, and Joda
	 * DateTime goes through JodaDateTimeConverter; the second constructor replaces both.
	 */
	private Gson gson = new GsonBuilder()
			.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
			.registerTypeAdapter(new TypeToken<DateTime>(){}.getType(), new JodaDateTimeConverter())
			.create();
	private static final String CONTENT_TYPE = "application/json";
	
	public GsonSerializer() {
	}

    public GsonSerializer(Gson gson) {
        this.gson = gson;
    }

	public String encode(Object entity) {
		return gson.toJson(entity);
	}

	public <T> T decode(String entityAsString, Class<T> clazz) {
		return gson.fromJson(entityAsString, clazz);
	}

	public Gson getGson() {
		return gson;
	}

	public String getMediaType() {
		return CONTENT_TYPE;
	}
	
	/**
	 * Encodes the entity using the given class as its declared type.
	 */
	public <T> String encode(Object entity, Class<T> clazz) {
		// Serializes using the fields of clazz rather than the runtime type of entity.
		return gson.toJson(entity, clazz);
	}
}
