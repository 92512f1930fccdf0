// Stand-in for the Zendesk support SDK (a support service with no served package): only the members the app
// calls. The contact form sends nothing over the network: each request it builds is recorded by ZendeskConfig.
package com.zendesk.sdk.feedback;

import java.util.List;

public abstract class BaseZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {
    @Override
    public List<String> getTags() {
        return null;
    }

    @Override
    public String getAdditionalInfo() {
        return null;
    }
}
