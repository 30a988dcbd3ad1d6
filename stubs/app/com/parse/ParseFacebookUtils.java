// Stand-in for the Parse Facebook Utils (v4) (Facebook's sign-in servers can't be reached): signs in, links and unlinks the stand-in Facebook account through Parse's third-party log-in.
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    /**
     * The stand-in account always grants the sign-in, so its token becomes the current one at
     * once, as Facebook's own log-in screen would leave it.
     */
    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions,
                                                            final LogInCallback callback) {
        // The activity and permissions are ignored, and ParseFacebookUtils.initialize is not
        // required; the real method throws without initialize, starts Facebook's log-in activity
        // and finishes through onActivityResult.
        StandinAccount.logIn(AUTH_TYPE, signIn(), callback);
    }

    public static void linkWithReadPermissionsInBackground(ParseUser user, Activity activity,
                                                           Collection<String> permissions, final SaveCallback callback) {
        StandinAccount.link(user, AUTH_TYPE, signIn(), callback);
    }

    public static void unlinkInBackground(ParseUser user, final SaveCallback callback) {
        user.unlinkFromInBackground(AUTH_TYPE).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                if (!task.isFaulted()) {
                    AccessToken.setCurrentAccessToken(null);
                }
                callback.done(StandinAccount.error(task));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /** No Facebook log-in screen is ever started, so no result is ever this stand-in's. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static Map<String, String> signIn() {
        String id = StandinAccount.facebook.id;
        AccessToken token = new AccessToken("standin-facebook-" + id, id);
        AccessToken.setCurrentAccessToken(token);
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", id);
        authData.put("access_token", token.getToken());
        return authData;
    }

}
