/*
 * Calls MessagingService.onMessageReceived directly with RemoteMessage bundles, then inspects what
 * NotificationManager holds. A data-only message posts nothing. A message that also carries the
 * gcm.n keys posts a notification whose title and text come from those keys. Its content intent
 * targets HomeActivity, with the screen data key copied in as an extra.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message becomes a notification that opens HomeActivity with the message's data as extras. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    @Test
    public void pushMessageOpensHomeWithItsData() {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // a data-only message has no notification part: nothing is shown
        Bundle dataOnly = new Bundle();
        dataOnly.putString("screen", "podcasts");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        Bundle bundle = new Bundle();
        // The gcm.n keys give this message a notification part with a title and body; without
        // them, as in the message above, nothing is posted.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "New episode");
        bundle.putString("gcm.n.body", "Listen now");
        bundle.putString("screen", "podcasts");
        service.onMessageReceived(new RemoteMessage(bundle));

        // Looked up by the fixed id the service posts under.
        Notification notification = shadowOf(manager).getNotification(926845860);
        assertEquals("New episode", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Listen now", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one the PendingIntent wraps, so its component and extras can be
        // read directly.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("podcasts", opened.getStringExtra("screen"));
    }
}
