// Stand-in for the Zendesk support SDK (a support service with no served package): only the members the app
// calls. The contact form sends nothing over the network: each request it builds is recorded by ZendeskConfig.
package com.zendesk.sdk.model.request;

import java.util.List;

/** A support request as the contact form builds it. */
public class CreateRequest {
    public final String subject;
    public final String description;
    public final List<String> tags;
    public final String email;

    public CreateRequest(String subject, String description, List<String> tags, String email) {
        this.subject = subject;
        this.description = description;
        this.tags = tags;
        this.email = email;
    }
}
