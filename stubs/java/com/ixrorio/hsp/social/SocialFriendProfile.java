/*
 * Stand-in for the social server's friend record: a friend's id, nickname and photo on the network.
 */
package com.ixrorio.hsp.social;

import standin.PlatformServer;

public final class SocialFriendProfile {

    private final PlatformServer.Friend friend;

    public SocialFriendProfile(PlatformServer.Friend friend) {
        this.friend = friend;
    }

    public String getSocialId() {
        return friend.socialId;
    }

    public String getSocialNickname() {
        return friend.nickname;
    }

    public String getSocialPhotoUrl() {
        return friend.photoUrl;
    }
}
