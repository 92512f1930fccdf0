// Stand-in for the Zendesk support SDK (a support service with no served package): only the members the app
// calls. The contact form sends nothing over the network: each request it builds is recorded by ZendeskConfig.
package com.zendesk.sdk.feedback;

import java.io.Serializable;
import java.util.List;

/** What the app passes to the contact form: the request's subject, tags and extra text. */
public interface ZendeskFeedbackConfiguration extends Serializable {
    List<String> getTags();

    String getAdditionalInfo();

    String getRequestSubject();
}
