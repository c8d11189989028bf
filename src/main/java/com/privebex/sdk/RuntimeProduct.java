/*
 * Describes a runtime product by id and kind, parses a JSON array of such products, and checks
 * that every product in a list is consumable.
 */
package com.privebex.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuntimeProduct {
    public final String productId;
    public final String productKind;

    /**
     * Both values are trimmed and null becomes empty, so the fields are never null; e.g. "
     * consumable " is stored as consumable.
     */
    public RuntimeProduct(String productId, String productKind) {
        this.productId = productId == null ? "" : productId.trim();
        this.productKind = productKind == null ? "" : productKind.trim();
    }

    /**
     * Null or blank input yields an empty immutable list, while invalid JSON or a non-object entry
     * throws IllegalArgumentException. Missing keys give empty strings, which
     * validateConsumableProducts later rejects for productId.
     */
    public static List<RuntimeProduct> parseJsonArray(String json) {
        if (json == null || json.trim().isEmpty()) {
            return Collections.emptyList();
        }
        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("runtime products JSON is invalid", e);
        }
        List<RuntimeProduct> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                throw new IllegalArgumentException("runtime product entry must be an object");
            }
            result.add(new RuntimeProduct(
                    item.optString("productId", ""),
                    item.optString("productKind", "")));
        }
        return result;
    }

    /**
     * A null list passes, while a null entry or an empty productId throws. The kind check is
     * case-sensitive, so Consumable fails while a padded consumable passes after the constructor's
     * trim.
     */
    public static void validateConsumableProducts(List<RuntimeProduct> products) {
        if (products == null) {
            return;
        }
        for (RuntimeProduct product : products) {
            if (product == null || product.productId == null || product.productId.isEmpty()) {
                throw new IllegalArgumentException("runtime productId must not be empty");
            }
            if (!"consumable".equals(product.productKind)) {
                throw new IllegalArgumentException("runtime productKind must be consumable");
            }
        }
    }
}
