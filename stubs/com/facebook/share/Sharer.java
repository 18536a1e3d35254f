// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): the result of a share, built by a test.
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String postId;
        public Result(String postId) { this.postId = postId; }
        public String getPostId() { return postId; }
    }
}
