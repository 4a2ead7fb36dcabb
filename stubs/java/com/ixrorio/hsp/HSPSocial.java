/*
 * Stand-in for the social server's client: the signed-in member's Facebook friends (those of the
 * Facebook account linked to the member, as standin.PlatformServer holds them) and the members
 * linked to Facebook ids.
 */
package com.ixrorio.hsp;

import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.social.SocialFriendProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.PlatformServer;

public final class HSPSocial {

    public enum GlobalIdp {
        FRIEND_IDP_FACEBOOK
    }

    public interface HSPLoadFriendsCB {
        void onCompletion(List<SocialFriendProfile> friends, HSPResult result);
    }

    public interface HSPQueryHSPMemeberNosCB {
        void onHSPMemberNosReceive(Map<String, Long> memberNos, HSPResult result);
    }

    private static final String SERVICE = "SOCIALSERVICE";

    private HSPSocial() {
    }

    /** A page of the member's friends: count friends from offset. */
    public static void loadFriends(GlobalIdp idp, int offset, int count, final HSPLoadFriendsCB callback) {
        long memberNo = HSPSilosService.getMemberNo();
        if (memberNo == 0) {
            PlatformServer.answer(() -> callback.onCompletion(null, HSPResult.getResult(SERVICE, -2130661375)));
            return;
        }
        String facebookId = PlatformServer.socialIdOf(memberNo, "facebook");
        List<PlatformServer.Friend> all = facebookId == null ? null : PlatformServer.facebookFriends.get(facebookId);
        final List<SocialFriendProfile> page = new ArrayList<>();
        if (all != null) {
            for (int i = offset; i < all.size() && page.size() < count; i++) {
                page.add(new SocialFriendProfile(all.get(i)));
            }
        }
        PlatformServer.answer(() -> callback.onCompletion(page, HSPResult.getSuccessResult(SERVICE)));
    }

    /** The member linked to each Facebook id that has one. */
    public static void queryHSPMemberNos(List<String> socialIds, final HSPQueryHSPMemeberNosCB callback) {
        final Map<String, Long> memberNos = new HashMap<>();
        for (String socialId : socialIds) {
            PlatformServer.Member member = PlatformServer.memberOf("facebook:" + socialId);
            if (member != null) {
                memberNos.put(socialId, member.memberNo);
            }
        }
        PlatformServer.answer(() -> callback.onHSPMemberNosReceive(memberNos, HSPResult.getSuccessResult(SERVICE)));
    }
}
