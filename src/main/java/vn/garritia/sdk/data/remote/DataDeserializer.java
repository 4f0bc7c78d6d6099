/*
 * Gson adapter for List<PackageItemResponse>. A JSON array becomes a list with each element read
 * by a fresh default Gson, and an object or primitive becomes an empty list instead of a parse
 * error.
 */
package vn.garritia.sdk.data.remote;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import vn.garritia.sdk.data.model.PackageItemResponse;

public class DataDeserializer implements JsonDeserializer<List<PackageItemResponse>> {
    @Override
    public List<PackageItemResponse> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Gson gson = new Gson();
        List<PackageItemResponse> groupItems = new ArrayList<>();

        if (json.isJsonArray()) {
            for (JsonElement jsonElement : json.getAsJsonArray()) {
                // This plain Gson lacks adapters registered with the caller's Gson, so element
                // fields use default mapping.
                groupItems.add(gson.fromJson(jsonElement, PackageItemResponse.class));
            }
        } else if (json.isJsonObject()) {
            return new ArrayList<>();
        }
        return groupItems;
    }

}
