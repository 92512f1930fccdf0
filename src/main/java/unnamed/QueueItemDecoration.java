package unnamed;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/** The divider line between the rows of the play-queue list. */
public class QueueItemDecoration extends DividerItemDecoration {
    public QueueItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
