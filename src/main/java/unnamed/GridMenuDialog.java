/*
 * Inflates a menu resource into a MenuBuilder and keeps its visible items that are not marked
 * hidden. The kept items appear as CheckedTextView cells in a GridView inside an AlertDialog.
 * Every setting (menu, columns, hidden and checked ids, title, icon, extras) lives in the
 * arguments Bundle, so the setters must run between newInstance and the dialog's creation, and the
 * settings survive recreation. A tap dismisses the dialog first, then passes the dialog and the
 * item to the activity if it implements Listener. The listener can read getMenuRes and getExtras
 * to tell which menu and target the tap came from.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * A menu resource shown as a grid of buttons in a dialog (the player's and the item options' menus).
 * Items can be hidden or shown checked before it is shown; a tap dismisses it and hands the item to
 * the host activity, which implements {@link Listener}.
 */
public class GridMenuDialog extends DialogFragment {

    public interface Listener {
        boolean onMenuItemClick(GridMenuDialog menu, MenuItem item);
    }

    public static GridMenuDialog newInstance(int menuRes) {
        // One column by default.
        return newInstance(menuRes, 1);
    }

    public static GridMenuDialog newInstance(int menuRes, int columns) {
        GridMenuDialog dialog = new GridMenuDialog();
        Bundle args = new Bundle();
        args.putInt("menuRes", menuRes);
        args.putInt("columns", columns);
        // Both lists start empty so hideItem and checkItem can add to the Bundle's own list
        // instances without a null check.
        args.putIntegerArrayList("hidden", new ArrayList<>());
        args.putIntegerArrayList("checked", new ArrayList<>());
        dialog.setArguments(args);
        return dialog;
    }

    public int getMenuRes() {
        return requireArguments().getInt("menuRes");
    }

    public Bundle getExtras() {
        // Null when setExtras was never called.
        return requireArguments().getBundle("extras");
    }

    public GridMenuDialog setExtras(Bundle extras) {
        requireArguments().putBundle("extras", extras);
        return this;
    }

    public GridMenuDialog setIcon(int iconRes) {
        requireArguments().putInt("icon", iconRes);
        return this;
    }

    public GridMenuDialog setTitle(String title) {
        requireArguments().putString("title", title);
        return this;
    }

    public void hideItem(int itemId) {
        // Only contains is used on these lists, so adding an id twice changes nothing; ids added
        // after onCreateDialog do not affect a dialog already built.
        requireArguments().getIntegerArrayList("hidden").add(itemId);
    }

    public void checkItem(int itemId) {
        requireArguments().getIntegerArrayList("checked").add(itemId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = requireArguments();
        MenuBuilder menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(getMenuRes(), menu);
        final ArrayList<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items hidden in the menu resource and items named through hideItem are both skipped,
            // so grid positions index items, not the menu.
            if (!item.isVisible() || args.getIntegerArrayList("hidden").contains(item.getItemId())) continue;
            // The checked state comes only from the checked list and overrides any checked state
            // set in the resource.
            item.setChecked(args.getIntegerArrayList("checked").contains(item.getItemId()));
            items.add(item);
        }
        GridView grid = new GridView(context);
        grid.setNumColumns(args.getInt("columns"));
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public MenuItem getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The menu item's own id, so click listeners receive it as the row id.
                return items.get(position).getItemId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new cell is built on every call; convertView is not reused.
                CheckedTextView view = new CheckedTextView(parent.getContext());
                MenuItem item = items.get(position);
                view.setText(item.getTitle());
                view.setGravity(Gravity.CENTER);
                // Minimum height of 48dp in pixels; at density 2.0 that is 96 px.
                view.setMinHeight(Math.round(48 * parent.getResources().getDisplayMetrics().density));
                // The icon is drawn above the title.
                view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
                if (item.isChecked()) {
                    view.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
                    view.setChecked(true);
                }
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // Dismissing first closes the dialog whatever the listener does. The state-loss
            // variant does not throw if state was already saved.
            dismissAllowingStateLoss();
            if (getActivity() instanceof Listener) {
                ((Listener) getActivity()).onMenuItemClick(this, items.get(position));
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(grid);
        // Title and icon are set only when their setters were called.
        if (args.containsKey("title")) builder.setTitle(args.getString("title"));
        if (args.containsKey("icon")) builder.setIcon(args.getInt("icon"));
        return builder.create();
    }
}
