/*
 * Stand-in for the Facebook SDK 3 session states the login screens see.
 */
package com.facebook;

/**
 * Has no CREATED or OPENING states, unlike the SDK's enum.
 */
public enum SessionState {
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
