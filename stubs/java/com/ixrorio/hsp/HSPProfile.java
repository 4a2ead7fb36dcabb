/*
 * Stand-in for the profile server's client: members' nicknames, profile images and last login
 * times, from standin.PlatformServer.
 */
package com.ixrorio.hsp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.PlatformServer;

public class HSPProfile {

    public interface HSPLoadProfilesCB {
        void onProfilesLoad(List<HSPProfile> profiles, HSPResult result);
    }

    private final long memberNo;
    private final String nickname;
    private final String imageUrl;
    private final Date lastLoginDate;

    HSPProfile(PlatformServer.Member member) {
        memberNo = member.memberNo;
        nickname = member.nickname;
        imageUrl = member.imageUrl;
        lastLoginDate = new Date(member.lastSignIn);
    }

    private static String thumbnail(String imageUrl, boolean thumbnail) {
        return thumbnail && imageUrl != null ? imageUrl + "?type=thumbnail" : imageUrl;
    }

    /** The address of a member's profile image or its thumbnail; null for an unknown member. */
    public static String getProfileImageURL(long memberNo, boolean thumbnail) {
        PlatformServer.Member member = PlatformServer.memberByNo(memberNo);
        return member == null ? null : thumbnail(member.imageUrl, thumbnail);
    }

    /** The profiles of the known members among those named, in the order named. */
    public static void loadProfiles(List<Long> memberNos, final HSPLoadProfilesCB callback) {
        final List<HSPProfile> profiles = new ArrayList<>();
        for (Long memberNo : memberNos) {
            PlatformServer.Member member = memberNo == null ? null : PlatformServer.memberByNo(memberNo);
            if (member != null) {
                profiles.add(new HSPProfile(member));
            }
        }
        PlatformServer.answer(() -> callback.onProfilesLoad(profiles, HSPResult.getSuccessResult("PROFILESERVICE")));
    }

    public long getMemberNo() {
        return memberNo;
    }

    public String getNickname() {
        return nickname;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public String getProfileImageURL(boolean thumbnail) {
        return thumbnail(imageUrl, thumbnail);
    }
}
