/*
 * Turns catalog JSON text into read-only product entries, looked up by key or by platform
 * productId. parse checks each array item in order and throws a CATALOG_INVALID SdkInitException
 * at the first bad one, so it never returns a partly valid catalog. The list keeps array order,
 * and both maps point at the same ProductInfo objects.
 */
package com.privebex.sdk.config;

import com.privebex.sdk.SdkInitException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validated first-party product catalog.
 *
 * The catalog is optional: an absent/blank one yields no products.
 */
public final class ProductCatalog {
    private final List<ProductInfo> products;
    private final Map<String, ProductInfo> byKey;
    /**
     * Several entries may share a productId, since only key must be unique, so this map holds a
     * single chosen entry per productId.
     */
    private final Map<String, ProductInfo> byProductId;

    private ProductCatalog(List<ProductInfo> products, Map<String, ProductInfo> byKey,
                           Map<String, ProductInfo> byProductId) {
        // Wrapped so callers of getProducts and the lookups cannot change the catalog after
        // parsing.
        this.products = Collections.unmodifiableList(products);
        this.byKey = Collections.unmodifiableMap(byKey);
        this.byProductId = Collections.unmodifiableMap(byProductId);
    }

    /** Parses the product catalog JSON text; null/blank input yields an empty catalog. */
    public static ProductCatalog parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return empty();
        }
        JSONObject root;
        try {
            // Any parse error becomes a catalog error, and the top level must be an object, so a
            // bare JSON array fails here.
            root = new JSONObject(json);
        } catch (Exception e) {
            throw fail("product catalog is not a valid JSON object");
        }
        JSONArray array = root.optJSONArray("products");
        if (array == null) {
            throw fail("product catalog must contain a products array");
        }
        List<ProductInfo> products = new ArrayList<>();
        Map<String, ProductInfo> byKey = new HashMap<>();
        Map<String, ProductInfo> byProductId = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                throw fail("products[" + i + "] is not an object");
            }
            String key = item.optString("key", "").trim();
            String productId = item.optString("productId", "").trim();
            String productKind = item.optString("productKind", "").trim();
            // enabled defaults to true, and sortOrder defaults to the item's array index, so a
            // third item with no sortOrder gets 2.
            boolean enabled = item.optBoolean("enabled", true);
            int sortOrder = item.optInt("sortOrder", i);
            // extra is kept as text, and an absent field becomes "{}".
            String extra = item.has("extra") ? String.valueOf(item.opt("extra")) : "{}";
            if (key.isEmpty() || productId.isEmpty()) {
                throw fail("products[" + i + "] requires non-empty key and productId");
            }
            // markerIn lowercases the value and checks it for placeholder substrings, so an id
            // like "com.example.coins" is rejected.
            String productIdMarker = TemplateValueGuard.markerIn(productId);
            if (productIdMarker != null) {
                throw fail("products[" + i + "] productId still holds the template value (matched \""
                        + productIdMarker + "\"): " + productId);
            }
            if (!"consumable".equals(productKind) && !"non_consumable".equals(productKind)) {
                throw fail("products[" + i + "] productKind must be consumable or non_consumable");
            }
            // Keys must be unique, while repeated productIds are allowed and resolved below.
            if (byKey.containsKey(key)) {
                throw fail("duplicate product key: " + key);
            }
            ProductInfo info = new ProductInfo(key, productId, productKind, enabled, sortOrder, extra);
            products.add(info);
            byKey.put(key, info);
            ProductInfo prior = byProductId.get(productId);
            // If a disabled entry is followed by an enabled one with the same productId, the
            // enabled one replaces it. If both are enabled, the first one stays.
            if (prior == null || (!prior.enabled && enabled)) {
                // Prefer an enabled mapping; a disabled one never shadows an enabled one.
                byProductId.put(productId, info);
            }
        }
        return new ProductCatalog(products, byKey, byProductId);
    }

    public static ProductCatalog empty() {
        return new ProductCatalog(new ArrayList<>(), new HashMap<>(), new HashMap<>());
    }

    public List<ProductInfo> getProducts() {
        return products;
    }

    /** Lookup by product key. */
    public ProductInfo byKey(String key) {
        return key == null ? null : byKey.get(key);
    }

    /** Reverse lookup by platform productId. */
    public ProductInfo byProductId(String productId) {
        return productId == null ? null : byProductId.get(productId);
    }

    /**
     * Returns the exception rather than throwing it, so call sites read "throw fail(...)" and the
     * compiler sees that the branch exits.
     */
    private static SdkInitException fail(String message) {
        return new SdkInitException("CATALOG_INVALID", message);
    }
}
