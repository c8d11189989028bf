package com.privebex.sdk.config;

import com.privebex.sdk.SdkInitException;

import org.json.JSONObject;

/** Turns the init config JSON into a DirectSdkConfig; it needs no Context and does no I/O. */
public final class DirectConfigParser {
    private DirectConfigParser() {
    }

    /**
     * Malformed JSON and missing or invalid required values throw CONFIG_INVALID; a required value
     * that still holds a template placeholder throws CATALOG_INVALID.
     */
    public static DirectSdkConfig parse(String configJson) {
        JSONObject json;
        try {
            json = new JSONObject(configJson == null ? "" : configJson);
        } catch (Exception e) {
            throw invalid("config is not a valid JSON object");
        }
        DirectSdkConfig config;
        try {
            config = new DirectSdkConfig(json);
        } catch (IllegalArgumentException e) {
            throw invalid("paymentBackendMode is not a known mode");
        }
        require("serverBaseUrl", config.serverBaseUrl);
        require("appId", config.appId);
        require("googleServerClientId", config.googleServerClientId);
        if (!config.serverBaseUrl.startsWith("http://") && !config.serverBaseUrl.startsWith("https://")) {
            throw invalid("serverBaseUrl must be an http or https URL");
        }
        if (config.timeoutSeconds <= 0 || config.cloudSaveMaxBytes <= 0 || config.cloudSaveDebounceSeconds < 0) {
            throw invalid("timeoutSeconds, cloudSaveMaxBytes and cloudSaveDebounceSeconds must be positive");
        }
        TemplateValueGuard.requireProductionValue("serverBaseUrl", config.serverBaseUrl);
        TemplateValueGuard.requireProductionValue("appId", config.appId);
        TemplateValueGuard.requireProductionValue("googleServerClientId", config.googleServerClientId);
        return config;
    }

    private static void require(String key, String value) {
        if (value.isEmpty()) {
            throw invalid(key + " is required");
        }
    }

    private static SdkInitException invalid(String message) {
        return new SdkInitException("CONFIG_INVALID", message);
    }
}
