// Stand-in for the Facebook Android SDK's GraphResponse (Facebook's servers can't be reached): the answer of a stand-in Graph request.
package com.facebook;

import org.json.JSONObject;

/**
 * Has no getError here, unlike the SDK's GraphResponse, which carries the request's
 * FacebookRequestError.
 */
public class GraphResponse {

    private final JSONObject graphObject;
    private final String rawResponse;

    GraphResponse(JSONObject graphObject, String rawResponse) {
        this.graphObject = graphObject;
        this.rawResponse = rawResponse;
    }

    public final JSONObject getJSONObject() {
        return graphObject;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
