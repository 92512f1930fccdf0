package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.valreVel.androidPlayerPro.R;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    /** The form opens with the configuration passed to start; sending records the request built from it. */
    @Test
    public void formSendsTheConfiguredRequest() {
        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        final String info = "Free\n\nsystem info";
        ContactActivity.start(opener, new BaseZendeskFeedbackConfiguration() {
            @Override
            public String getAdditionalInfo() {
                return info;
            }

            @Override
            public List<String> getTags() {
                return Arrays.asList("classicpro", "RateFeedback");
            }

            @Override
            public String getRequestSubject() {
                return "Rate Prompt Feedback";
            }
        });
        Intent intent = shadowOf(opener).getNextStartedActivity();
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(contact.getString(R.string.contact_fragment_title), contact.getTitle().toString());
        assertTrue(shadowOf(contact.getWindow().getDecorView()).innerText().contains("Rate Prompt Feedback"));
        // no email is known: the app keeps the email field shown
        EditText email = contact.findViewById(R.id.contact_fragment_email);
        assertEquals(View.VISIBLE, email.getVisibility());

        ((EditText) contact.findViewById(R.id.contact_fragment_description)).setText("Playback stops");
        email.setText("me@example.com");
        contact.findViewById(R.id.contact_fragment_send).performClick();

        List<CreateRequest> requests = ZendeskConfig.INSTANCE.getRequests();
        CreateRequest request = requests.get(requests.size() - 1);
        assertEquals("Rate Prompt Feedback", request.subject);
        assertEquals(Arrays.asList("classicpro", "RateFeedback"), request.tags);
        assertEquals("Playback stops\n\n" + info, request.description);
        assertEquals("me@example.com", request.email);
        assertTrue(contact.isFinishing());
    }
}
