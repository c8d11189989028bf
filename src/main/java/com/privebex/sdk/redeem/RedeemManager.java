package com.privebex.sdk.redeem;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.telemetry.TelemetryManager;

/** Redeems codes with the server and reports the result as a RedeemResult event. */
public final class RedeemManager {
    public RedeemManager(CommonSdkConfig config, EventDispatcher dispatcher, BusinessGateway gateway,
                         SdkPreferences prefs, TelemetryManager telemetry) {
        // TODO(skeleton): replaced by the owner of this type
    }

    public void redeemCode(String code) { }
}
