/*
 * Drives GoogleSignInActivity through its result protocol: the activity starts a sign-in request
 * for a result, the test answers that request with a chosen code and intent, and then reads the
 * code the activity finished with. FirebaseAuth holds the signed-in user as shared state between
 * these steps, the sign-in branch signs in before answering, and teardown signs out so each test
 * begins with no user.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Cloud playlists sign-in (drawer header, first launch) and sign-out, on the sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInActivityTest {
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private static Activity answerSignIn(Intent start, boolean signIn) {
        Activity activity = Robolectric.buildActivity(GoogleSignInActivity.class, start).setup().get();
        // Pops the request the activity started; its intent must be passed back to receiveResult
        // for the answer to reach the activity.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.firebase.ui.auth.SIGN_IN", request.intent.getAction());
        Intent answer = new Intent();
        if (signIn) {
            // the user signs in on the sign-in screen
            FirebaseAuth.getInstance().signInAnonymously();
            answer.putExtra("email", "user@example.com");
        }
        shadowOf(activity).receiveResult(request.intent, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void signInThenOut() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GoogleSignInActivity.class);
        // A successful sign-in finishes with code 3, and the email from the answer's extra is then
        // stored in the settings.
        assertEquals(3, shadowOf(answerSignIn(start, true)).getResultCode());
        assertEquals("user@example.com", SettingsUtils.getUserEmail(RuntimeEnvironment.getApplication()));

        Activity signOut = Robolectric.buildActivity(GoogleSignOutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signOut.isFinishing());
        // Sign-out finishes on its own with RESULT_OK and leaves FirebaseAuth with no current
        // user.
        assertEquals(Activity.RESULT_OK, shadowOf(signOut).getResultCode());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** Backing out of the sign-in screen answers 2; a signed-in user who asked for the free trial gets 4. */
    @Test
    public void cancelledAndTrialAnswers() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GoogleSignInActivity.class);
        assertEquals(2, shadowOf(answerSignIn(start, false)).getResultCode());
        // putExtra changes the shared start intent, so the Trial extra only applies to this second
        // sign-in.
        assertEquals(4, shadowOf(answerSignIn(start.putExtra("Trial", true), true)).getResultCode());
    }
}
