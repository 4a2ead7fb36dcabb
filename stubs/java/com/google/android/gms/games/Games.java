/*
 * Stand-in for Google Play games services: leaderboards, achievements and requests of the
 * connected account. The screens are Intents the game activity can start; submitted scores,
 * unlocked achievements and their steps are kept in standin.SignInServices.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;

import standin.SignInServices;

/**
 * Every method first throws IllegalStateException if the client is not connected. Screens come
 * back as Intents whose actions share one prefix, and scores, unlocks and steps go into shared
 * static maps in SignInServices, not to a server.
 */
public final class Games {

    private static final String ACTION = "com.google.android.gms.games.";

    private Games() {
    }

    private static void requireConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    public static final class Leaderboards {
        private Leaderboards() {
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            requireConnected(client);
            return new Intent(ACTION + "LEADERBOARDS");
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            requireConnected(client);
            return new Intent(ACTION + "LEADERBOARD").putExtra("leaderboardId", leaderboardId);
        }

        /** Keeps the score when it beats the best one on the leaderboard. */
        public static void submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
            requireConnected(client);
            SignInServices.leaderboardScores.merge(leaderboardId, score, Math::max);
        }
    }

    public static final class Achievements {
        private Achievements() {
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            requireConnected(client);
            return new Intent(ACTION + "ACHIEVEMENTS");
        }

        public static void unlockImmediate(GoogleApiClient client, String achievementId) {
            requireConnected(client);
            SignInServices.unlockedAchievements.add(achievementId);
        }

        public static void incrementImmediate(GoogleApiClient client, String achievementId, int steps) {
            requireConnected(client);
            SignInServices.achievementSteps.merge(achievementId, steps, Integer::sum);
        }
    }

    public static final class Requests {
        private Requests() {
        }

        /**
         * The icon is taken but never put into the Intent; only the type, data, lifetime and
         * message go in as extras.
         */
        public static Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int lifetimeDays,
                Bitmap icon, String message) {
            requireConnected(client);
            return new Intent(ACTION + "SEND_REQUEST").putExtra("type", type).putExtra("data", data)
                    .putExtra("lifetimeDays", lifetimeDays).putExtra("message", message);
        }

        public static Intent getInboxIntent(GoogleApiClient client) {
            requireConnected(client);
            return new Intent(ACTION + "REQUEST_INBOX");
        }
    }
}
