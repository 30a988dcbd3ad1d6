// Stand-in for the Crashlytics Answers SDK's SignUpEvent (not served by any registry): a sign-up's method and outcome, for the log.
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {

    private String method;
    private boolean success;

    public SignUpEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "{method:\"" + method + "\", success:" + success + ", customAttributes:" + customAttributes + "}";
    }
}
