// Stand-in for the Zendesk support SDK (a support service with no served package): only the members the app
// calls. The contact form sends nothing over the network: each request it builds is recorded by ZendeskConfig.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CreateRequest;

import java.util.ArrayList;
import java.util.List;

public enum ZendeskConfig {
    INSTANCE;

    private AnonymousIdentity identity;
    private final List<CreateRequest> requests = new ArrayList<>();

    public void setIdentity(AnonymousIdentity identity) {
        this.identity = identity;
    }

    public AnonymousIdentity getIdentity() {
        return identity;
    }

    /** Records the request in place of sending it to the support service. */
    public synchronized void createRequest(CreateRequest request) {
        requests.add(request);
    }

    /** The requests recorded in this run. */
    public synchronized List<CreateRequest> getRequests() {
        return new ArrayList<>(requests);
    }
}
