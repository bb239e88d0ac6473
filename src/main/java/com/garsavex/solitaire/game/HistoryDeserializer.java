/*
 * Gson deserializer that builds a History from the "history" member of the given object. It parses
 * with a new Gson, so adapters registered on the calling Gson are not applied, and a missing
 * member yields null.
 */
package com.garsavex.solitaire.game;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class HistoryDeserializer implements JsonDeserializer<History> {

    @Override
    public History deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement history = jsonObject.get("history");

        return new Gson().fromJson(history, typeOfT);
    }

}
