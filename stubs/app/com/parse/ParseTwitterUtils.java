// Stand-in for the Parse Twitter Utils (Twitter's sign-in servers can't be reached): signs in, links and unlinks the stand-in Twitter account through Parse's third-party log-in.
package com.parse;

import android.content.Context;

import com.parse.twitter.Twitter;

import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseTwitterUtils {

    private static final String AUTH_TYPE = "twitter";

    private static final Twitter twitter = new Twitter();

    /** The session of the last stand-in sign-in or link; empty after an unlink. */
    public static Twitter getTwitter() {
        return twitter;
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    public static void logIn(Context context, final LogInCallback callback) {
        // The context is ignored, and ParseTwitterUtils.initialize is not required; the real
        // method throws without initialize and shows Twitter's OAuth dialog.
        StandinAccount.logIn(AUTH_TYPE, signIn(), callback);
    }

    public static void link(ParseUser user, Context context, final SaveCallback callback) {
        StandinAccount.link(user, AUTH_TYPE, signIn(), callback);
    }

    public static void unlinkInBackground(ParseUser user, final SaveCallback callback) {
        user.unlinkFromInBackground(AUTH_TYPE).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                if (!task.isFaulted()) {
                    twitter.setAuthToken(null);
                    twitter.setScreenName(null);
                }
                callback.done(StandinAccount.error(task));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The stand-in account always authorizes, so the session holds its token at once, as
     * Twitter's own authorization dialog would leave it.
     */
    private static Map<String, String> signIn() {
        StandinAccount account = StandinAccount.twitter;
        twitter.setAuthToken("standin-twitter-" + account.id);
        twitter.setScreenName(account.screenName);
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", account.id);
        authData.put("screen_name", account.screenName);
        authData.put("auth_token", twitter.getAuthToken());
        // Fixed here; the real utils take the secret from the OAuth exchange and the consumer pair
        // from initialize.
        authData.put("auth_token_secret", "standin-secret");
        authData.put("consumer_key", "standin-key");
        authData.put("consumer_secret", "standin-secret");
        return authData;
    }

}
