package com.privebex.sdk.legal;

import com.privebex.sdk.common.BusinessGateway;

/** The current legal documents and their version, from the server through the gateway. */
public final class LegalRepository {
    private final BusinessGateway gateway;

    public LegalRepository(BusinessGateway gateway) {
        this.gateway = gateway;
        // TODO(skeleton): replaced by the owner of this type
    }
}
