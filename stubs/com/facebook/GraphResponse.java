// Stand-in for the Facebook SDK's GraphResponse: the Graph API's answer, a batch's array or an error.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GraphResponse {
    private final String rawResponse;
    private JSONArray jsonArray;
    private FacebookRequestError error;

    GraphResponse(String rawResponse, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.error = error;
    }

    GraphResponse(String rawResponse) {
        this(rawResponse, null);
        try {
            Object answer = new JSONTokener(rawResponse).nextValue();
            if (answer instanceof JSONArray) {
                jsonArray = (JSONArray) answer;
            } else {
                // An object answer that has no error key ends up as a ParseError here, whereas the
                // SDK's GraphResponse offers such an object through getJSONObject.
                JSONObject graphError = ((JSONObject) answer).getJSONObject("error");
                error = new FacebookRequestError(graphError.optInt("code", -1), graphError.optString("type"), graphError.optString("message"));
            }
        } catch (JSONException | ClassCastException e) {
            error = new FacebookRequestError(-1, "ParseError", e.getMessage());
        }
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
