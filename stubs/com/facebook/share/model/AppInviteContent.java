// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): the content of an app invite.
package com.facebook.share.model;

public final class AppInviteContent {
    private final String applinkUrl, previewImageUrl;
    private AppInviteContent(Builder b) { applinkUrl = b.applinkUrl; previewImageUrl = b.previewImageUrl; }
    public String getApplinkUrl() { return applinkUrl; }
    public String getPreviewImageUrl() { return previewImageUrl; }
    @Override public String toString() { return "AppInviteContent(" + applinkUrl + ", " + previewImageUrl + ")"; }

    public static class Builder {
        private String applinkUrl, previewImageUrl;
        public Builder setApplinkUrl(String v) { applinkUrl = v; return this; }
        public Builder setPreviewImageUrl(String v) { previewImageUrl = v; return this; }
        public AppInviteContent build() { return new AppInviteContent(this); }
    }
}
