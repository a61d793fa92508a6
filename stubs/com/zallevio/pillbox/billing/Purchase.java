/*
 * Stand-in for the in-app billing helper's purchase (the Play billing service is not rebuilt).
 */
package com.zallevio.pillbox.billing;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String developerPayload;

    Purchase(String sku, String orderId, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
    }

    public String getSku() { return sku; }
    public String getOrderId() { return orderId; }
    public String getDeveloperPayload() { return developerPayload; }
}
