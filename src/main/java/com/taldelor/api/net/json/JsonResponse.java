package com.taldelor.api.net.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON body of an API server answer; "status" carries its HTTP-like code.
 */
public class JsonResponse extends JSONObject {
    public JsonResponse(String json) throws JSONException {
        super(json);
    }
}
