/*
 * Resets Parse's process-wide state between tests, through Parse.destroy when it works and
 * otherwise by resetting the ParseCorePlugins and ParsePlugins registries directly.
 */
package com.parse;

/** Lets the tests undo Parse.initialize after each test, since Robolectric makes a new Application for every test. */
public final class ParseTestReset {
    private ParseTestReset() {
    }

    public static void reset() {
        try {
            Parse.destroy();
        } catch (RuntimeException e) {
            // The offline queue's onDestroy fails when its connectivity notifier never started; reset the rest by hand.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
