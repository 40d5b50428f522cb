// Stand-in for com.crashlytics.android.answers.RatingEvent (Answers analytics, not usable here).
package com.crashlytics.android.answers;

public class RatingEvent extends AnswersEvent<RatingEvent> {

    public RatingEvent putContentId(String contentId) {
        return this;
    }

    public RatingEvent putContentName(String contentName) {
        return this;
    }
}
