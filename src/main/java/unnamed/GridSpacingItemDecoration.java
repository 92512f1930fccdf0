package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Even spacing around the cards of a grid: half the spacing on each side of every card. */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public GridSpacingItemDecoration(Context context, int spacing) {
        this.halfSpacing = spacing / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
