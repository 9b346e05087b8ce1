/*
 * Converts Joda DateTime values to and from JSON strings for Gson.
 */
package com.ralrito.ionport.util;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.DateTime;

/**
 * Gson type adapter for Joda DateTime: an ISO-8601 string with its offset.
 */
public class JodaDateTimeConverter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

	@Override
	public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
		// Joda's toString writes the date, time, millis and offset.
		return new JsonPrimitive(src.toString());
	}

	@Override
	public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		// Parsing keeps the offset from the string, so a named zone returns as a fixed offset.
		return DateTime.parse(json.getAsString());
	}
}
