// Stand-in for com.crashlytics.android.answers.ContentViewEvent (Answers analytics, not usable here).
package com.crashlytics.android.answers;

/**
 * Setters discard values real Answers events keep.
 */
public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {

    public ContentViewEvent putContentId(String contentId) {
        return this;
    }

    public ContentViewEvent putContentName(String contentName) {
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        return this;
    }
}
