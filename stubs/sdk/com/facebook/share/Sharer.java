// Stand-in for the Facebook Android SDK v4 (com.facebook).
package com.facebook.share;

public interface Sharer {

	class Result {

		private final String postId;

		public Result(String postId) {
			this.postId = postId;
		}

		public String getPostId() {
			return postId;
		}
	}
}
