/*
 * Stand-in for the store's billing client: products from standin.PlatformServer's catalogue.
 * It takes no payment: a purchase fails with the store's failure code unless a test's own call
 * sets PlatformServer.paymentsApproved; a paid purchase leaves its item to be delivered.
 */
package com.ixrorio.hsp.payment;

import android.app.Activity;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;

import standin.PlatformServer;

public final class HSPPayment {

    public interface ProductInfosCB {
        void onProductInfos(List<HSPPaymentProductInfo> productInfos, HSPResult result);
    }

    public interface PurchaseCB {
        void onPurchase(HSPResult result, Object purchaseInfo);
    }

    private static final String SERVICE = "PAYMENTSERVICE";
    private static final int PAYMENT_FAILED = 524289;

    private HSPPayment() {
    }

    public static void closePaymentService() {
        Log.d("HSPPayment", "closePaymentService");
    }

    /** The catalogue's entries for the product ids, in the order asked. */
    public static void requestProductInfos(List<String> productIds, final ProductInfosCB callback) {
        final List<HSPPaymentProductInfo> infos = new ArrayList<>();
        for (String id : productIds) {
            PlatformServer.Product product = PlatformServer.products.get(id);
            if (product != null) {
                infos.add(new HSPPaymentProductInfo(product));
            }
        }
        PlatformServer.answer(() -> callback.onProductInfos(infos, HSPResult.getSuccessResult(SERVICE)));
    }

    /** The whole catalogue. */
    public static void requestProductInfos(ProductInfosCB callback) {
        requestProductInfos(new ArrayList<>(PlatformServer.products.keySet()), callback);
    }

    public static void purchase(Activity activity, String productId, final PurchaseCB callback) {
        long memberNo = HSPSilosService.getMemberNo();
        final HSPResult result;
        Object info = null;
        if (memberNo == 0 || !PlatformServer.products.containsKey(productId)) {
            result = HSPResult.getResult(SERVICE, PAYMENT_FAILED, "no member or no product " + productId);
        } else if (!PlatformServer.paymentsApproved) {
            result = HSPResult.getResult(SERVICE, PAYMENT_FAILED, "payment refused");
        } else {
            info = PlatformServer.purchase(memberNo, productId).receipt;
            result = HSPResult.getSuccessResult(SERVICE);
        }
        final Object purchaseInfo = info;
        PlatformServer.answer(() -> callback.onPurchase(result, purchaseInfo));
    }
}
