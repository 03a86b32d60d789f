package com.vallazo.superwomen.model;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a JSON object response into the List of models held in its array under the given key.
 * The key names the model class of this package: "node" gives a List of Node.
 */
public class GsonListTransformer<T> implements Transformer {

    private final String mKey;
    private final Gson mGson = new Gson();

    public GsonListTransformer(String key) {
        mKey = key;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <R> R transform(String url, Class<R> type, String encoding, byte[] data, AjaxStatus status) {
        try {
            Class<T> modelClass = (Class<T>) Class.forName(Model.class.getPackage().getName() + "."
                    + Character.toUpperCase(mKey.charAt(0)) + mKey.substring(1));
            String json = new String(data, encoding == null ? "UTF-8" : encoding);
            JsonArray array = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray(mKey);
            List<T> objects = new ArrayList<T>();
            for (JsonElement element : array) {
                objects.add(mGson.fromJson(element, modelClass));
            }
            return (R) objects;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No model for key " + mKey, e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

}
