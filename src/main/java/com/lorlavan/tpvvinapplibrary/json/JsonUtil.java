/*
 * Converts between flat string maps and hand-built JSON-like text without a JSON parser for the
 * map itself. serializeMap writes a map out, and parseParams reads such text back, keeping one
 * level of nested object as a single text value. toSignedJson chains serializeMap, RequestSigner
 * and Gson to produce a JSONObject holding the serialized text and its signature. The methods are
 * static and share no state.
 */
package com.lorlavan.tpvvinapplibrary.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.crypto.RequestSigner;
import com.lorlavan.tpvvinapplibrary.signature.SignedPayload;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

    /**
     * Splits a flat JSON-like string on commas, rejoining the pieces of a nested object,
     * and maps each key to its unquoted value (or to the nested object text).
     */
    public static HashMap<String, String> parseParams(String string) {
        HashMap<String, String> map = new HashMap<String, String>();

        LinkedList<String> paramsList = new LinkedList<String>(Arrays.asList(string.split(",")));
        Vector<String> paramChunk = new Vector<String>();
        LinkedList<String> joinedParamsList = new LinkedList<String>();
        String joinedParam = "";
        boolean joinParams = false;
        // First pass: while joinParams is set, each piece is appended to joinedParam with the
        // comma that split removed put back, until a piece holding a closing brace ends the nested
        // object.
        for (String currentParam : paramsList) {
            boolean isColon;

            if (joinParams) {
                isColon = currentParam.contains("}");
            } else {
                isColon = currentParam.contains("{");
                // A piece opens a nested object only if it has a brace and at least two colons,
                // one after the outer key and one after the inner key, so the leading piece
                // {"a":"1" of the whole text, with one colon, stays a plain entry.
                isColon = Arrays.asList(currentParam.split(":")).size() > 2 && isColon;
            }

            if (isColon) {
                if (currentParam.contains("}")) {
                    if (joinParams) {
                        joinParams = false;
                        joinedParamsList.add(joinedParam + currentParam);
                        joinedParam = "";
                    } else {
                        joinedParamsList.add(currentParam);
                    }
                } else {
                    if (!joinParams) {
                        joinedParam = currentParam + ",";
                        joinParams = true;
                    } else {
                        joinedParam += currentParam + ",";
                    }
                }
            } else {
                if (!joinParams) {
                    joinedParamsList.add(currentParam);
                } else {
                    joinedParam += currentParam + ",";
                }
            }
        }

        // Second pass, traced on {"a":"1","b":{"c":"2","d":"3"},"e":null}: {"a":"1" maps a to 1,
        // "b":{"c":"2","d":"3"} maps b to the brace text, and "e":null} maps e to null. Pieces
        // without a double quote are skipped.
        for (String joinedParams : joinedParamsList) {
            String key;
            String value;

            if (joinedParams.contains("\"")) {
                // The key runs from after the first quote to one character before the first colon,
                // so it relies on the key's closing quote sitting right before that colon.
                key = joinedParams.substring(joinedParams.indexOf('"') + 1, joinedParams.indexOf(":") - 1);
                value = joinedParams.substring(joinedParams.indexOf(":") + 1, joinedParams.length());
                if (value.contains("{") && value.contains("}")) {
                    value = value.substring(value.indexOf("{"), value.indexOf("}") + 1);
                } else {
                    if (value.contains("}")) {
                        value = value.substring(0, value.indexOf("}"));
                    }

                    if (value.contains("\"")) {
                        value = value.substring(value.indexOf('"') + 1, value.length() - 1);
                    } else {
                        // An unquoted null becomes a Java null; any other unquoted value, such as
                        // a number, stays as its text.
                        if (value.equals("null")) {
                            value = null;
                        }
                    }
                }

                map.put(key, value);
            }
        }


        return map;
    }

    /**
     * Entries are written in the map's iteration order, and values are not escaped. An empty map
     * gives {}, and a null value throws NullPointerException at contains.
     */
    public static String serializeMap(HashMap<String, String> payload) {
        String s = "{";
        Iterator<Map.Entry<String, String>> iterator = payload.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // The last entry is written without a trailing comma.
            if (iterator.hasNext()) {
                if (entry.getValue().contains("{") && entry.getValue().contains("}")) {
                    s += "\"" + entry.getKey() + "\":" + entry.getValue() + ",";
                } else {
                    s += "\"" + entry.getKey() + "\":" + "\"" + entry.getValue() + "\",";
                }
            } else {
                if (entry.getValue().contains("{") && entry.getValue().contains("}")) {
                    s += "\"" + entry.getKey() + "\":" + entry.getValue();
                } else {
                    s += "\"" + entry.getKey() + "\":" + "\"" + entry.getValue() + "\"";
                }
            }
        }

        s += "}";
        return s;
    }

    @SuppressWarnings("unused")
    public static JSONObject toSignedJson(HashMap<String, String> payload)
            throws JSONException, UnsupportedEncodingException, NoSuchAlgorithmException {
        String params = JsonUtil.serializeMap(payload);
        // The signature covers the exact serialized text followed by the license value, and that
        // same text goes into the payload, so both must come from this one call.
        String signature = RequestSigner.sign(params + TPVVConfiguration.getLicense());
        SignedPayload signedPayload = new SignedPayload(signature, params);

        Gson gson = (new GsonBuilder()).create();

        JSONObject object = new JSONObject();
        gson.toJson(signedPayload, SignedPayload.class);
        object = new JSONObject(gson.toJson(signedPayload, SignedPayload.class));

        return object;
    }
}
