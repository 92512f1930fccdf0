/*
 * Handles remote-playback media route control intents by turning each action into a call on one
 * SessionStore, answering through the caller's ControlRequestCallback and pushing status intents
 * to PendingIntents. onControlRequest picks a handler by action, and most handlers first compare
 * the intent's session id with the store's current id. Item changes flow back from the store
 * through its callback into sendItemStatusUpdate. Session status goes to the statusReceiver
 * captured at START_SESSION and dropped at END_SESSION, so session pushes only happen between
 * those two requests.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import java.util.HashMap;

public abstract class BaseRouteController extends MediaRouteProvider.RouteController {
   public final Context context;
   public final String name;
   /**
    * Single store shared by every handler; every session-id check compares against its current id.
    */
   public final SessionStore sessionManager = new SessionStore("mrp");
   /**
    * Receiver for session status pushes. Only a successful START_SESSION that has a callback sets
    * it, and only a successful END_SESSION that has a callback clears it. While it is null,
    * sendSessionStatusUpdate does nothing.
    */
   public PendingIntent statusReceiver;

   public BaseRouteController(Context context, String name) {
      this.context = context;
      this.name = name;
      // Registered in the constructor so any item change the store reports is pushed to that
      // item's own update receiver.
      this.sessionManager.setCallback(new SessionStore.Callback() {
         // Session-level changes are ignored here; session status is pushed only by the explicit
         // handlers below.
         @Override
         public void onSessionChanged() {
         }

         @Override
         public void onItemChanged(MediaRequest request) {
            BaseRouteController.dispatchItemStatus(BaseRouteController.this, request);
         }
      });
   }

   /**
    * Static bridge the anonymous store callback uses to reach sendItemStatusUpdate on the outer
    * controller.
    */
   public static void dispatchItemStatus(BaseRouteController controller, MediaRequest request) {
      controller.sendItemStatusUpdate(request);
   }

   /**
    * ENQUEUE handler. A missing session id is accepted, a present one must equal the store's id,
    * and a missing data URI fails. Once a URI is present it returns true even when the store
    * yields no item; that case reaches the caller only through callback.onError. Example: intent
    * sid "a" while the store holds "b" logs, returns false and never touches the callback.
    */
   public final boolean handleEnqueue(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
      if(sessionId != null) {
         if(!sessionId.equals(this.sessionManager.getSessionId())) {
            StringBuilder message = new StringBuilder();
            message.append("handleEnqueue fails because of bad sid=");
            message.append(sessionId);
            Log.d("BaseRouteController", message.toString());
            return false;
         }
      }

      Uri uri = intent.getData();
      if(uri == null) {
         StringBuilder message = new StringBuilder();
         message.append("handleEnqueue fails because of bad uri=");
         message.append(uri);
         Log.d("BaseRouteController", message.toString());
         return false;
      } else {
         intent.getAction().equals("android.media.intent.action.ENQUEUE");
         String type = intent.getType();
         // Start position defaults to 0 when the extra is absent.
         long position = intent.getLongExtra("android.media.intent.extra.ITEM_POSITION", 0L);
         Bundle metadata = intent.getBundleExtra("android.media.intent.extra.ITEM_METADATA");
         intent.getBundleExtra("android.media.intent.extra.HTTP_HEADERS");
         PendingIntent updateReceiver = (PendingIntent)intent.getParcelableExtra("android.media.intent.extra.ITEM_STATUS_UPDATE_RECEIVER");
         HashMap<String, String> headers = new HashMap<>();
         // Each header value is cast to String, so a non-string value in the bundle throws
         // ClassCastException; an absent bundle leaves the map empty.
         Bundle headerBundle = (Bundle)intent.getParcelableExtra("android.media.intent.extra.HTTP_HEADERS");
         if(headerBundle != null) {
            for(String key : headerBundle.keySet()) {
               headers.put(key, (String)headerBundle.get(key));
            }
         }
         // The store gets the URI, headers, MIME type, metadata, start position and per-item
         // receiver; a null result means the item could not be opened.
         MediaRequest item = this.sessionManager.enqueue(uri, headers, type, metadata, position, updateReceiver);
         if(callback != null) {
            if(item != null) {
               Bundle result = new Bundle();
               // The reply carries the session and item ids that later REMOVE, SEEK and GET_STATUS
               // requests need, plus the item's current status.
               result.putString("android.media.intent.extra.SESSION_ID", item.getSessionId());
               result.putString("android.media.intent.extra.ITEM_ID", item.getItemId());
               result.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
               callback.onResult(result);
            } else {
               StringBuilder message = new StringBuilder();
               message.append("Failed to open ");
               message.append(uri.toString());
               callback.onError(message.toString(), null);
            }
         }

         return true;
      }
   }

   /**
    * REMOVE handler: needs a non-null session id equal to the store's, and returns true only when
    * the store removed an item. A missing or mismatched id returns false without calling the
    * callback at all; only a matched id with an unknown item reaches onError.
    */
   public final boolean handleRemove(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
      if(sessionId != null) {
         if(sessionId.equals(this.sessionManager.getSessionId())) {
            String itemId = intent.getStringExtra("android.media.intent.extra.ITEM_ID");
            MediaRequest item = this.sessionManager.remove(itemId);
            if(callback != null) {
               StringBuilder message;
               if(item != null) {
                  Bundle result = new Bundle();
                  result.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
                  callback.onResult(result);
               } else {
                  message = new StringBuilder();
                  message.append("Failed to remove, sid=");
                  message.append(sessionId);
                  message.append(", iid=");
                  message.append(itemId);
                  callback.onError(message.toString(), null);
               }
            }

            if(item != null) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Pushes an item's status to that item's receiver. A null argument falls back to the store's
    * current item, and an item without a receiver is skipped. A cancelled PendingIntent is only
    * logged, so the caller carries on.
    */
   public final void sendItemStatusUpdate(MediaRequest item) {
      if(item == null) {
         item = this.sessionManager.getCurrentItem();
      }

      if(item != null) {
         PendingIntent receiver = item.getUpdateReceiver();
         if(receiver != null) {
            Intent update = new Intent();
            update.putExtra("android.media.intent.extra.SESSION_ID", item.getSessionId());
            update.putExtra("android.media.intent.extra.ITEM_ID", item.getItemId());
            update.putExtra("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());

            try {
               receiver.send(this.context, 0, update);
            } catch (PendingIntent.CanceledException e) {
               StringBuilder message = new StringBuilder();
               message.append(this.name);
               message.append(": Failed to send status update!");
               Log.d("BaseRouteController", message.toString());
            }
         }
      }

   }

   /**
    * Pushes session status to statusReceiver when one is registered. The status comes from the
    * store for the given id and asBundle is called on it directly, so the store must return a
    * status for that id.
    */
   public final void sendSessionStatusUpdate(String sessionId) {
      if(this.statusReceiver != null) {
         Intent update = new Intent();
         update.putExtra("android.media.intent.extra.SESSION_ID", sessionId);
         update.putExtra("android.media.intent.extra.SESSION_STATUS", this.sessionManager.getSessionStatus(sessionId).asBundle());

         try {
            this.statusReceiver.send(this.context, 0, update);
         } catch (PendingIntent.CanceledException e) {
            StringBuilder message = new StringBuilder();
            message.append(this.name);
            message.append(": Failed to send session status update!");
            Log.d("BaseRouteController", message.toString());
         }
      }

   }

   /**
    * END_SESSION handler: endSession is only called after the id matches, and success needs it to
    * return true. The status push and the clearing of statusReceiver happen only when a callback
    * is supplied. The push runs before the clear so the receiver gets one last update.
    */
   public final boolean handleEndSession(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
      boolean ended;
      if(sessionId != null && sessionId.equals(this.sessionManager.getSessionId()) && this.sessionManager.endSession()) {
         ended = true;
      } else {
         ended = false;
      }

      if(callback != null) {
         if(ended) {
            Bundle result = new Bundle();
            // Builds the reply status with state 1, MediaSessionStatus.SESSION_STATE_ENDED,
            // instead of asking the store.
            result.putBundle("android.media.intent.extra.SESSION_STATUS", new MediaSessionStatus.Builder(1).build().asBundle());
            callback.onResult(result);
            this.sendSessionStatusUpdate(sessionId);
            this.statusReceiver = null;
         } else {
            StringBuilder message = new StringBuilder();
            message.append("Failed to end session, sid=");
            message.append(sessionId);
            callback.onError(message.toString(), null);
         }
      }

      return ended;
   }

   /**
    * GET_SESSION_STATUS handler: no id check here. Whatever id the intent carries, null included,
    * goes to the store, and the result is true exactly when the store returns a status.
    */
   public final boolean handleGetSessionStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
      MediaSessionStatus status = this.sessionManager.getSessionStatus(sessionId);
      if(callback != null) {
         if(status != null) {
            Bundle result = new Bundle();
            result.putBundle("android.media.intent.extra.SESSION_STATUS", this.sessionManager.getSessionStatus(sessionId).asBundle());
            callback.onResult(result);
         } else {
            StringBuilder message = new StringBuilder();
            message.append("Failed to get session status, sid=");
            message.append(sessionId);
            callback.onError(message.toString(), null);
         }
      }

      return status != null;
   }

   /**
    * GET_STATUS handler: finds the item by item id alone; the session id only appears in the error
    * message.
    */
   public final boolean handleGetStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
      String itemId = intent.getStringExtra("android.media.intent.extra.ITEM_ID");
      MediaRequest item = this.sessionManager.findItem(itemId);
      if(callback != null) {
         if(item != null) {
            Bundle result = new Bundle();
            result.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
            callback.onResult(result);
         } else {
            StringBuilder message = new StringBuilder();
            message.append("Failed to get status, sid=");
            message.append(sessionId);
            message.append(", iid=");
            message.append(itemId);
            callback.onError(message.toString(), null);
         }
      }

      return item != null;
   }

   /**
    * PAUSE handler: the store is paused even when the session id is missing or does not match; the
    * match only decides the callback outcome and the return value. With a matching id but no
    * current item, onResult is not called, though the session status is still pushed.
    */
   public final boolean handlePause(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
      boolean matched;
      if(sessionId != null && sessionId.equals(this.sessionManager.getSessionId())) {
         matched = true;
      } else {
         matched = false;
      }

      this.sessionManager.pause();
      if(callback != null) {
         if(!matched) {
            StringBuilder message = new StringBuilder();
            message.append("Failed to pause, sid=");
            message.append(sessionId);
            callback.onError(message.toString(), null);
         } else {
            MediaRequest item = this.sessionManager.getCurrentItem();
            if(item != null) {
               Bundle result = new Bundle();
               result.putBundle("android.media.intent.extra.SESSION_STATUS", this.sessionManager.getSessionStatus(sessionId).asBundle());
               result.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
               callback.onResult(result);
            }

            this.sendSessionStatusUpdate(sessionId);
         }
      }

      return matched;
   }

   /**
    * PLAY handler: applies the same session check as ENQUEUE and stops any active playback. It
    * then hands the intent to handleEnqueue, which repeats that check.
    */
   public final boolean handlePlay(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
      if(sessionId != null) {
         if(!sessionId.equals(this.sessionManager.getSessionId())) {
            StringBuilder message = new StringBuilder();
            message.append("handlePlay fails because of bad sid=");
            message.append(sessionId);
            Log.d("BaseRouteController", message.toString());
            return false;
         }
      }

      if(this.sessionManager.isActive()) {
         this.sessionManager.stop();
      }

      return this.handleEnqueue(intent, callback);
   }

   /**
    * RESUME handler, built like handlePause. resume runs whatever the id, and a matched id with no
    * current item sends no onResult but still pushes session status.
    */
   public final boolean handleResume(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
      boolean matched;
      if(sessionId != null && sessionId.equals(this.sessionManager.getSessionId())) {
         matched = true;
      } else {
         matched = false;
      }

      this.sessionManager.resume();
      if(callback != null) {
         if(!matched) {
            StringBuilder message = new StringBuilder();
            message.append("Failed to resume, sid=");
            message.append(sessionId);
            callback.onError(message.toString(), null);
         } else {
            MediaRequest item = this.sessionManager.getCurrentItem();
            if(item != null) {
               Bundle result = new Bundle();
               result.putBundle("android.media.intent.extra.SESSION_STATUS", this.sessionManager.getSessionStatus(sessionId).asBundle());
               result.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
               callback.onResult(result);
            }

            this.sendSessionStatusUpdate(sessionId);
         }
      }

      return matched;
   }

   /**
    * SEEK handler: needs a matching non-null session id. Position defaults to 0 when absent, and
    * true comes back only when the store found the item to seek.
    */
   public final boolean handleSeek(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
      if(sessionId != null) {
         if(sessionId.equals(this.sessionManager.getSessionId())) {
            String itemId = intent.getStringExtra("android.media.intent.extra.ITEM_ID");
            long position = intent.getLongExtra("android.media.intent.extra.ITEM_POSITION", 0L);
            MediaRequest item = this.sessionManager.seek(itemId, position);
            if(callback != null) {
               StringBuilder message;
               if(item != null) {
                  Bundle result = new Bundle();
                  result.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
                  callback.onResult(result);
               } else {
                  message = new StringBuilder();
                  message.append("Failed to seek, sid=");
                  message.append(sessionId);
                  message.append(", iid=");
                  message.append(itemId);
                  message.append(", pos=");
                  message.append(position);
                  callback.onError(message.toString(), null);
               }
            }

            if(item != null) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * START_SESSION handler: ignores any session id in the intent and asks the store for a new one.
    * The status receiver is read from the intent only when a callback is present, after onResult,
    * and then gets an initial push.
    */
   public final boolean handleStartSession(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String sessionId = this.sessionManager.startSession();
      boolean started;
      if(sessionId != null) {
         started = true;
      } else {
         started = false;
      }

      if(callback != null) {
         if(started) {
            Bundle result = new Bundle();
            result.putString("android.media.intent.extra.SESSION_ID", sessionId);
            result.putBundle("android.media.intent.extra.SESSION_STATUS", this.sessionManager.getSessionStatus(sessionId).asBundle());
            callback.onResult(result);
            this.statusReceiver = (PendingIntent)intent.getParcelableExtra("android.media.intent.extra.SESSION_STATUS_UPDATE_RECEIVER");
            this.sendSessionStatusUpdate(sessionId);
         } else {
            callback.onError("Failed to start session.", null);
         }
      }

      if(sessionId != null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * STOP handler: the store is stopped whether or not the id matches; only a match yields an
    * empty onResult and a session status push.
    */
   public final boolean handleStop(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String sessionId = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
      boolean matched;
      if(sessionId != null && sessionId.equals(this.sessionManager.getSessionId())) {
         matched = true;
      } else {
         matched = false;
      }

      this.sessionManager.stop();
      if(callback != null) {
         if(matched) {
            callback.onResult(new Bundle());
            this.sendSessionStatusUpdate(sessionId);
         } else {
            StringBuilder message = new StringBuilder();
            message.append("Failed to stop, sid=");
            message.append(sessionId);
            callback.onError(message.toString(), null);
         }
      }

      return matched;
   }

   /**
    * Only intents in the REMOTE_PLAYBACK category are considered. Any other category or unlisted
    * action returns false, which tells the router the request was not handled.
    */
   @Override
   public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
      String action = intent.getAction();
      boolean isRemotePlayback = intent.hasCategory("android.media.intent.category.REMOTE_PLAYBACK");
      boolean handled = false;
      if(isRemotePlayback) {
         if(action.equals("android.media.intent.action.PLAY")) {
            handled = this.handlePlay(intent, callback);
         } else if(action.equals("android.media.intent.action.ENQUEUE")) {
            handled = this.handleEnqueue(intent, callback);
         } else if(action.equals("android.media.intent.action.REMOVE")) {
            handled = this.handleRemove(intent, callback);
         } else if(action.equals("android.media.intent.action.SEEK")) {
            handled = this.handleSeek(intent, callback);
         } else if(action.equals("android.media.intent.action.GET_STATUS")) {
            handled = this.handleGetStatus(intent, callback);
         } else if(action.equals("android.media.intent.action.PAUSE")) {
            handled = this.handlePause(intent, callback);
         } else if(action.equals("android.media.intent.action.RESUME")) {
            handled = this.handleResume(intent, callback);
         } else if(action.equals("android.media.intent.action.STOP")) {
            handled = this.handleStop(intent, callback);
         } else if(action.equals("android.media.intent.action.START_SESSION")) {
            handled = this.handleStartSession(intent, callback);
         } else if(action.equals("android.media.intent.action.GET_SESSION_STATUS")) {
            handled = this.handleGetSessionStatus(intent, callback);
         } else if(action.equals("android.media.intent.action.END_SESSION")) {
            handled = this.handleEndSession(intent, callback);
         }
      }

      return handled;
   }
}
