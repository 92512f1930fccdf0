// Stand-in for the Zendesk support SDK (a support service with no served package): only the members the app
// calls. The contact form sends nothing over the network: each request it builds is recorded by ZendeskConfig.
package com.zendesk.sdk.feedback.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendesk.sdk.R;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;

/**
 * The contact form: the subject, a message field, an email field (shown only when isEmailFieldVisible) and a
 * send button. Sending builds the request from the configuration, the message and the identity's email.
 */
public class ContactZendeskFragment extends Fragment {
    private boolean isEmailFieldVisible = false;

    public static ContactZendeskFragment newInstance(ZendeskFeedbackConfiguration configuration) {
        ContactZendeskFragment fragment = new ContactZendeskFragment();
        Bundle args = new Bundle();
        args.putSerializable(ContactZendeskActivity.EXTRA_CONTACT_CONFIGURATION, configuration);
        fragment.setArguments(args);
        return fragment;
    }

    private ZendeskFeedbackConfiguration configuration() {
        return (ZendeskFeedbackConfiguration) requireArguments().getSerializable(ContactZendeskActivity.EXTRA_CONTACT_CONFIGURATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The form is built in code from just these four views, unlike the SDK's fragment, which
        // inflates its own layout.
        LinearLayout form = new LinearLayout(inflater.getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        ZendeskFeedbackConfiguration configuration = configuration();
        TextView subject = new TextView(inflater.getContext());
        subject.setText(configuration == null ? null : configuration.getRequestSubject());
        form.addView(subject);
        EditText description = new EditText(inflater.getContext());
        description.setId(R.id.contact_fragment_description);
        description.setHint(R.string.contact_fragment_description_hint);
        form.addView(description);
        EditText email = new EditText(inflater.getContext());
        email.setId(R.id.contact_fragment_email);
        email.setHint(R.string.contact_fragment_email_hint);
        email.setVisibility(isEmailFieldVisible ? View.VISIBLE : View.GONE);
        form.addView(email);
        Button send = new Button(inflater.getContext());
        send.setId(R.id.contact_fragment_send);
        send.setText(R.string.contact_fragment_send);
        send.setOnClickListener(v -> send(description.getText().toString(), email.getText().toString()));
        form.addView(send);
        return form;
    }

    private void send(String message, String typedEmail) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        ZendeskFeedbackConfiguration configuration = configuration();
        AnonymousIdentity identity = ZendeskConfig.INSTANCE.getIdentity();
        String email = isEmailFieldVisible || identity == null ? typedEmail : identity.getEmail();
        String description = message;
        if (configuration != null && configuration.getAdditionalInfo() != null) {
            description += "\n\n" + configuration.getAdditionalInfo();
        }
        ZendeskConfig.INSTANCE.createRequest(new CreateRequest(
                configuration == null ? null : configuration.getRequestSubject(), description,
                configuration == null ? null : configuration.getTags(), email));
        requireActivity().finish();
    }
}
