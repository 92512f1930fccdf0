/*
 * Checks under Robolectric that a grid menu dialog built from a menu resource leaves out an item
 * hidden before it is shown. It also checks that tapping a grid cell closes the dialog and passes
 * the item, with the Bundle set through setExtras, to the hosting activity's listener. The host
 * records each tap as a string, the grid is found by walking the dialog window's view tree, and
 * titles are read straight from the grid's adapter.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.valreVel.androidPlayerPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridMenuDialogTest {
    /** A host as the player screens are: it gets the tapped item with the dialog that showed it. */
    public static class Host extends AppCompatActivity implements GridMenuDialog.Listener {
        final List<String> picks = new ArrayList<>();

        @Override
        public boolean onMenuItemClick(GridMenuDialog menu, MenuItem item) {
            // Each tap is recorded as "menuId:extrasItemId". With extras holding 42, a sleep-timer
            // tap gives the sleep-timer id, a colon and 42, which proves the dialog handed over
            // the extras it was given.
            picks.add(item.getItemId() + ":" + menu.getExtras().getLong("itemId"));
            return true;
        }
    }

    /** Hidden items are left out of the grid; a tap closes the dialog and hands the item and extras to the host. */
    @Test
    public void tapReachesTheHostAndHiddenItemsStayOut() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Bundle extras = new Bundle();
        extras.putLong("itemId", 42);
        GridMenuDialog menu = GridMenuDialog.newInstance(R.menu.player, 2).setExtras(extras);
        // Called before show, so the assertions below expect the delete entry to be absent from
        // the adapter, not merely invisible.
        menu.hideItem(R.id.menu_delete);
        menu.show(host.getSupportFragmentManager(), "PlayerMenu");
        // Idling the main looper runs the pending fragment transaction, so the dialog and its grid
        // exist before getDialog and the view search.
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = findGrid(menu.getDialog().getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) grid.getAdapter().getItem(i)).getTitle().toString());
        }
        assertFalse(titles.contains(host.getString(R.string.delete)));
        assertTrue(titles.contains(host.getString(R.string.sleep_timer)));

        // The position is looked up from the adapter's titles because hiding an item can shift
        // positions relative to the menu resource.
        int sleep = titles.indexOf(host.getString(R.string.sleep_timer));
        // performItemClick needs a view for the cell, so one is made through the adapter's getView
        // at the same position.
        grid.performItemClick(grid.getAdapter().getView(sleep, null, grid), sleep, grid.getAdapter().getItemId(sleep));
        // Idling again lets the click handler and the dismissal run before the host's records and
        // the fragment manager are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(R.id.menu_sleep_timer + ":42"), host.picks);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("PlayerMenu"));
    }

    /**
     * Depth-first search from the decor view that returns the first GridView met, or null when the
     * tree holds none.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) return (GridView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridView found = findGrid(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
