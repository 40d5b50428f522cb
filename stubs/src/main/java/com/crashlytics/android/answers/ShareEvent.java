// Stand-in for com.crashlytics.android.answers.ShareEvent (Answers analytics, not usable here).
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {

    public ShareEvent putMethod(String method) {
        return this;
    }
}
