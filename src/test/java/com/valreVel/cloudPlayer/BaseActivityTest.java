/*
 * Tests the shared behaviour of BaseActivity through PlainActivity, a subclass that records each
 * billing message it receives and then passes it to the base class. start() builds, themes and
 * sets up one activity per test. The first test checks the toolbar wiring and the message helpers.
 * It idles the main looper and the static background looper by hand, so each message runs only
 * when the test lets it. The second test follows the permission error dialog through to the
 * settings intent it starts.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.valreVel.androidPlayerPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Nested, public and static so Robolectric can build it as an activity. The handled list is
     * the only way the test sees which messages arrived and on which thread.
     */
    public static class PlainActivity extends BaseActivity {
        final List<String> handled = new ArrayList<>();

        @Override
        public boolean handleBillingMessage(Message msg) {
            // Each entry reads what:obj:onMain, so posting what 5 with "b" and running it on the
            // main looper records "5:b:true".
            handled.add(msg.what + ":" + msg.obj + ":" + (Looper.myLooper() == Looper.getMainLooper()));
            return super.handleBillingMessage(msg);
        }
    }

    private static ActivityController<PlainActivity> start() {
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class);
        // The theme is set on the unstarted activity so that setup(), which runs onCreate,
        // inflates the layout under it.
        controller.get().setTheme(R.style.Theme_CloudPlayer);
        return controller.setup();
    }

    /** The toolbar is the action bar; messages reach the handler on the thread asked for, repeats collapse. */
    @Test
    public void toolbarAndMessages() {
        ActivityController<PlainActivity> controller = start();
        PlainActivity activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.appbar_toolbar);
        assertSame(toolbar, activity.toolbar);
        assertNotNull(activity.getSupportActionBar());

        activity.postToMain(5, "a");
        // Both posts use what 5 before the looper runs. The expected single "5:b:true" shows that
        // the second post replaces the pending first one instead of queueing behind it.
        activity.postToMain(5, "b");
        // Robolectric's main looper is paused in tests, so posted messages run only here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("5:b:true"), activity.handled);

        // Cleared so the next assertion sees only the background message.
        activity.handled.clear();
        activity.postToBackground(6, "c");
        // backgroundHandler is static, so its looper is shared by every BaseActivity and must be
        // idled on its own. The recorded false proves the message ran off the main thread.
        shadowOf(BaseActivity.backgroundHandler.getLooper()).idle();
        assertEquals(List.of("6:c:false"), activity.handled);
    }

    /** The storage permission error offers the app's settings page. */
    @Test
    public void permissionErrorOpensAppSettings() {
        PlainActivity activity = start().get();
        activity.showPermissionError(true, R.string.storage_permission);
        // Lets the fragment transaction that shows the dialog commit before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PermissionErrorDialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        Button open = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.open_settings), open.getText().toString());
        open.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the positive button starts the intent, which Robolectric queues instead of
        // launching.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI names this app's own package, so the settings screen opens on this app's
        // details.
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }
}
