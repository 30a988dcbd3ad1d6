// Stand-in for the accounts a user signs in with at Facebook and at Twitter (their sign-in servers can't be reached): the profile the sign-in stand-ins use; a test may set it.
package com.parse;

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
}
