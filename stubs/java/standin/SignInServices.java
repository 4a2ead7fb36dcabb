/*
 * Stand-in for the state of the outside sign-in services the login screens use (Facebook and
 * Google): the device's signed-in accounts, the access tokens they issued, and the Google games
 * data of the device's Google account. A run or test sets who the accounts are; reset() clears it.
 */
package standin;

import com.google.android.gms.games.request.GameRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SignInServices {

    /** An account on Facebook or Google: its id and its name (for Google, the e-mail address). */
    public static final class Account {
        public final String id;
        public final String name;

        public Account(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** The Facebook account signed in on the device, or null. */
    public static volatile Account facebookAccount;
    /** The Google account on the device, or null. */
    public static volatile Account googleAccount;
    /** What the device's Google Play services answer: 0 when they are there and up to date. */
    public static volatile int playServicesStatus;

    /** The Google games data of the device's account. */
    public static final Map<String, Long> leaderboardScores = new ConcurrentHashMap<>();
    public static final Set<String> unlockedAchievements = ConcurrentHashMap.newKeySet();
    public static final Map<String, Integer> achievementSteps = new ConcurrentHashMap<>();
    public static final List<GameRequest> receivedRequests = new CopyOnWriteArrayList<>();

    private static final Map<String, String> tokens = new HashMap<>();

    private SignInServices() {
    }

    /** An access token of a service ("facebook", "google") for one of its accounts. */
    public static synchronized String issueToken(String service, Account account) {
        String token = service + "-" + UUID.randomUUID();
        tokens.put(token, service + ":" + account.id);
        return token;
    }

    /** The account id a token of the service stands for, or null. */
    public static synchronized String accountIdOf(String service, String token) {
        String account = tokens.get(token);
        return account != null && account.startsWith(service + ":") ? account.substring(service.length() + 1) : null;
    }

    public static synchronized void revoke(String token) {
        tokens.remove(token);
    }

    public static synchronized void reset() {
        facebookAccount = null;
        googleAccount = null;
        playServicesStatus = 0;
        tokens.clear();
        leaderboardScores.clear();
        unlockedAchievements.clear();
        achievementSteps.clear();
        receivedRequests.clear();
    }
}
