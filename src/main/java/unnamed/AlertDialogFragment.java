/*
 * Builds an alert dialog from settings kept in the fragment's arguments Bundle. Chained setters
 * and put*Arg methods write keys such as "title", "items" and "customView", and onCreateDialog
 * reads them back to assemble an AlertDialog. A custom layout is recognised by the ids of the
 * child views it holds (positive/negative/neutral, edittext, username and password, checkbox,
 * seekbar, number_picker), and each one found gets its own wiring. Button, list, seek and cancel
 * events go to empty hooks such as onPositiveClick, onItemSelected2 and onCancelled, which
 * subclasses override. Validators and formatters implement Parcelable so they can be stored in the
 * Bundle alongside the rest of the setup.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.widget.PinCodeView;
import androidx.appcompat.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Shared, stateless instance that callers can pass to setTextValidator.
     */
    public static UrlValidator webUrlValidator = new UrlValidator();
    public Dialog dialog = null;

    /**
     * Colours the whole text, from 0 to length. SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from
     * spreading to text inserted at either end. onCreateDialog uses this when a "messageColor"
     * argument is present.
     */
    public static CharSequence colorText(String text, int color) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Having both keys makes onCreateDialog build a multi-choice list, and that takes priority
     * over any "checkedItem". Each index in checkedStates belongs to the item at the same index.
     */
    public AlertDialogFragment setItemsAndChecked(String[] items, boolean[] checkedStates) {
        putStringArrayArg("items", items);
        return putBooleanArrayArg("checkedStates", checkedStates);
    }

    /**
     * onCreateDialog casts the "textValidator" argument to this type, so any validator stored that
     * way must implement this interface as well as Parcelable.
     */
    public interface TextValidator {
        boolean validate(String text);
    }

    /**
     * A bound of -1 means no limit on that side. Example: with withMinLength(4), "abc" fails
     * because 3 < 4, while "abcd" passes because maxLength is still -1 and that check is skipped.
     */
    public static class LengthValidator implements Parcelable, TextValidator {
        public int minLength = -1;
        public int maxLength = -1;

        public static LengthValidator withMinLength(int value) {
            LengthValidator v = new LengthValidator();
            v.minLength = value;
            return v;
        }

        @Override
        public boolean validate(String text) {
            // A null text always fails, whatever the bounds are.
            if (text == null) {
                return false;
            }
            int len = text.length();
            if (minLength != -1 && len < minLength) {
                return false;
            }
            if (maxLength != -1 && len > maxLength) {
                return false;
            }
            return true;
        }

        public LengthValidator() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match the read order in the Parcel constructor: minLength
            // first, then maxLength.
            dest.writeInt(minLength);
            dest.writeInt(maxLength);
        }

        public static final Parcelable.Creator<LengthValidator> CREATOR = new Parcelable.Creator<LengthValidator>() {
            @Override
            public LengthValidator createFromParcel(Parcel source) {
                return new LengthValidator(source);
            }

            @Override
            public LengthValidator[] newArray(int size) {
                return new LengthValidator[size];
            }
        };

        public LengthValidator(Parcel source) {
            minLength = source.readInt();
            maxLength = source.readInt();
        }


    }

    /**
     * The text is lowercased and then matched as a whole against WEB_URL. Because matches() needs
     * the entire string to fit, a URL with other words before or after it fails. Empty and null
     * text fail before any matching happens.
     */
    public static class UrlValidator implements Parcelable, TextValidator {
        @Override
        public boolean validate(String text) {
            if (text == null || text.length() == 0) {
                return false;
            }
            Matcher m = Patterns.WEB_URL.matcher(text.toLowerCase());
            return m != null && m.matches();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The class holds no state, so nothing is written here and the Parcel constructor reads
         * nothing.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Parcelable.Creator<UrlValidator> CREATOR
                = new Parcelable.Creator<UrlValidator>() {

            @Override
            public UrlValidator createFromParcel(Parcel source) {
                return new UrlValidator(source);
            }

            @Override
            public UrlValidator[] newArray(int size) {
                return new UrlValidator[size];
            }
        };

        public UrlValidator(Parcel source) {
        }

        public UrlValidator() {

        }
    }

    public static class ContextNumberFormatter implements Parcelable,
            NumberPicker.Formatter {
        /**
         * The context is not written to the parcel. onCreateDialog sets the application context
         * after reading the formatter back from the arguments.
         */
        public Context context = null;

        public ContextNumberFormatter() {

        }

        public void setContext(Context ctx) {
            this.context = ctx;
        }

        @Override
        public String format(int value) {
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Parcelable.Creator<ContextNumberFormatter> CREATOR
                = new Parcelable.Creator<ContextNumberFormatter>() {

            @Override
            public ContextNumberFormatter createFromParcel(Parcel source) {
                return new ContextNumberFormatter(source);
            }

            @Override
            public ContextNumberFormatter[] newArray(int size) {
                return new ContextNumberFormatter[size];
            }
        };

        public ContextNumberFormatter(Parcel source) {
        }
    }

    /**
     * onCreateDialog adds the negative button only when this id is nonzero.
     */
    public AlertDialogFragment setNegativeButtonTextId(int id) {
        return putIntArg("negativeTextId", id);
    }

    /**
     * The values take effect only if the layout contains a view with the id number_picker. The
     * formatter is stored only when it is non-null, and otherwise the picker keeps its default
     * formatting.
     */
    public AlertDialogFragment setNumberPicker(int layout, int min, int max,
                                               int value, ContextNumberFormatter formatter) {
        putIntArg("numberPickerMin", min);
        putIntArg("numberPickerMax", max);
        putIntArg("numberPickerValue", value);
        if (formatter != null) {
            putParcelableArg("numberPickerFormatter", formatter);
        }
        return putIntArg("customView", layout);
    }

    public AlertDialogFragment putParcelableArg(String name, Parcelable in) {
        ensureArguments().putParcelable(name, in);
        return this;
    }

    public AlertDialogFragment setPositiveButtonTextId(int id) {
        return putIntArg("positiveTextId", id);
    }

    /**
     * The layout needs a view with the id seekbar. If the max is never set, onCreateDialog falls
     * back to 100.
     */
    public AlertDialogFragment setSeekBar(int layout, int max, int value) {
        putIntArg("seekBarMax", max);
        putIntArg("seekBarValue", value);
        return putIntArg("customView", layout);
    }

    public AlertDialogFragment putSerializableArg(String name,
                                                  Serializable in) {
        ensureArguments().putSerializable(name, in);
        return this;
    }

    /**
     * Supplies the text for the optional seekbar_text label on every progress change. Here it
     * returns null, which leaves the label empty.
     */
    public String formatSeekBarValue(int value) {
        return null;
    }

    /**
     * Hidden items are skipped, so list positions count only the visible ones. itemIds maps each
     * position to its menu id so that onItemSelected2 receives that id. Example: A visible, B
     * hidden, C visible and checked gives items [A, C], itemIds [idA, idC] and checkedItem 1, so a
     * tap on C reports idC. If no item is checked the index stays -1 and a plain list is shown.
     */
    public AlertDialogFragment setItemsFromMenu(Menu menu) {
        ArrayList<String> itemStrings = new ArrayList<String>();

        ArrayList<Integer> itemIds = new ArrayList<Integer>();
        int checkedIndex = -1;
        for (int ii = 0; ii < menu.size(); ii++) {
            final MenuItem item = menu.getItem(ii);
            if (!item.isVisible()) {
                continue;
            }
            itemStrings.add(item.getTitle().toString());
            itemIds.add(item.getItemId());
            if (item.isChecked()) {
                checkedIndex = itemStrings.size() - 1;
            }
        }

        putStringArrayArg("items", itemStrings.toArray(new String[itemStrings.size()]));
        // The Integers are unboxed by hand because the Bundle stores a primitive int[].
        int[] itemIdArray = new int[itemIds.size()];
        for (int ii = 0; ii < itemIdArray.length; ii++) {
            itemIdArray[ii] = itemIds.get(ii);
        }
        putIntArrayArg("itemIds", itemIdArray);
        return putIntArg("checkedItem", checkedIndex);
    }

    public AlertDialogFragment putStringArg(String name, String in) {
        ensureArguments().putString(name, in);
        return this;
    }

    public AlertDialogFragment putStringArrayArg(String name, String[] in) {
        ensureArguments().putStringArray(name, in);
        return this;
    }

    public AlertDialogFragment setStyleId(int styleId) {
        return putIntArg("styleId", styleId);
    }

    /**
     * Creates the Bundle the first time it is needed. Every put method goes through this, so
     * setters can be chained before any arguments exist.
     */
    public final Bundle ensureArguments() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    public AlertDialogFragment setEditText(String text) {
        return putStringArg("text", text);
    }

    /**
     * Like the other get*Arg readers, this returns the default or null when the fragment has no
     * arguments Bundle.
     */
    public boolean getBooleanArg(String name, boolean def) {
        Bundle args = getArguments();
        return args == null ? def : args.getBoolean(name, def);
    }

    public AlertDialogFragment setTextValidator(Parcelable validator) {
        return putParcelableArg("textValidator", validator);
    }

    public boolean[] getBooleanArrayArg(String name) {
        Bundle args = getArguments();
        return args == null ? null : args.getBooleanArray(name);
    }

    public AlertDialogFragment setTitleId(int id) {
        return putIntArg("titleId", id);
    }

    public boolean[] getCheckedStates() {
        return getBooleanArrayArg("checkedStates");
    }

    public AlertDialogFragment setTitleText(String text) {
        return putStringArg("title", text);
    }

    public void onDialogCreated(Dialog dialog, View view) {
    }

    /**
     * Reads from the live dialog rather than the arguments. It returns null when the dialog has
     * not been created yet or has no EditText with that id.
     */
    public String getEditText(int id) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return null;
        }
        EditText edittext = (EditText) dialog.findViewById(id);
        return edittext != null ? edittext.getText().toString() : null;
    }

    /**
     * The divider is looked up by the appcompat id titleDividerNoCustom and shown only when the
     * dialog has a message. If the layout has no such view, nothing happens.
     */
    public final void setDividerVisible(boolean hasMessage,
                                        AlertDialog dialog) {
        if (!hasMessage) {
            return;
        }
        View divider = dialog
                .findViewById(R.id.titleDividerNoCustom);
        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
    }

    public int getIntArg(String key, int def) {
        Bundle args = getArguments();
        return args == null ? def : args.getInt(key, def);
    }

    public int[] getIntArrayArg(String key) {
        Bundle args = getArguments();
        return args == null ? null : args.getIntArray(key);
    }

    public String[] getItems() {
        return getStringArrayArg("items");
    }

    public long getLongArg(String name, long def) {
        Bundle args = getArguments();
        return args == null ? def : args.getLong(name, def);
    }

    /**
     * The Integer is boxed so that null can mean there is no dialog or no picker yet.
     */
    public Integer getNumberPickerValue() {
        return getNumberPickerValueById(com.valreVel.androidPlayerPro.R.id.number_picker);
    }

    public Integer getNumberPickerValueById(int id) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return null;
        }
        NumberPicker picker = (NumberPicker) dialog.findViewById(id);
        return picker != null ? Integer.valueOf(picker.getValue()) : null;
    }

    public Parcelable getParcelableArg(String key) {
        Bundle args = getArguments();
        return args == null ? null : args.getParcelable(key);
    }

    public Serializable getSerializableArg(String key) {
        Bundle args = getArguments();
        return args == null ? null : (Serializable) args
                .getSerializable(key);
    }

    public String getStringArg(String key) {
        Bundle args = getArguments();
        return args == null ? null : args.getString(key);
    }

    public String[] getStringArrayArg(String key) {
        Bundle args = getArguments();
        return args == null ? null : args.getStringArray(key);
    }

    public String getEditTextInput() {
        return getEditText(com.valreVel.androidPlayerPro.R.id.edittext);
    }

    public boolean hasArg(String key) {
        Bundle args = getArguments();
        return args == null ? false : args.containsKey(key);
    }

    /**
     * The checkbox id comes from the imported appcompat R class, unlike the other view ids, which
     * come from the app's R. Layouts must use that id.
     */
    public boolean isCheckboxChecked() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return false;
        }
        CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.checkbox);
        return checkbox != null ? checkbox.isChecked() : false;
    }

    // 0 = negative, 1 = positive, 2 = neutral
    public void onButtonClick(int which) {
        // Values other than 0, 1 and 2 are ignored. The dialogs run their action (the positive button's
        // label) in onPositiveClick and the dismissing choice in onNegativeClick.
        switch (which) {
            case 0:
                onNegativeClick();
                break;
            case 1:
                onPositiveClick();
                break;
            case 2:
                onNeutralClick();
                break;
        }
    }

    public void onCancelled() {
    }

    /**
     * Receives the menu item id when "itemIds" is set, and the list position otherwise.
     */
    public void onItemSelected2(int index) {
    }

    public void onNeutralClick() {
    }

    public void onPositiveClick() {
    }

    public void onNegativeClick() {
    }

    /**
     * Called on every progress change, including the initial setProgress during creation, where
     * fromUser is false.
     */
    public void onSeekBarChanged(int value, boolean fromUser) {
    }

    public AlertDialogFragment putBooleanArg(String name, boolean in) {
        ensureArguments().putBoolean(name, in);
        return this;
    }

    public AlertDialogFragment putBooleanArrayArg(String name, boolean[] in) {
        ensureArguments().putBooleanArray(name, in);
        return this;
    }

    /**
     * super runs first, and then the cancellation is reported through the onCancelled hook.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancelled();
    }

    /**
     * Applies the settings in this order: style, icon, title, message, buttons, custom view and
     * list. It then creates the dialog and wires the custom view's children, which must be found
     * after the view is inflated.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        AlertDialog.Builder alert;
        // A styleId of 0 means the builder uses its default theme.
        final int styleId = getIntArg("styleId", 0);
        if (styleId != 0) {
            alert = new AlertDialog.Builder(activity,
                    styleId);
        } else {
            alert = new AlertDialog.Builder(activity);
        }

        final int iconId = getIntArg("iconId", 0);
        if (iconId != 0) {
            alert.setIcon(iconId);
        }

        // A literal title string takes priority over titleId.
        String dialogTitle = getStringArg("title");
        if (dialogTitle != null) {
            alert.setTitle(dialogTitle);
        } else {
            final int titleId = getIntArg("titleId", 0);
            if (titleId != 0) {
                alert.setTitle(titleId);
            }
        }

        final String message = getStringArg("message");
        final int messageId = getIntArg("messageId", 0);
        final boolean messageIsHtml = getBooleanArg("messageIsHtml", false);
        // Worked out once here and captured by each show listener to decide whether the divider is
        // shown.
        final boolean hasMessage = message != null || messageId != 0;

        // A string message takes priority over messageId, and HTML takes priority over colour. The
        // 0xFF000000 (opaque black) default is never used, because hasArg has already confirmed
        // that "messageColor" exists.
        if (message != null) {
            if (messageIsHtml) {
                alert.setMessage(Html.fromHtml(message));
            } else if (hasArg("messageColor")) {
                alert.setMessage(colorText(message, getIntArg("messageColor", 0xFF000000)));
            } else {
                alert.setMessage(message);
            }
        } else if (messageId != 0) {
            if (messageIsHtml) {
                alert.setMessage(Html.fromHtml(activity.getString(messageId)));
            } else if (hasArg("messageColor")) {
                alert.setMessage(colorText(activity.getString(messageId), getIntArg("messageColor",
                        0xFF000000)));
            } else {
                // Passing the resource id lets the builder resolve the string itself.
                alert.setMessage(messageId);
            }
        }
        // These are standard AlertDialog buttons, which close the dialog on their own after a
        // click. That is why no dismiss() call appears here, unlike the custom-view buttons
        // further down.
        final int positiveTextId = getIntArg("positiveTextId", 0);
        if (positiveTextId != 0) {
            alert.setPositiveButton(positiveTextId,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            onButtonClick(1);
                        }
                    });
        }
        final int negativeTextId = getIntArg("negativeTextId", 0);
        if (negativeTextId != 0) {
            alert.setNegativeButton(negativeTextId,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            onButtonClick(0);
                        }
                    });
        }
        // Inflated before create() so that setView can add it to the builder.
        final int customViewId = getIntArg("customView", 0);
        View customView = null;
        if (customViewId != 0) {
            customView = LayoutInflater.from(activity).inflate(
                    customViewId, null);
            alert.setView(customView);
        }

        final boolean[] checkedStates = getBooleanArrayArg("checkedStates");
        final int[] itemIds = getIntArrayArg("itemIds");
        final int checkedItem = getIntArg("checkedItem", -1);
        final String[] items = getItems();

        // The list mode is chosen in this order: multi-choice needs checkedStates, single-choice
        // needs checkedItem other than -1, and anything else gets a plain list. Example: items
        // with checkedItem 2 and no checkedStates gives a single-choice list with the third item
        // selected.
        if (checkedStates != null && items != null) {
            alert.setMultiChoiceItems(items, checkedStates,
                    new DialogInterface.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int item, boolean isChecked) {
                            // Records each toggle into the array that was read when the dialog was
                            // created.
                            checkedStates[item] = isChecked;
                        }
                    });
        } else if (checkedItem != -1 && items != null) {
            alert.setSingleChoiceItems(items, checkedItem,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Turns the list position into a menu id when setItemsFromMenu has
                            // supplied the ids.
                            int id = itemIds != null ? itemIds[which] : which;
                            onItemSelected2(id);
                            // A single-choice dialog would otherwise stay open after a pick, so it
                            // is closed here. Plain lists from setItems close on their own after a
                            // click.
                            dismiss();
                        }
                    });
        } else if (items != null) {
            alert.setItems(items,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            int id = itemIds != null ? itemIds[which] : which;
                            onItemSelected2(id);
                        }
                    });
        }

        // Without a custom view, onDialogCreated is not called.
        if (customView == null) {
            return alert.create();
        }
        final AlertDialog dialog = alert.create();

        // These are ordinary views inside the layout, not dialog buttons, so each click runs the
        // hook and then calls dismiss() itself.
        View positive = customView.findViewById(com.valreVel.androidPlayerPro.R.id.positive);
        if (positive != null) {
            positive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onButtonClick(1);
                    dismiss();
                }
            });
        }
        View negative = customView.findViewById(com.valreVel.androidPlayerPro.R.id.negative);
        if (negative != null) {
            negative.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onButtonClick(0);
                    dismiss();
                }
            });
        }
        View neutral = customView.findViewById(com.valreVel.androidPlayerPro.R.id.neutral);
        if (neutral != null) {
            neutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick(2);
                    dismiss();
                }
            });
        }
        // When an edit field is present, the soft keyboard is forced visible. A text watcher is
        // added only when there is a validator or the layout is dialog_pincode.
        final EditText edittext = (EditText) customView.findViewById(com.valreVel.androidPlayerPro.R.id.edittext);
        if (edittext != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            final Parcelable tv = getParcelableArg("textValidator");
            if (tv != null
                    || customViewId == com.valreVel.androidPlayerPro.R.layout.dialog_pincode) {
                edittext.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // When the PIN length reaches getNumChars, the input is submitted
                        // automatically as a positive click. For example, with 4 characters the
                        // fourth digit entered closes the dialog.
                        if (customViewId == com.valreVel.androidPlayerPro.R.layout.dialog_pincode
                                && s.length() == ((PinCodeView) edittext)
                                .getNumChars()) {
                            onButtonClick(1);
                            dismiss();
                        } else if (tv != null) {
                            boolean valid = ((TextValidator) tv)
                                    .validate(s.toString());
                            // The positive button follows the validator's result. Because setText
                            // in onShow fires this watcher, the prefilled text is also checked
                            // when the dialog first appears.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
                        }
                    }
                });
            }
            final String text = getStringArg("text");
            // The "text" argument is prefilled on show, with the cursor placed at the end.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dlg) {
                    setDividerVisible(hasMessage, dialog);
                    edittext.setText(text);
                    if (text != null) {
                        edittext.setSelection(text.length());
                    }
                }
            });
        }
        final EditText username = (EditText) customView.findViewById(com.valreVel.androidPlayerPro.R.id.username);
        final EditText password = (EditText) customView.findViewById(com.valreVel.androidPlayerPro.R.id.password);
        // For a login-style layout, one shared watcher enables the positive button only when both
        // fields are non-empty.
        if (username != null && password != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    boolean valid = !TextUtils.isEmpty(username.getText().toString()) && !TextUtils.isEmpty(password.getText().toString());
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
                }
            };
            username.addTextChangedListener(watcher);
            password.addTextChangedListener(watcher);

            // The "text" argument prefills the username, and the focus then moves to the password
            // field.
            final String text = getStringArg("text");
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dlg) {
                    setDividerVisible(hasMessage, dialog);
                    username.setText(text);
                    if (text != null) {
                        password.requestFocus();
                    }
                }
            });
        }
        CheckBox checkbox = customView.findViewById(R.id.checkbox);
        if (checkbox != null) {
            // The label is changed only when a nonzero text id was stored. The checked state
            // defaults to false.
            final int checkboxTextId = getIntArg("checkboxTextId", 0);
            if (checkboxTextId != 0) {
                checkbox.setText(checkboxTextId);
            }
            checkbox.setChecked(getBooleanArg("checkboxChecked", false));
        }
        SeekBar seekbar = (SeekBar) customView.findViewById(com.valreVel.androidPlayerPro.R.id.seekbar);
        if (seekbar != null) {
            // The enabled state follows the seekbar's focusable setting from its layout.
            seekbar.setEnabled(seekbar.isFocusable());
            final TextView seekbarText = customView.findViewById(com.valreVel.androidPlayerPro.R.id.seekbar_text);
            // The max is set before the listener and the progress, so the initial setProgress is
            // clamped to the range and immediately fills the label. Example: max 100 and value 30
            // results in onSeekBarChanged(30, false).
            seekbar.setMax(getIntArg("seekBarMax", 100));
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    onSeekBarChanged(progress, fromUser);
                    if (seekbarText != null) {
                        seekbarText.setText(formatSeekBarValue(progress));
                    }
                }
            });
            seekbar.setProgress(getIntArg("seekBarValue", 0));
        }

        NumberPicker picker = (NumberPicker) customView.findViewById(com.valreVel.androidPlayerPro.R.id.number_picker);
        if (picker != null) {
            // Min and max are set before the value so that the value is applied inside the range.
            // Each of the three defaults to 0 when unset.
            picker.setMinValue(getIntArg("numberPickerMin", 0));
            picker.setMaxValue(getIntArg("numberPickerMax", 0));
            picker.setValue(getIntArg("numberPickerValue", 0));
            final Parcelable formatter = getParcelableArg("numberPickerFormatter");
            // The instanceof check also skips a null, which happens when setNumberPicker was given
            // no formatter.
            if (formatter instanceof ContextNumberFormatter) {
                ((ContextNumberFormatter) formatter).setContext(activity
                        .getApplicationContext());
                picker.setFormatter((NumberPicker.Formatter) formatter);
            }
        }
        // Layouts with these widgets get a show listener that only handles the divider.
        if (checkbox != null || seekbar != null || picker != null) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dlg) {
                    setDividerVisible(hasMessage, dialog);
                }
            });
        }

        // Lets a subclass adjust the finished dialog and the inflated view before it is returned.
        onDialogCreated(dialog, customView);

        return dialog;
    }

    /**
     * Uses the dialog_checkbox layout, whose checkbox onCreateDialog fills from these two
     * arguments.
     */
    public AlertDialogFragment setCheckbox(int checkboxTextId, boolean checked) {
        putBooleanArg("checkboxChecked", checked);
        putIntArg("checkboxTextId", checkboxTextId);
        return setCustomView(com.valreVel.androidPlayerPro.R.layout.dialog_checkbox);
    }

    public AlertDialogFragment setCustomView(int customViewId) {
        return putIntArg("customView", customViewId);
    }

    /**
     * Marks the resource message for rendering with Html.fromHtml.
     */
    public AlertDialogFragment setMessageHtml(int messageId) {
        putIntArg("messageId", messageId);
        return putBooleanArg("messageIsHtml", true);
    }

    public AlertDialogFragment putIntArg(String name, int in) {
        ensureArguments().putInt(name, in);
        return this;
    }

    /**
     * An IllegalStateException, for example after the host's state has been saved, is logged
     * instead of thrown. In that case -1 is returned in place of a commit id.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        try {
            return super.show(transaction, tag);
        } catch (IllegalStateException e) {
            Log.e("DTAlertDialogFragment", "show error " + tag, e);
        }
        return -1;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            Log.e("DTAlertDialogFragment", "show error " + tag, e);
        }
    }

    public AlertDialogFragment putIntArrayArg(String name, int[] in) {
        ensureArguments().putIntArray(name, in);
        return this;
    }

    public AlertDialogFragment setItems(String[] items) {
        return putStringArrayArg("items", items);
    }

    public AlertDialogFragment putLongArg(String name, long in) {
        ensureArguments().putLong(name, in);
        return this;
    }

    public AlertDialogFragment setMessageId(int messageId) {
        return putIntArg("messageId", messageId);
    }

    public AlertDialogFragment setMessage(String message) {
        return putStringArg("message", message);
    }

    /**
     * An ARGB colour. Storing it is enough to trigger colouring, because onCreateDialog checks
     * hasArg.
     */
    public AlertDialogFragment setMessageColor(int color) {
        return putIntArg("messageColor", color);
    }

}
