// Stand-in for com.crashlytics.android.answers.CustomEvent (Answers analytics, not usable here).
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String eventName) {
    }
}
