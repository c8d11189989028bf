package com.privebex.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Small JSON helpers over org.json that never throw. */
public final class Json {
    private Json() {
    }

    public static Obj object() {
        return new Obj();
    }

    /**
     * Any JSON value: an object, array, string, number or boolean. Text that is not JSON comes back
     * as the string itself, and null as JSONObject.NULL.
     */
    public static Object parse(String json) {
        if (json == null) {
            return JSONObject.NULL;
        }
        try {
            Object value = new JSONTokener(json).nextValue();
            return value == null ? JSONObject.NULL : value;
        } catch (JSONException e) {
            return json;
        }
    }

    /** A JSON object, or an empty one for null or invalid text. */
    public static JSONObject parseObj(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** A JSON object built by chained puts; a nested Obj or JSONObject stays an object. */
    public static final class Obj {
        private final JSONObject value = new JSONObject();

        /** A null value removes the key; a value org.json refuses, such as NaN, is skipped. */
        public Obj put(String key, Object v) {
            try {
                value.put(key, v instanceof Obj ? ((Obj) v).value : v);
            } catch (JSONException ignored) {
            }
            return this;
        }

        public Obj putOpt(String key, Object v) {
            return v == null ? this : put(key, v);
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }
}
