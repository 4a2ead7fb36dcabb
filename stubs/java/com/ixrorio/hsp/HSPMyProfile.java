/*
 * Stand-in for the profile server's client: the signed-in member's own profile.
 */
package com.ixrorio.hsp;

import com.ixrorio.hsp.auth.login.HSPSilosService;

import standin.PlatformServer;

public final class HSPMyProfile extends HSPProfile {

    public interface HSPLoadMyProfileCB {
        void onMyProfileLoad(HSPMyProfile myProfile, HSPResult result);
    }

    private HSPMyProfile(PlatformServer.Member member) {
        super(member);
    }

    public static void loadMyProfile(final HSPLoadMyProfileCB callback) {
        PlatformServer.Member member = PlatformServer.memberByNo(HSPSilosService.getMemberNo());
        final HSPMyProfile profile = member == null ? null : new HSPMyProfile(member);
        PlatformServer.answer(() -> callback.onMyProfileLoad(profile, profile != null
                ? HSPResult.getSuccessResult("PROFILESERVICE") : HSPResult.getResult("PROFILESERVICE", -2130661375)));
    }

    /** A loaded profile is of a member the server knows. */
    public boolean isValid() {
        return PlatformServer.memberByNo(getMemberNo()) != null;
    }

    /** The stand-in server shows every member online. */
    public boolean isOnlineExposed() {
        return true;
    }

    public int getRecentPlayedGameNo() {
        return HSPCore.getInstance().getGameNo();
    }
}
