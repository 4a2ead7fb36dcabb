/*
 * Stand-in for the ranking server's client. Reported scores are kept in standin.PlatformServer,
 * each member's best per ranking factor and period; a query ranks the scores of the members it
 * names, and always gives the caller's own score.
 */
package com.ixrorio.hsp;

import com.ixrorio.hsp.auth.login.HSPSilosService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import standin.PlatformServer;

public final class HSPRanking {

    public enum HSPRankingPeriod {
        WEEKLY,
        TOTAL
    }

    public interface HSPReportRankingCB {
        void onRankingReport(HSPResult result);
    }

    public interface HSPLoadRankingCB {
        void onRankingLoad(HSPRanking ranking, HSPResult result);
    }

    public interface HSPQueryScoresByScopeCB {
        void onScoresReceive(HSPScore myScore, List<HSPScore> scores, HSPResult result);
    }

    private static final String SERVICE = "RANKINGSERVICE";
    private static final int NOT_SIGNED_IN = -2130661375;

    private final int factor;

    private HSPRanking(int factor) {
        this.factor = factor;
    }

    /** Reports the signed-in member's score for every period of the factor. */
    public static void reportRankingScore(long score, int factor, String extraData, final HSPReportRankingCB callback) {
        long memberNo = HSPSilosService.getMemberNo();
        final HSPResult result;
        if (memberNo == 0) {
            result = HSPResult.getResult(SERVICE, NOT_SIGNED_IN);
        } else {
            for (HSPRankingPeriod period : HSPRankingPeriod.values()) {
                PlatformServer.reportScore(factor, period.name(), memberNo, score);
            }
            result = HSPResult.getSuccessResult(SERVICE);
        }
        PlatformServer.answer(() -> callback.onRankingReport(result));
    }

    public static void loadRanking(int gameNo, final int factor, final HSPLoadRankingCB callback) {
        final boolean signedIn = HSPSilosService.getMemberNo() != 0;
        PlatformServer.answer(() -> callback.onRankingLoad(signedIn ? new HSPRanking(factor) : null,
                signedIn ? HSPResult.getSuccessResult(SERVICE) : HSPResult.getResult(SERVICE, NOT_SIGNED_IN)));
    }

    public int getFactor() {
        return factor;
    }

    public String getName() {
        return "stage " + factor;
    }

    public List<HSPRankingPeriod> getPeriods() {
        return Arrays.asList(HSPRankingPeriod.values());
    }

    public String getUnit() {
        return "point";
    }

    /** When the period's scores start over: next Monday for a week, never for the total. */
    public Date getResetDate(HSPRankingPeriod period) {
        if (period != HSPRankingPeriod.WEEKLY) {
            return null;
        }
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        do {
            next.add(Calendar.DAY_OF_MONTH, 1);
        } while (next.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        return next.getTime();
    }

    /**
     * Ranks the named members' scores, highest first, and gives ranks from..from+count-1 (from
     * counts from 1); members without a score are left out. The caller's own score comes apart,
     * 0 when it has none.
     */
    public void queryScoresByScopeInMembers(List<Long> memberNos, HSPRankingPeriod period, int from, int count,
            final HSPQueryScoresByScopeCB callback) {
        long me = HSPSilosService.getMemberNo();
        List<HSPScore> ranked = new ArrayList<>();
        if (memberNos != null) {
            for (Long memberNo : new LinkedHashSet<>(memberNos)) {
                Long score = memberNo == null ? null : PlatformServer.scoreOf(factor, period.name(), memberNo);
                if (score != null) {
                    ranked.add(new HSPScore(memberNo, score, 0));
                }
            }
        }
        ranked.sort((a, b) -> Long.compare(b.getScore(), a.getScore()));
        final List<HSPScore> page = new ArrayList<>();
        for (int i = Math.max(from, 1) - 1; i < ranked.size() && page.size() < count; i++) {
            page.add(new HSPScore(ranked.get(i).getMemberNo(), ranked.get(i).getScore(), i + 1));
        }
        Long mine = PlatformServer.scoreOf(factor, period.name(), me);
        final HSPScore myScore = new HSPScore(me, mine == null ? 0 : mine, 0);
        PlatformServer.answer(() -> callback.onScoresReceive(myScore, page, HSPResult.getSuccessResult(SERVICE)));
    }
}
