// Stand-in for the Zendesk support SDK (a support service with no served package): only the members the app
// calls. The contact form sends nothing over the network: each request it builds is recorded by ZendeskConfig.
package com.zendesk.sdk.feedback.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

/** The contact screen: hosts the contact form for the configuration in the extra "extra_contact_configuration". */
public class ContactZendeskActivity extends AppCompatActivity {
    public static final String EXTRA_CONTACT_CONFIGURATION = "extra_contact_configuration";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ContactZendeskFragment fragment = ContactZendeskFragment.newInstance(
                    (ZendeskFeedbackConfiguration) getIntent().getSerializableExtra(EXTRA_CONTACT_CONFIGURATION));
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, ContactZendeskActivity.class.getSimpleName())
                    .commit();
        }
    }
}
