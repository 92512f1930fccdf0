// Stand-in for the Zendesk support SDK (a support service with no served package): only the members the app
// calls. The contact form sends nothing over the network: each request it builds is recorded by ZendeskConfig.
// The SDK's resources that the app names; they are declared in the app's res (values/strings_contact.xml).
package com.zendesk.sdk;

public final class R {
    public static final class string {
        public static final int contact_fragment_title = com.valreVel.androidPlayerPro.R.string.contact_fragment_title;
        public static final int contact_fragment_description_hint = com.valreVel.androidPlayerPro.R.string.contact_fragment_description_hint;
        public static final int contact_fragment_email_hint = com.valreVel.androidPlayerPro.R.string.contact_fragment_email_hint;
        public static final int contact_fragment_send = com.valreVel.androidPlayerPro.R.string.contact_fragment_send;
    }

    public static final class id {
        public static final int contact_fragment_email = com.valreVel.androidPlayerPro.R.id.contact_fragment_email;
        public static final int contact_fragment_description = com.valreVel.androidPlayerPro.R.id.contact_fragment_description;
        public static final int contact_fragment_send = com.valreVel.androidPlayerPro.R.id.contact_fragment_send;
    }
}
