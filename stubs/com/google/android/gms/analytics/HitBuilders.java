/*
 * Stand-in for Google Analytics' hit builders: each builder fills a map of the values set on it.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * The keys here are plain words such as "type" and "category". The real builders use
     * Measurement Protocol names such as "&t" and "&ec".
     */
    static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> hit = new HashMap<String, String>();

        HitBuilder(String type) {
            hit.put("type", type);
        }

        @SuppressWarnings("unchecked")
        T set(String key, Object value) {
            hit.put(key, String.valueOf(value));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() { super("event"); }
        public EventBuilder setCategory(String category) { return set("category", category); }
        public EventBuilder setAction(String action) { return set("action", action); }
        public EventBuilder setLabel(String label) { return set("label", label); }
        public EventBuilder setValue(long value) { return set("value", value); }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() { super("screenview"); }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() { super("transaction"); }
        public TransactionBuilder setTransactionId(String id) { return set("transactionId", id); }
        public TransactionBuilder setAffiliation(String affiliation) { return set("affiliation", affiliation); }
        public TransactionBuilder setRevenue(double revenue) { return set("revenue", revenue); }
        public TransactionBuilder setTax(double tax) { return set("tax", tax); }
        public TransactionBuilder setShipping(double shipping) { return set("shipping", shipping); }
        public TransactionBuilder setCurrencyCode(String code) { return set("currency", code); }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() { super("item"); }
        public ItemBuilder setTransactionId(String id) { return set("transactionId", id); }
        public ItemBuilder setName(String name) { return set("name", name); }
        public ItemBuilder setSku(String sku) { return set("sku", sku); }
        public ItemBuilder setPrice(double price) { return set("price", price); }
        public ItemBuilder setQuantity(long quantity) { return set("quantity", quantity); }
        public ItemBuilder setCurrencyCode(String code) { return set("currency", code); }
    }
}
