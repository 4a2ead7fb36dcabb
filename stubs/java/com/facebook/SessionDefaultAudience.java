/*
 * Stand-in for the Facebook SDK 3 audience of published posts.
 */
package com.facebook;

public enum SessionDefaultAudience {
    ONLY_ME,
    FRIENDS,
    EVERYONE
}
