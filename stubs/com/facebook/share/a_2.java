// Stand-in for the Facebook SDK's Sharer.Result (obfuscated name share.a_2).
package com.facebook.share;

public class a_2 {
    private final String postId;

    public a_2(String postId) { this.postId = postId; }
}
