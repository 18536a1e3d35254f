// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): the content of a link share.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK's class, this one does not extend ShareContent, so it has no hashtag, people ids,
 * place id or ref.
 */
public final class ShareLinkContent {
    private final String contentTitle, contentDescription, quote;
    private final Uri contentUrl, imageUrl;
    private ShareLinkContent(Builder b) { contentTitle = b.contentTitle; contentDescription = b.contentDescription; quote = b.quote; contentUrl = b.contentUrl; imageUrl = b.imageUrl; }
    public String getContentTitle() { return contentTitle; }
    public String getContentDescription() { return contentDescription; }
    public String getQuote() { return quote; }
    public Uri getContentUrl() { return contentUrl; }
    public Uri getImageUrl() { return imageUrl; }
    @Override public String toString() { return "ShareLinkContent(" + contentTitle + ", " + contentDescription + ", " + contentUrl + ", " + quote + ", " + imageUrl + ")"; }

    public static class Builder {
        private String contentTitle, contentDescription, quote;
        private Uri contentUrl, imageUrl;
        public Builder setContentTitle(String v) { contentTitle = v; return this; }
        public Builder setContentDescription(String v) { contentDescription = v; return this; }
        public Builder setContentUrl(Uri v) { contentUrl = v; return this; }
        public Builder setQuote(String v) { quote = v; return this; }
        public Builder setImageUrl(Uri v) { imageUrl = v; return this; }
        public ShareLinkContent build() { return new ShareLinkContent(this); }
    }
}
