// Stand-in for com.crashlytics.android.answers.Answers (Answers analytics, not usable here):
// getInstance() is never null and the log methods send nothing.
package com.crashlytics.android.answers;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logInvite(InviteEvent event) {
    }

    public void logShare(ShareEvent event) {
    }

    public void logContentView(ContentViewEvent event) {
    }

    public void logRating(RatingEvent event) {
    }

    public void logAddToCart(AddToCartEvent event) {
    }
}
