package com.privebex.sdk.direct;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.ConnectivityProbeTargets;
import com.privebex.sdk.common.PurchaseRequest;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.net.GameCenterClient;

/** The gateway over the game-center server; network work runs on MainThreadExecutor.io. */
public final class DirectBusinessGateway implements BusinessGateway {
    private final DirectSdkConfig config;
    private final GameCenterClient client = new GameCenterClient();

    public DirectBusinessGateway(DirectSdkConfig config, DirectSessionStore sessionStore) {
        this.config = config;
        // TODO(skeleton): replaced by the owner of this type
    }

    public GameCenterClient client() { return client; }

    @Override public boolean supportsCreateThenSubmit() { return true; }
    @Override public void createOrder(String productId, String productKind, Callback cb) { }
    @Override public void verifyPurchase(PurchaseRequest request, Callback cb) { }
    @Override public boolean supportsOrderQuery() { return true; }
    @Override public void queryOrder(String orderNo, Callback cb) { }
    @Override public void recoverPurchase(PurchaseRequest request, Callback cb) { }
    @Override public void submitPurchase(String orderNo, String productId, String purchaseToken, String orderId, Callback cb) { }
    @Override public void requestStoreCatalog(Callback cb) { }
    @Override public ConnectivityProbeTargets connectivityProbeTargets() { return new ConnectivityProbeTargets(config.appId, config.serverBaseUrl); }
    @Override public void signInWithGoogle(String idToken, Callback cb) { }
    @Override public void fetchLegalDocuments(Callback cb) { }
    @Override public void redeemCode(String code, Callback cb) { }
}
