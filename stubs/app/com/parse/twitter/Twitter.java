// Stand-in for the Parse Twitter Utils' Twitter session (Twitter's servers can't be reached): holds the stand-in sign-in's token and signs requests to the Twitter profile replacement server with it.
package com.parse.twitter;

import java.net.HttpURLConnection;

public class Twitter {

    private String authToken;
    private String screenName;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void signRequest(HttpURLConnection request) {
        // Only the token is sent; the real session adds a full OAuth 1.0a signature.
        request.setRequestProperty("Authorization", "OAuth oauth_token=\"" + authToken + "\"");
    }
}
