/*
 * Stand-in for the item server's client: the signed-in member's purchases with items still to
 * deliver, from standin.PlatformServer; finishing a delivery removes its items.
 */
package com.ixrorio.hsp.itemdelivery;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPSilosService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.PlatformServer;

public final class HSPItemDelivery {

    public interface RequestItemDeliveryCallback {
        void onRequestItemDelivery(HSPResult result, long transactionId, List<HSPItemInfo> itemInfoList, String receipt);
    }

    private HSPItemDelivery() {
    }

    /** Hands over the newest purchase with undelivered items, or none; false without a member. */
    public static boolean requestItemDelivery(final RequestItemDeliveryCallback callback) {
        long memberNo = HSPSilosService.getMemberNo();
        if (memberNo == 0) {
            return false;
        }
        PlatformServer.Delivery delivery = PlatformServer.pendingDelivery(memberNo);
        final List<HSPItemInfo> items = new ArrayList<>();
        final long transactionId = delivery == null ? 0 : delivery.transactionId;
        final String receipt = delivery == null ? "" : delivery.receipt;
        if (delivery != null) {
            synchronized (PlatformServer.class) {
                for (Map.Entry<Long, String> item : delivery.items.entrySet()) {
                    items.add(new HSPItemInfo(item.getValue(), item.getKey(), memberNo));
                }
            }
        }
        PlatformServer.answer(() -> callback.onRequestItemDelivery(
                HSPResult.getSuccessResult("ITEMDELIVERYSERVICE"), transactionId, items, receipt));
        return true;
    }

    public static boolean finishItemDelivery(long transactionId, List<Long> itemSequences) {
        return PlatformServer.finishDelivery(transactionId, itemSequences);
    }
}
