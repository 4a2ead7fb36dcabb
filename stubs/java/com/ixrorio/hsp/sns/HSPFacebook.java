/*
 * Stand-in for the platform's Facebook client: signed in to Facebook means the signed-in member
 * has a linked Facebook account in standin.PlatformServer.
 */
package com.ixrorio.hsp.sns;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPSilosService;

import standin.PlatformServer;

public final class HSPFacebook {

    public interface HSPFacebookLoginCB {
        void onLogin(HSPResult result);
    }

    public interface HSPFacebookLogoutCB {
        void onLogout(HSPResult result);
    }

    private HSPFacebook() {
    }

    public static void login(boolean showUi, final HSPFacebookLoginCB callback) {
        final boolean linked = PlatformServer.socialIdOf(HSPSilosService.getMemberNo(), "facebook") != null;
        PlatformServer.answer(() -> callback.onLogin(linked ? HSPResult.getSuccessResult("FACEBOOKSERVICE")
                : HSPResult.getResult("FACEBOOKSERVICE", -2130665472, "no Facebook account")));
    }

    public static void logout(final HSPFacebookLogoutCB callback) {
        PlatformServer.answer(() -> callback.onLogout(HSPResult.getSuccessResult("FACEBOOKSERVICE")));
    }
}
