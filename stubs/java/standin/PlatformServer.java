/*
 * Stand-in for the state of the platform's servers (launching and sign-in): kept in memory for
 * this process. A run or test sets what a game server's data would hold; reset() puts it back to
 * a game with no members.
 */
package standin;

import com.ixrorio.hsp.HSPServiceProperties.HSPLaunchingState;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformServer {

    /** A platform member. */
    public static final class Member {
        public final long memberNo;
        public final String memberId;
        /** When the member last signed in. */
        public volatile long lastSignIn;
        /** Whether the member's identity must be checked again (the auth-check answer). */
        public volatile boolean authTarget;

        Member(long memberNo) {
            this.memberNo = memberNo;
            this.memberId = "hsp" + memberNo;
        }
    }

    /** What the launching server answers: the game's state and its launching information. */
    public static volatile HSPLaunchingState launchingState = HSPLaunchingState.HSP_LAUNCHINGSTATE_OK;
    public static volatile String gameServerAddress = "127.0.0.1:7000";
    public static final Map<String, Object> launchingInfo = new ConcurrentHashMap<>();
    /** The platform's web pages by screen name, as launching information gives them. */
    public static final Map<String, String> pages = new ConcurrentHashMap<>();

    private static final Map<String, Member> accounts = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static long nextMemberNo = 100001;

    static {
        reset();
    }

    private PlatformServer() {
    }

    /** The member of an account, such as "guest:<device id>"; a new account gets a new member. */
    public static synchronized Member signIn(String accountKey) {
        Member member = accounts.get(accountKey);
        if (member == null) {
            member = new Member(nextMemberNo++);
            accounts.put(accountKey, member);
        }
        member.lastSignIn = System.currentTimeMillis();
        return member;
    }

    /** The member an account is linked to, or null. */
    public static synchronized Member memberOf(String accountKey) {
        return accounts.get(accountKey);
    }

    /** The member with a member id, or null. */
    public static synchronized Member memberById(String memberId) {
        for (Member member : accounts.values()) {
            if (member.memberId.equals(memberId)) {
                return member;
            }
        }
        return null;
    }

    /** Links an account to a member. */
    public static synchronized void link(String accountKey, Member member) {
        accounts.put(accountKey, member);
    }

    /** A platform access token that stands for an account. */
    public static synchronized String issueToken(String accountKey) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, accountKey);
        return token;
    }

    /** The account a token stands for, or null for a token this server did not issue. */
    public static synchronized String accountOf(String token) {
        return tokens.get(token);
    }

    public static synchronized void reset() {
        launchingState = HSPLaunchingState.HSP_LAUNCHINGSTATE_OK;
        launchingInfo.clear();
        launchingInfo.put(LncInfoManager.KEY_SERVICE_DOMAIN, "TOASTGAME");
        pages.clear();
        for (String page : new String[] {"supports.terms.ixrorio", "supports.terms.privacy",
                "supports.terms.personal.collection", "supports.cscenter", "gameplus", "auth.welcome"}) {
            pages.put(page, "https://pages.hsp.example/" + page);
        }
        launchingInfo.put(LncInfoManager.KEY_PAGE_URL, pages);
        launchingInfo.put(LncInfoManager.KEY_REAUTH_URL, "https://pages.hsp.example/reauth");
        accounts.clear();
        tokens.clear();
    }
}
