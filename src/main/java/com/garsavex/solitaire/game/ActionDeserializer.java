package com.garsavex.solitaire.game;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads an Action from a wrapper object that holds the payload under the "action" key.
 */
public class ActionDeserializer implements JsonDeserializer<Action>{

	@Override
	public Action deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		// json must be an object, or getAsJsonObject throws. A missing "action" key passes null
		// on, which gives a null result.
		JsonElement content = json.getAsJsonObject().get("action");

		// Deserialize it. You use a new instance of Gson to avoid infinite recursion
		// to this deserializer
		return new Gson().fromJson(content, typeOfT);

	}

}
