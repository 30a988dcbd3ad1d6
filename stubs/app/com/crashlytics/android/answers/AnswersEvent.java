// Stand-in for the Crashlytics Answers SDK's event base class (not served by any registry): holds an event's custom attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent<T>> {

    final Map<String, Object> customAttributes = new LinkedHashMap<String, Object>();

    public T putCustomAttribute(String key, String value) {
        // No key, value or count limits are checked here, unlike Answers.
        customAttributes.put(key, value);
        return (T) this;
    }

    public T putCustomAttribute(String key, Number value) {
        customAttributes.put(key, value);
        return (T) this;
    }
}
