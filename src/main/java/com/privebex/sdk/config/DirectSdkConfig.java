package com.privebex.sdk.config;

import org.json.JSONObject;

/** Config of the direct game-center backend, built by DirectConfigParser. */
public final class DirectSdkConfig extends CommonSdkConfig {
    DirectSdkConfig(JSONObject json) {
        super(json);
    }
}
