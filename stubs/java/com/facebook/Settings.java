/*
 * Stand-in for the Facebook SDK 3 settings: the Facebook app id sessions sign in to.
 */
package com.facebook;

public final class Settings {

    private static volatile String applicationId;

    private Settings() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    static String getApplicationId() {
        return applicationId;
    }
}
