/*
 * Drives the feedback path end to end: a bare AppCompatActivity shows the rate dialog, its
 * negative button starts ContactActivity, that activity is built from the started intent, filled
 * in and sent, and the last request recorded on ZendeskConfig.INSTANCE is checked. The expected
 * description is the typed text, a blank line, "Free", a blank line and the device info that
 * DebugFlags gives for the opener.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.valreVel.androidPlayerPro.R;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import unnamed.DebugFlags;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    /** The rate prompt's feedback button opens the form with the app's configuration; sending records the request built from it. */
    @Test
    public void formSendsTheConfiguredRequest() {
        AppCompatActivity opener = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BasePlayerActivity.CloudUpgradeDialog.showRateDialog(opener.getSupportFragmentManager());
        // Runs posted main-thread work, such as the dialog fragment's pending commit, so the
        // lookup by tag below can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment rate = (DialogFragment) opener.getSupportFragmentManager().findFragmentByTag("RateAppDialog");
        rate.getDialog().findViewById(R.id.negative).performClick();
        String info = "Free\n\n" + DebugFlags.getDeviceInfo(opener);
        // Robolectric does not launch the activity; this pops the intent the negative button
        // started, and the form gets its configuration only through it because it is built from
        // this intent.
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
        // Takes the newest entry, so requests that earlier tests left in the same list do not
        // affect the checks.
        CreateRequest request = requests.get(requests.size() - 1);
        assertEquals("Rate Prompt Feedback", request.subject);
        assertEquals(Arrays.asList("classicpro", "RateFeedback"), request.tags);
        // Worked example: typing "Playback stops" gives "Playback stops\n\nFree\n\n" followed by
        // the device info computed before the form opened.
        assertEquals("Playback stops\n\n" + info, request.description);
        assertEquals("me@example.com", request.email);
        // A successful send finishes the form.
        assertTrue(contact.isFinishing());
    }
}
