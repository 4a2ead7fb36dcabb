/*
 * Stand-in for the state of the platform's servers (launching, sign-in, profile, social, ranking,
 * push, payment and item delivery): kept in memory for this process. A run or test sets what a
 * game server's data would hold (the product catalogue, Facebook friends, nicknames); reset()
 * puts it back to a game with no members.
 */
package standin;

import com.ixrorio.hsp.HSPServiceProperties.HSPLaunchingState;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlatformServer {

    /** A platform member. */
    public static final class Member {
        public final long memberNo;
        public final String memberId;
        public volatile String nickname;
        public volatile String imageUrl;
        /** When the member last signed in. */
        public volatile long lastSignIn;
        /** Whether the member's identity must be checked again (the auth-check answer). */
        public volatile boolean authTarget;
        public volatile boolean pushEnabled = true;

        Member(long memberNo) {
            this.memberNo = memberNo;
            this.memberId = "hsp" + memberNo;
            this.nickname = memberId;
            this.imageUrl = "https://profile.hsp.example/" + memberNo + ".png";
        }
    }

    /** A friend on a social network. */
    public static final class Friend {
        public final String socialId;
        public final String nickname;
        public final String photoUrl;

        public Friend(String socialId, String nickname, String photoUrl) {
            this.socialId = socialId;
            this.nickname = nickname;
            this.photoUrl = photoUrl;
        }
    }

    /** A product of the game's catalogue; the price is in the currency's units. */
    public static final class Product {
        public final String id;
        public final String name;
        public final String currency;
        public final long price;
        public final String memo;

        public Product(String id, String name, String currency, long price, String memo) {
            this.id = id;
            this.name = name;
            this.currency = currency;
            this.price = price;
            this.memo = memo;
        }
    }

    /** A paid purchase whose items wait to be delivered. */
    public static final class Delivery {
        public final long transactionId;
        public final long memberNo;
        public final String receipt;
        /** The items still to deliver: item sequence to item (product) id. */
        public final Map<Long, String> items = new LinkedHashMap<>();

        Delivery(long transactionId, long memberNo, String receipt) {
            this.transactionId = transactionId;
            this.memberNo = memberNo;
            this.receipt = receipt;
        }
    }

    /** What the launching server answers: the game's state and its launching information. */
    public static volatile HSPLaunchingState launchingState = HSPLaunchingState.HSP_LAUNCHINGSTATE_OK;
    public static volatile String gameServerAddress = "127.0.0.1:7000";
    public static final Map<String, Object> launchingInfo = new ConcurrentHashMap<>();
    /** The platform's web pages by screen name, as launching information gives them. */
    public static final Map<String, String> pages = new ConcurrentHashMap<>();

    /** Each Facebook user's friends, by the user's Facebook id. */
    public static final Map<String, List<Friend>> facebookFriends = new ConcurrentHashMap<>();
    /** The product catalogue, in the order it lists them. */
    public static final Map<String, Product> products = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    /** Whether the store takes payment; it refuses unless a test's own call sets this. */
    public static volatile boolean paymentsApproved;
    /** Push messages sent, as "from->to: text". */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    private static final Map<String, Member> accounts = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    /** Best scores, by "factor/period" and member number. */
    private static final Map<String, Map<Long, Long>> scores = new HashMap<>();
    private static final List<Delivery> deliveries = new ArrayList<>();
    private static long nextMemberNo = 100001;
    private static long nextTransactionId = 9000001;
    private static long nextItemSequence = 1;

    static {
        reset();
    }

    private PlatformServer() {
    }

    /** Runs a server's answer on the main looper, where the platform's callbacks arrive. */
    public static void answer(Runnable answer) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(answer);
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

    /** The member with a member number, or null. */
    public static synchronized Member memberByNo(long memberNo) {
        for (Member member : accounts.values()) {
            if (member.memberNo == memberNo) {
                return member;
            }
        }
        return null;
    }

    /** Links an account to a member. */
    public static synchronized void link(String accountKey, Member member) {
        accounts.put(accountKey, member);
    }

    /** The member's id on a network ("facebook"), from the account linked to it, or null. */
    public static synchronized String socialIdOf(long memberNo, String network) {
        for (Map.Entry<String, Member> account : accounts.entrySet()) {
            if (account.getValue().memberNo == memberNo && account.getKey().startsWith(network + ":")) {
                return account.getKey().substring(network.length() + 1);
            }
        }
        return null;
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

    /** Keeps a member's score when it beats the member's best for the factor and period. */
    public static synchronized void reportScore(int factor, String period, long memberNo, long score) {
        Map<Long, Long> best = scores.computeIfAbsent(factor + "/" + period, key -> new HashMap<>());
        Long old = best.get(memberNo);
        if (old == null || score > old) {
            best.put(memberNo, score);
        }
    }

    /** A member's best score for the factor and period, or null. */
    public static synchronized Long scoreOf(int factor, String period, long memberNo) {
        Map<Long, Long> best = scores.get(factor + "/" + period);
        return best == null ? null : best.get(memberNo);
    }

    /** Records a paid purchase of a product, with one item to deliver. */
    public static synchronized Delivery purchase(long memberNo, String productId) {
        long transactionId = nextTransactionId++;
        Delivery delivery = new Delivery(transactionId, memberNo,
                "receipt-" + transactionId + "-" + productId + "-" + memberNo);
        delivery.items.put(nextItemSequence++, productId);
        deliveries.add(delivery);
        return delivery;
    }

    /** The member's newest purchase with items still to deliver, or null. */
    public static synchronized Delivery pendingDelivery(long memberNo) {
        for (int i = deliveries.size() - 1; i >= 0; i--) {
            Delivery delivery = deliveries.get(i);
            if (delivery.memberNo == memberNo && !delivery.items.isEmpty()) {
                return delivery;
            }
        }
        return null;
    }

    /** Marks items of a purchase delivered; false when the purchase has none of them. */
    public static synchronized boolean finishDelivery(long transactionId, List<Long> itemSequences) {
        for (Delivery delivery : deliveries) {
            if (delivery.transactionId == transactionId) {
                boolean finished = false;
                for (Long sequence : itemSequences) {
                    finished |= delivery.items.remove(sequence) != null;
                }
                return finished;
            }
        }
        return false;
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
        Map<String, LncIdpInfo> idps = new HashMap<>();
        idps.put("facebook", new LncIdpInfo("fb-app-1001", "fb-secret-1001", "toast-channel-1001"));
        idps.put("google", new LncIdpInfo("google-client-1001", null, "toast-channel-1001"));
        idps.put("toast", new LncIdpInfo("toast-channel-1001", null, "toast-channel-1001"));
        launchingInfo.put(LncInfoManager.KEY_IDP_INFO, idps);
        accounts.clear();
        tokens.clear();
        scores.clear();
        deliveries.clear();
        facebookFriends.clear();
        products.clear();
        messages.clear();
        paymentsApproved = false;
    }
}
