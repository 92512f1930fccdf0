/*
 * Dialog button listener that cancels its DownloadController with a fixed user-cancel reason,
 * whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;

public final class CancelDownloadListener implements DialogInterface.OnClickListener {
   public final DownloadController callback;

   public CancelDownloadListener(DownloadController callback) {
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.callback.cancel("User canceled the download.");
   }
}
