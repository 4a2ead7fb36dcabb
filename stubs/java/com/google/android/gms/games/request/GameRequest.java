/*
 * Stand-in for a Google games request (a gift or wish) another player sent.
 */
package com.google.android.gms.games.request;

public final class GameRequest {

    private final String requestId;
    private final int type;
    private final byte[] data;

    public GameRequest(String requestId, int type, byte[] data) {
        this.requestId = requestId;
        this.type = type;
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
