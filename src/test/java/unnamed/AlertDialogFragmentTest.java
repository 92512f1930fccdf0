/*
 * Tests the AlertDialogFragment base class through a subclass written like the app's own dialogs.
 * The helper sets title, message and button labels with chained setters, shows the dialog under a
 * tag, and returns its AlertDialog once the main looper has run the show. A static list records
 * which callback each button runs, so the test can check that the positive button runs
 * onPositiveClick and the negative button runs onNegativeClick.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {
    /**
     * The list is static so the nested fragment class, which Android creates, can record into it.
     * It is cleared at the start of the test.
     */
    static final List<String> clicks = new ArrayList<>();

    /** Written as the app's dialogs are: the action in onPositiveClick, the dismissing choice in onNegativeClick. */
    public static class RemoveDialog extends AlertDialogFragment {
        @Override public void onPositiveClick() { clicks.add("remove"); }
        @Override public void onNegativeClick() { clicks.add("keep"); }
    }

    private AlertDialog show(AppCompatActivity activity) {
        new RemoveDialog().setTitleText("Remove songs").setMessage("Remove 3 missing songs?")
                .setPositiveButtonTextId(android.R.string.ok).setNegativeButtonTextId(android.R.string.cancel)
                .show(activity.getSupportFragmentManager(), "RemoveDialog");
        // show commits a fragment transaction; idling the main looper runs it, so the fragment and
        // its dialog exist when it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        RemoveDialog fragment = (RemoveDialog) activity.getSupportFragmentManager().findFragmentByTag("RemoveDialog");
        return (AlertDialog) fragment.getDialog();
    }

    /** The dialog shows its title, message and buttons; each button runs what its label names. */
    @Test
    public void buttonsRunTheActionTheirLabelNames() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        clicks.clear();
        AlertDialog dialog = show(activity);
        assertTrue(dialog.isShowing());
        assertEquals("Remove 3 missing songs?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Remove songs", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(android.R.string.ok), positive.getText().toString());
        positive.performClick();
        // The click's effect is expected only after the main looper idles, so the list is checked
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("remove"), clicks);

        // A second dialog is shown under the same tag, and the helper returns the dialog of the
        // fragment now found by that tag.
        dialog = show(activity);
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(android.R.string.cancel), negative.getText().toString());
        negative.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("remove", "keep"), clicks);
    }
}
