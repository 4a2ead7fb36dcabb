/*
 * Stand-in for the ranking server's score record: a member's score and rank.
 */
package com.ixrorio.hsp;

public final class HSPScore {

    private final long memberNo;
    private final long score;
    private final int rank;

    HSPScore(long memberNo, long score, int rank) {
        this.memberNo = memberNo;
        this.score = score;
        this.rank = rank;
    }

    public long getMemberNo() {
        return memberNo;
    }

    public long getScore() {
        return score;
    }

    public int getRank() {
        return rank;
    }
}
