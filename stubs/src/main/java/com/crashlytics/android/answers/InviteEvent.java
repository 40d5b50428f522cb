// Stand-in for com.crashlytics.android.answers.InviteEvent (Answers analytics, not usable here).
package com.crashlytics.android.answers;

public class InviteEvent extends AnswersEvent<InviteEvent> {

    public InviteEvent putMethod(String method) {
        return this;
    }
}
