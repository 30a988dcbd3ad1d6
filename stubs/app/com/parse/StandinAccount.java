// Stand-in for the accounts a user signs in with at Facebook and at Twitter (their sign-in servers can't be reached): the profile the sign-in stand-ins use (a test may set it), and their shared sign-in steps.
package com.parse;

import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public class StandinAccount {

    /** The account ParseFacebookUtils signs in with and GraphRequest's /me answers with. */
    public static StandinAccount facebook = new StandinAccount();
    /** The account ParseTwitterUtils signs in with. */
    public static StandinAccount twitter = new StandinAccount();

    public String id = "1000001";
    public String name = "Sam Standin";
    public String firstName = "Sam";
    public String email = "sam.standin@example.com";
    public String screenName = "samstandin";

    /** Signs in through Parse's third-party log-in; the answer comes on the main thread, as the sign-in SDKs give it. */
    static void logIn(String authType, Map<String, String> authData, final LogInCallback callback) {
        ParseUser.logInWithInBackground(authType, authData).continueWith(new Continuation<ParseUser, Void>() {
            @Override
            public Void then(Task<ParseUser> task) {
                callback.done(task.getResult(), error(task));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    static void link(ParseUser user, String authType, Map<String, String> authData, final SaveCallback callback) {
        user.linkWithInBackground(authType, authData).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                callback.done(error(task));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /** The server's ParseException, or any other failure wrapped in one. */
    static ParseException error(Task<?> task) {
        Exception error = task.getError();
        if (error == null || error instanceof ParseException) {
            return (ParseException) error;
        }
        return new ParseException(error);
    }
}
