// Stand-in for com.facebook.share.model.AppInviteContent (Facebook SDK, not usable here).
package com.facebook.share.model;

/**
 * Builder setters drop URLs the Facebook builder keeps.
 */
public final class AppInviteContent {

    private AppInviteContent() {
    }

    public static class Builder {

        public Builder setApplinkUrl(String applinkUrl) {
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent();
        }
    }
}
