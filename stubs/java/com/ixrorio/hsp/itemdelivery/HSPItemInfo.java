/*
 * Stand-in for the item server's item record: what was bought, its sequence, and who bought it.
 */
package com.ixrorio.hsp.itemdelivery;

public final class HSPItemInfo {

    private final String itemId;
    private final long itemSequence;
    private final long sentMemberNo;

    HSPItemInfo(String itemId, long itemSequence, long sentMemberNo) {
        this.itemId = itemId;
        this.itemSequence = itemSequence;
        this.sentMemberNo = sentMemberNo;
    }

    public String getItemId() {
        return itemId;
    }

    public long getItemSequence() {
        return itemSequence;
    }

    public long getSentMemberNo() {
        return sentMemberNo;
    }
}
