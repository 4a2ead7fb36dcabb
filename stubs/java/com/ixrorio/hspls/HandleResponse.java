/*
 * Stand-in for the sign-in client's response: a result code (0 is success) and its text.
 */
package com.ixrorio.hspls;

public final class HandleResponse {

    private final int resultCode;
    private final String resultString;

    public HandleResponse(int resultCode, String resultString) {
        this.resultCode = resultCode;
        this.resultString = resultString;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultString() {
        return resultString;
    }
}
