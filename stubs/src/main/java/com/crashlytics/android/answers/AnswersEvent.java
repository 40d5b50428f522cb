// Stand-in for com.crashlytics.android.answers.AnswersEvent (Answers analytics, not usable here):
// the common base of the event types; attributes are accepted and not kept.
package com.crashlytics.android.answers;

public abstract class AnswersEvent<T extends AnswersEvent> {

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, Number value) {
        return (T) this;
    }
}
