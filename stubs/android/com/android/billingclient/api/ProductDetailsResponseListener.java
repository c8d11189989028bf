// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// the callback of a product-details query.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, List<ProductDetails> details);
}
