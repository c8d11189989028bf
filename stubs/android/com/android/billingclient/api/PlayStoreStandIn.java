// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// the Play store behind the client, in memory and shared by every client in the process. It answers
// unpaid: a launched purchase comes back as the user's cancel, unless a test called payNextPurchase().
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PlayStoreStandIn {
    private static final Map<String, String> prices = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean payNext;
    private static boolean failNextFinalization;

    private PlayStoreStandIn() { }

    /** Lists a one-time product at a price in micros of the currency, e.g. (990000, "USD") shows as $0.99. */
    public static synchronized void seedProduct(String productId, long priceMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        prices.put(productId, format.format(priceMicros / 1_000_000.0));
    }

    /** The next launched purchase is paid instead of canceled. */
    public static synchronized void payNextPurchase() { payNext = true; }

    /** The next consume or acknowledge fails with SERVICE_UNAVAILABLE and leaves the purchase owned. */
    public static synchronized void failNextFinalization() { failNextFinalization = true; }

    /** Forgets products, purchases and pending test calls. */
    public static synchronized void reset() {
        prices.clear();
        owned.clear();
        payNext = false;
        failNextFinalization = false;
    }

    static synchronized List<ProductDetails> details(List<QueryProductDetailsParams.Product> wanted) {
        List<ProductDetails> out = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : wanted) {
            String price = prices.get(product.productId);
            if (price != null && BillingClient.ProductType.INAPP.equals(product.productType)) {
                out.add(new ProductDetails(product.productId, product.productType, price));
            }
        }
        return out;
    }

    /** A paid purchase with a fresh token when a test asked for one, else null (the user canceled). */
    static synchronized Purchase buy(BillingFlowParams params) {
        if (!payNext || params.products.isEmpty()) return null;
        payNext = false;
        String account = params.obfuscatedAccountId;
        String profile = params.obfuscatedProfileId;
        Purchase purchase = new Purchase(UUID.randomUUID().toString(), "GPA." + UUID.randomUUID(),
                params.products.get(0).details.getProductId(), Purchase.PurchaseState.PURCHASED,
                account == null && profile == null ? null : new AccountIdentifiers(account, profile));
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    static synchronized List<Purchase> owned() { return new ArrayList<>(owned.values()); }

    /** Consume and acknowledge both take the purchase out of the owned ones. */
    static synchronized int finalizePurchase(String token) {
        if (failNextFinalization) {
            failNextFinalization = false;
            return BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
        }
        return owned.remove(token) != null
                ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
    }
}
