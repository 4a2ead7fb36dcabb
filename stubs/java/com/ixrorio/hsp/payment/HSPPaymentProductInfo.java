/*
 * Stand-in for the store's product record, from standin.PlatformServer's catalogue.
 */
package com.ixrorio.hsp.payment;

import standin.PlatformServer;

public final class HSPPaymentProductInfo {

    private final PlatformServer.Product product;

    HSPPaymentProductInfo(PlatformServer.Product product) {
        this.product = product;
    }

    public String getProductID() {
        return product.id;
    }

    public String getProductName() {
        return product.name;
    }

    public String getCurrency() {
        return product.currency;
    }

    public long getPrice() {
        return product.price;
    }

    public String getMemo() {
        return product.memo;
    }

    @Override
    public String toString() {
        return product.id + " " + product.name + " " + product.price + " " + product.currency;
    }
}
