// Stand-in for the Facebook Android SDK's GraphRequest (Facebook's servers can't be reached): answers /me with the stand-in Facebook account's profile.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.parse.StandinAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main thread, as the real request does. Without a token the answer is
     * Graph's error for /me; otherwise the account's id and the requested fields it has.
     */
    public void executeAsync() {
        // Returns nothing, unlike the SDK's executeAsync, which returns a GraphRequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null) {
                    callback.onCompleted(null, new GraphResponse(null,
                            "{\"error\":{\"message\":\"An active access token must be used to query information about the current user.\",\"type\":\"OAuthException\",\"code\":2500}}"));
                    return;
                }
                StandinAccount account = StandinAccount.facebook;
                JSONObject profile = new JSONObject();
                try {
                    profile.put("id", accessToken.getUserId());
                    // Only name, first_name and email are filled, from StandinAccount.facebook;
                    // any other requested field is left out, where Graph would return it if the
                    // token may read it.
                    for (String field : parameters.getString("fields", "id,name").split(",")) {
                        if (field.equals("name")) {
                            profile.putOpt("name", account.name);
                        } else if (field.equals("first_name")) {
                            profile.putOpt("first_name", account.firstName);
                        } else if (field.equals("email")) {
                            profile.putOpt("email", account.email);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                callback.onCompleted(profile, new GraphResponse(profile, profile.toString()));
            }
        });
    }
}
