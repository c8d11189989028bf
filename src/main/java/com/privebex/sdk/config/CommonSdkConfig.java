package com.privebex.sdk.config;

import org.json.JSONObject;

/**
 * Settings shared by every backend, read from the init config JSON under these same names. Absent
 * optional keys take the defaults below.
 */
public class CommonSdkConfig {
    public enum PaymentBackendMode { DIRECT_GAMECENTER, GAME_SERVER_PROXY }

    public static final String DEFAULT_PRODUCT_CATALOG_ASSET = "chsdk_products.json";
    public static final String DEFAULT_MERGE_RULES_ASSET = "chsdk_merge_rules.json";

    public final String serverBaseUrl;
    public final String appId;
    public final String googleServerClientId;
    public final boolean uiEnabled;
    public final String uiThemeAsset;
    public final String uiStringsOverrideAsset;
    public final String locale;
    public final boolean requireAgreementCheckbox;
    public final boolean secureStoreEnabled;
    public final int timeoutSeconds;
    public final String productCatalogAsset;
    public final String mergeRulesAsset;
    public final String logLevel;
    public final PaymentBackendMode paymentBackendMode;
    public final String cloudSaveDataKey;
    public final long cloudSaveMaxBytes;
    public final int cloudSaveDebounceSeconds;

    protected CommonSdkConfig(JSONObject json) {
        serverBaseUrl = trimSlash(json.optString("serverBaseUrl", "").trim());
        appId = json.optString("appId", "").trim();
        googleServerClientId = json.optString("googleServerClientId", "").trim();
        uiEnabled = json.optBoolean("uiEnabled", false);
        uiThemeAsset = json.optString("uiThemeAsset", null);
        uiStringsOverrideAsset = json.optString("uiStringsOverrideAsset", null);
        locale = json.optString("locale", "auto");
        requireAgreementCheckbox = json.optBoolean("requireAgreementCheckbox", false);
        secureStoreEnabled = json.optBoolean("secureStoreEnabled", true);
        timeoutSeconds = json.optInt("timeoutSeconds", 15);
        productCatalogAsset = json.optString("productCatalogAsset", DEFAULT_PRODUCT_CATALOG_ASSET);
        mergeRulesAsset = json.optString("mergeRulesAsset", DEFAULT_MERGE_RULES_ASSET);
        logLevel = json.optString("logLevel", "info");
        paymentBackendMode = PaymentBackendMode.valueOf(
                json.optString("paymentBackendMode", PaymentBackendMode.DIRECT_GAMECENTER.name()));
        cloudSaveDataKey = json.optString("cloudSaveDataKey", "save");
        cloudSaveMaxBytes = json.optLong("cloudSaveMaxBytes", 256 * 1024);
        cloudSaveDebounceSeconds = json.optInt("cloudSaveDebounceSeconds", 3);
    }

    public long timeoutMillis() {
        return timeoutSeconds * 1000L;
    }

    public long cloudSaveDebounceMillis() {
        return cloudSaveDebounceSeconds * 1000L;
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
