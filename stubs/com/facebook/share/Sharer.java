// Stand-in for the Facebook Android SDK (outside code, not served by any registry): the result of a share, built by a test.
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String postId;
        public Result(String postId) { this.postId = postId; }
        public String getPostId() { return postId; }
    }
}
