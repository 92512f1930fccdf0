// Stand-in for the Zendesk support SDK (a support service with no served package): only the members the app
// calls. The contact form sends nothing over the network: each request it builds is recorded by ZendeskConfig.
package com.zendesk.sdk.feedback;

import java.util.ArrayList;
import java.util.List;

/** A copy of a configuration's values that can travel in an Intent (the original may hold its outer class). */
public class WrappedZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {
    private final ArrayList<String> tags;
    private final String additionalInfo;
    private final String requestSubject;

    public WrappedZendeskFeedbackConfiguration(ZendeskFeedbackConfiguration configuration) {
        tags = configuration.getTags() == null ? null : new ArrayList<>(configuration.getTags());
        additionalInfo = configuration.getAdditionalInfo();
        requestSubject = configuration.getRequestSubject();
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public String getRequestSubject() {
        return requestSubject;
    }
}
