/*
 * Shows a ten-band equalizer screen with a preamp slider, a preset spinner and an enable switch,
 * and keeps the stored SuperSoundProcessor config in step with them. EqualizerFragment builds the
 * sliders, loads their positions from the stored config and writes user drags back into it. Band
 * drags then call applyManualGains, which fills a preset with id 0 at the top of the spinner and
 * schedules a debounced save of all presets. Picking a preset stores its id, animates the sliders
 * to its gains and writes them into the config. Presets persist as a JSON string under
 * "EqPresets", read once in onCreate by loadPresets, and without the entitlement checked by
 * PremiumUtils, onResume covers the screen with a non-cancelable upgrade dialog.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.androidPlayerPro.R;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.DimensionUtils;
import unnamed.PremiumUtils;
import unnamed.AlertDialogFragment;

public class EqualizerActivity extends BaseActivity {

    private static final String TAG = "EqualizerActivity";

    /**
     * Layout ids of the band containers, lowest band first; index i here matches index i of
     * bandDrawables, bandLabels, EqualizerFragment.bandSliders and every gain array passed around
     * in this class.
     */
    public static final int[] bandIds = new int[]{
            R.id.eqband0,
            R.id.eqband1,
            R.id.eqband2,
            R.id.eqband3,
            R.id.eqband4,
            R.id.eqband5,
            R.id.eqband6,
            R.id.eqband7,
            R.id.eqband8,
            R.id.eqband9
    };

    /**
     * Progress drawable for each band, in the same order as bandIds.
     */
    public static final int[] bandDrawables = new int[]{
            R.drawable.eqprogress0,
            R.drawable.eqprogress1,
            R.drawable.eqprogress2,
            R.drawable.eqprogress3,
            R.drawable.eqprogress4,
            R.drawable.eqprogress5,
            R.drawable.eqprogress6,
            R.drawable.eqprogress7,
            R.drawable.eqprogress8,
            R.drawable.eqprogress9
    };

    /**
     * Text put in each band container's name view, in the same order as bandIds.
     */
    public static final String[] bandLabels = new String[]{
            "32", "64", "125", "250", "500", "1K", "2K", "4K", "8K", "16K",
    };

    /**
     * Set in onCreate, either restored from the fragment manager by tag or newly added; the preset
     * listener reads it through getEqualizerFragment.
     */
    public EqualizerFragment equalizerFragment = null;
    /**
     * presetSpinner and enabledSwitch come from menu action views in onCreateOptionsMenu, so they
     * stay null until the menu is built, and the code that uses them checks for null first.
     */
    public Spinner presetSpinner = null;
    public SwitchCompat enabledSwitch = null;
    /**
     * Backs the preset spinner; position 0 holds the manual preset (id 0) once applyManualGains
     * has inserted it.
     */
    public ArrayAdapter<EqPreset> presetAdapter = null;
    /**
     * Time of the last selection of the manual preset made by applyManualGains;
     * presetSelectedListener compares against it to tell that selection from a user's.
     */
    public long lastPresetChangeMillis = 0;

    public AdapterView.OnItemSelectedListener presetSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final EqPreset eqPreset = (EqPreset) parent.getItemAtPosition(position);
                    if (eqPreset == null) {
                        Log.e(TAG, "null eqPreset from adapter");
                        return;
                    }

                    // When the manual preset is reported within a second of applyManualGains
                    // selecting it, the sliders already show its gains, so the listener returns
                    // before storing or applying anything. Example: set at 10000 ms, event at
                    // 10300 ms, 300 < 1000, so it returns. A user picking the manual preset later
                    // than that re-applies its gains like any other preset.
                    if (eqPreset.getId() == 0) {
                        final long millis = System.currentTimeMillis();
                        if (millis - lastPresetChangeMillis < 1000) {
                            return;
                        }
                    }

                    final Context context = getApplicationContext();
                    // The stored id lets onCreateOptionsMenu reselect this preset the next time
                    // the menu is built.
                    AppPreferences.putInt(context, "SelectedEqPreset", eqPreset.getId());
                    final double[] bandGains = eqPreset.getBandGains();
                    // The sliders are animated to the new gains; the animator moves them through
                    // setProgress, which reports fromUser as false, so the slider listeners do not
                    // write the config a second time.
                    EqualizerFragment.applyGains(getEqualizerFragment(EqualizerActivity.this), bandGains, true);
                    // The gains reach the stored config only when one exists; with a null config
                    // only the sliders and the remembered id change.
                    final SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                    if (config != null) {
                        SettingsUtils.setSuperSoundConfig(context, new SuperSoundProcessor.Config.a(config).d(bandGains).a());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    public CompoundButton.OnCheckedChangeListener enabledCheckedListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // CompoundButton reports only real state changes, so this runs when the user
                    // flips the switch and also when setSwitchChecked turns it on after an edit.
                    SettingsUtils.setEqEnabled(getApplicationContext(), isChecked);
                }
            };

    /**
     * Holds the preamp and band sliders, fills them from the stored config on creation, and turns
     * user drags into config updates; band drags also go to the activity's applyManualGains.
     */
    public static class EqualizerFragment extends Fragment {

        /**
         * Sized from bandIds when the fragment is constructed; onCreateView fills each slot whose
         * container holds a SeekBar, and slots left null are skipped by animateBands.
         */
        public View[] bandSliders = new View[getBandIds().length];

        public static void applyGains(EqualizerFragment equalizerFragment, final double[] bandGains, boolean anim) {
            equalizerFragment.animateBands(bandGains, anim);
        }

        /**
         * bandGains needs an entry for every band index whose slider was found. With anim false
         * each slider is set at once; with anim true one animator per slider is collected and all
         * run together over 500 ms with a decelerating curve.
         */
        public final void animateBands(final double[] bandGains, boolean anim) {
            List<Animator> animators = null;
            if (anim) {
                animators = new ArrayList<Animator>();
            }

            for (int i = 0; i < getBandIds().length; i++) {
                SeekBar bandSlider = (SeekBar) bandSliders[i];
                if (bandSlider == null) {
                    continue;
                }
                // progress = (int)(gain * 10) + 120
                int progress = (int) (bandGains[i] * 10) + 120;
                // Worked example of the mapping above: the int cast truncates toward zero, so 3.95
                // gives 39.5, then 39, then 159, and -1.55 gives -15.5, then -15, then 105.
                if (!anim) {
                    bandSlider.setProgress(progress);
                    continue;
                }
                // ObjectAnimator starts from the slider's current progress and drives it to the
                // target through the "progress" property.
                Animator animator = ObjectAnimator.ofInt(bandSlider, "progress", progress);
                animators.add(animator);
            }

            // The list exists only when anim is true, so the set is built only in the animated
            // case.
            if (animators != null) {
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(animators);
                animatorSet.setInterpolator(new DecelerateInterpolator());
                animatorSet.setDuration(500);
                animatorSet.start();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.equalizer, container, false);
            Context context = view.getContext();
            Resources resources = context.getResources();

            // The preamp slider is looked up by id first; if absent, the first SeekBar that
            // DimensionUtils.findChildByClass returns from the preamp container is used, and only
            // on that path is its drawable and name label set here.
            SeekBar preampSlider = (SeekBar) view.findViewById(R.id.eqpreamp);
            if (preampSlider == null) {
                ViewGroup container2 =  (ViewGroup) view.findViewById(R.id.eqpreamp_container);
                if (container2 != null) {
                    preampSlider = (SeekBar) DimensionUtils.findChildByClass(container2, SeekBar.class);
                    if (preampSlider != null) {
                        preampSlider.setProgressDrawable(resources.getDrawable(R.drawable.eqprogresspreamp));
                    }

                    TextView textView = (TextView) container2.findViewById(R.id.name);
                    if (textView != null) {
                        textView.setText(R.string.preamp_short);
                    }
                }
            }

            // The listener is attached before the stored value is applied below, but that
            // setProgress call reports fromUser as false, so it does not write back.
            if (preampSlider != null) {
                preampSlider.setOnSeekBarChangeListener(preampListener);
            }

            for (int i = 0; i < getBandIds().length; i++) {
                View bandView = view.findViewById(getBandIds()[i]);
                // Each band container must be a ViewGroup to search for its SeekBar; otherwise the
                // band is skipped and its slot in bandSliders stays null.
                if (bandView == null || !(bandView instanceof ViewGroup)) {
                    continue;
                }
                SeekBar bandSlider = (SeekBar) DimensionUtils.findChildByClass((ViewGroup) bandView, SeekBar.class);
                if (bandSlider != null) {
                    // From API 21 the drawable is loaded through the Context, which applies the
                    // theme; older versions fall back to the deprecated Resources.getDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        bandSlider.setProgressDrawable(context.getDrawable(getBandDrawables()[i]));
                    } else {
                        bandSlider.setProgressDrawable(resources.getDrawable(getBandDrawables()[i]));
                    }
                    bandSlider.setOnSeekBarChangeListener(bandListener);
                    // The tag carries the band index so the one shared bandListener can tell which
                    // band moved.
                    bandSlider.setTag(Integer.valueOf(i));
                    bandSliders[i] = bandSlider;
                } else {
                    Log.d(TAG, "could not find seekBar");
                }

                TextView textView = (TextView) bandView.findViewById(R.id.name);
                if (textView != null) {
                    textView.setText(getBandLabels()[i]);
                }
            }

            // Initial positions come from the stored config without animation; with a null config
            // the sliders keep whatever progress the layout gives them.
            final SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
            if (config != null) {
                if (preampSlider != null) {
                    // Same mapping as animateBands: a preamp gain of -2.5 gives -25, then 95.
                    preampSlider.setProgress((int) (config.getEqPreAmpGain() * 10) + 120);
                }
                animateBands(config.getEqBandGains(), false);
            }

            return view;
        }

        /**
         * Reacts only to user drags while the fragment is attached to an activity, turning the
         * slider position back into a preamp gain and storing it.
         */
        public SeekBar.OnSeekBarChangeListener preampListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EqualizerActivity activity = (EqualizerActivity) getActivity();
                if (fromUser && activity != null) {
                    // gain is the offset from the slider's center (max / 2) in steps of 0.1
                    double gain = (progress - seekBar.getMax() / 2) / 10.0d;
                    // With a max of 240 the center is 120, matching the offset in animateBands, so
                    // progress 95 gives (95 - 120) / 10.0 = -2.5; max / 2 is integer division, so
                    // an odd max drops the half.
                    final Context context = seekBar.getContext();
                    final SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                    if (config != null) {
                        // The builder starts from the stored config, so the result keeps the other
                        // stored settings apart from the calls made on it here.
                        final SuperSoundProcessor.Config.a configBuilder = new SuperSoundProcessor.Config.a(config);
                        configBuilder.f(gain).e(true);
                        SettingsUtils.setSuperSoundConfig(context, configBuilder.a());
                        // Turning the switch on fires enabledCheckedListener if it was off, so the
                        // enabled state is stored too.
                        activity.setSwitchChecked(true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        /**
         * Like preampListener, but updates one band chosen by the slider's tag and then lets the
         * activity mirror the whole band set into the manual preset.
         */
        public SeekBar.OnSeekBarChangeListener bandListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EqualizerActivity activity = (EqualizerActivity) getActivity();
                if (fromUser && activity != null) {
                    Object tag = seekBar.getTag();
                    // The tag is set only for sliders wired in onCreateView; any other slider is
                    // ignored.
                    if (!(tag instanceof Integer)) {
                        return;
                    }
                    final int bandIndex = (int) (Integer) tag;
                    if (bandIndex < 0 || bandIndex > getBandIds().length) {
                        Log.d(TAG, "invalid bandIndex: " + bandIndex);
                        return;
                    }
                    // gain is the offset from the slider's center (max / 2) in steps of 0.1
                    double gain = (progress - seekBar.getMax() / 2) / 10.0d;
                    final Context context = seekBar.getContext();
                    final SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                    if (config != null) {
                        final SuperSoundProcessor.Config.a configBuilder = new SuperSoundProcessor.Config.a(config);
                        configBuilder.c(bandIndex, gain).e(true);
                        final SuperSoundProcessor.Config newConfig = configBuilder.a();
                        SettingsUtils.setSuperSoundConfig(context, newConfig);
                        // The gains handed on are read from the new config, not from this slider
                        // alone, so the manual preset receives every band's current value.
                        activity.applyManualGains(newConfig.getEqBandGains());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    /**
     * Does nothing until onCreateOptionsMenu has found the switch; a change of state fires
     * enabledCheckedListener.
     */
    public void setSwitchChecked(boolean checked) {
        if (enabledSwitch != null) {
            enabledSwitch.setChecked(checked);
        }
    }

    /**
     * Message code for the debounced preset save posted by applyManualGains and handled in
     * handleBillingMessage.
     */
    private static final int MSG_SAVE_PRESETS = 1000;

    /**
     * A named set of band gains; id 0 marks the manual preset, ids 1 to 17 the built-in defaults.
     * toString returns the name, which ArrayAdapter shows as the item text.
     */
    public static class EqPreset {

        public int id = -1;
        public String name = null;
        public double[] bandGains = null;

        /**
         * The gains are copied, so later changes to the caller's array do not reach the preset;
         * bandGains must not be null.
         */
        public EqPreset(int id, String name, final double[] bandGains) {
            this.id = id;
            this.name = name;
            this.bandGains = new double[bandGains.length];
            for (int i = 0; i < this.bandGains.length; i++) {
                this.bandGains[i] = bandGains[i];
            }
        }

        /**
         * Returns the preset's own array, which applyManualGains writes into to update the manual
         * preset in place.
         */
        public double[] getBandGains() {
            return bandGains;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Mirrors the current band gains into the manual preset, selects it, turns the equalizer on
     * and schedules a save. presetAdapter must hold at least one item, and bandGains must be at
     * least as long as the manual preset's gains.
     */
    public void applyManualGains(final double[] bandGains) {
        Context context = getApplicationContext();

        // Position 0 is the manual preset only after an earlier manual edit; otherwise it is a
        // regular preset, and a new manual one is inserted above it.
        EqPreset customPreset = presetAdapter.getItem(0);
        if (customPreset.getId() != 0) {
            EqPreset manualPreset = new EqPreset(0, context.getString(R.string.eq_manual), bandGains);
            presetAdapter.insert(manualPreset, 0);
        } else {
            // Writing into the existing array updates the preset the adapter already holds, so
            // nothing is inserted again.
            final double[] customGains = customPreset.getBandGains();
            for (int i = 0; i < customGains.length; i++) {
                customGains[i] = bandGains[i];
            }
        }

        // Select the manual preset unless the spinner already shows it.
        if ((presetSpinner != null && presetSpinner.getSelectedItemPosition() != 0) || customPreset.getId() != 0) {
            // customPreset still refers to the old first item, so a non-zero id means a manual
            // preset was just inserted; the spinner is reselected then even if its position was
            // already 0, because that position now holds a different item.
            AppPreferences.putInt(context, "SelectedEqPreset", 0);
            // Lets the selection listener ignore the manual preset selected here.
            lastPresetChangeMillis = System.currentTimeMillis();
            if (presetSpinner != null) {
                presetSpinner.setSelection(0);
            }
        }

        // Any manual band edit turns the equalizer on.
        setSwitchChecked(true);

        // Save the presets once the gains have not changed for a second.
        mainHandler.removeMessages(MSG_SAVE_PRESETS);
        // Each call drops any pending save and posts a new one, so a drag producing many changes
        // writes once, a second after the last change.
        Message msg = mainHandler.obtainMessage(MSG_SAVE_PRESETS);
        msg.obj = new WeakReference<Context>(this);
        mainHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Writes every adapter item, in spinner order, as a JSON array of objects with "id", "name"
     * and "bandGains"; loadPresets reads the same shape.
     */
    public final void savePresets() {
        final String presetsKey = "EqPresets";
        int i = 0;
        final JSONArray presets = new JSONArray();
        try {
            for (; i < presetAdapter.getCount(); i++) {
                final EqPreset eqPreset = presetAdapter.getItem(i);
                final JSONObject preset = new JSONObject();
                preset.put("id", eqPreset.getId());
                preset.put("name", eqPreset.getName());
                final double[] bandGains = eqPreset.getBandGains();
                final JSONArray jsonBandGains = new JSONArray();
                for (int j = 0; j < bandGains.length; j++) {
                    jsonBandGains.put(bandGains[j]);
                }
                preset.put("bandGains", jsonBandGains);
                presets.put(preset);
            }
        } catch (Exception e) {
            Log.e(TAG, "error storing eq presets", e);
            return;
        }
        AppPreferences.putString(getApplicationContext(), presetsKey, presets.toString());
    }

    @Override
    public boolean handleBillingMessage(Message msg) {
        switch (msg.what) {
            case MSG_SAVE_PRESETS:
                savePresets();
                return true;

            default:
                break;
        }

        return super.handleBillingMessage(msg);
    }

    @Override
    public void onPurchasesHandled() {
        super.onPurchasesHandled();

        if (PremiumUtils.hasMusicLoverEntitlement(getApplicationContext())) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment oldAlertFragment = fragmentManager.findFragmentByTag("UpgradeDialog");
            if (oldAlertFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(oldAlertFragment).commit();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Presets are loaded before the adapter is built, so the spinner gets the stored list, or
        // the defaults, from the start.
        final ArrayList<EqPreset> presets = loadPresets();

        // The action bar's themed context makes the dropdown items match the toolbar theme;
        // getSupportActionBar must not return null here.
        presetAdapter = new ArrayAdapter<EqPreset>(getSupportActionBar().getThemedContext(),
                androidx.appcompat.R.layout.support_simple_spinner_dropdown_item,
                presets) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View result = super.getDropDownView(position, convertView, parent);
                Context context = result.getContext();
                float density = context.getResources().getDisplayMetrics().density;
                // Minimum width of 170 dp in pixels: with a density of 2.0 that is 340 px.
                result.setMinimumWidth((int) (density * 170));
                return result;
            }
        };
        presetAdapter.setDropDownViewResource(androidx.appcompat.R.layout.support_simple_spinner_dropdown_item);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager restores the fragment, so it is looked up by tag
        // to avoid adding a second copy.
        if (savedInstanceState != null) {
            equalizerFragment = (EqualizerFragment) fragmentManager.findFragmentByTag("EqualizerFragment");
        }

        if (equalizerFragment == null) {
            equalizerFragment = new EqualizerFragment();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_container, equalizerFragment, "EqualizerFragment");
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final Context context = getApplicationContext();
        final boolean result = super.onCreateOptionsMenu(menu);

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.equalizer, menu);

        MenuItem item = menu.findItem(R.id.menu_switch);
        if (item != null) {
            View actionView = MenuItemCompat.getActionView(item);
            if (actionView != null) {
                enabledSwitch = (SwitchCompat) actionView.findViewById(R.id.toggle);
                if (enabledSwitch != null) {
                    // The stored state is set before the listener is attached, so building the
                    // menu does not write it back.
                    enabledSwitch.setChecked(SettingsUtils.isSuperSoundEqEnabled(context));
                    enabledSwitch.setOnCheckedChangeListener(enabledCheckedListener);
                }
            }
        }

        item = menu.findItem(R.id.menu_spinner);
        if (item == null) {
            Log.e(TAG, "error finding menu spinner");
        } else {
            View actionView = MenuItemCompat.getActionView(item);
            if (actionView != null && (actionView instanceof Spinner)) {
                presetSpinner = (Spinner) actionView;
                // selectableItemBackground goes under the spinner's tinted original background,
                // layered so both show.
                TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.selectableItemBackground});
                Drawable background;
                try {
                    background = typedArray.getDrawable(0);
                } finally {
                    typedArray.recycle();
                }
                Drawable foreground = tintDrawable(presetSpinner.getBackground());
                Drawable[] drawables = new Drawable[]{background, foreground};
                LayerDrawable layerDrawable = new LayerDrawable(drawables);
                presetSpinner.setBackground(layerDrawable);
                presetSpinner.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                presetSpinner.setOnItemSelectedListener(presetSelectedListener);
                presetSpinner.setAdapter(presetAdapter);
                presetSpinner.setGravity(Gravity.END);

                // -1 means no preset id was stored. If the stored id matches no preset, no
                // selection is made here.
                final int selectedPreset = AppPreferences.getInt(context, "SelectedEqPreset", -1);
                if (selectedPreset != -1) {
                    for (int i = 0; i < presetAdapter.getCount(); i++) {
                        final EqPreset eqPreset = presetAdapter.getItem(i);
                        if (eqPreset.getId() == selectedPreset) {
                            presetSpinner.setSelection(i);
                            break;
                        }
                    }
                }
            } else {
                Log.e(TAG, "unexpected spinner value: " + actionView);
            }
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Context context = getApplicationContext();
        if (!PremiumUtils.hasMusicLoverEntitlement(context)) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("UpgradeDialog") == null) {
                AlertDialogFragment alertFragment = new UpgradeDialogFragment()
                        .setTitleText(context.getString(R.string.upgrade_app_name, context.getString(R.string.app_name)))
                        .setMessageHtml(R.string.upgrade_eq_message)
                        .setPositiveButtonTextId(R.string.upgrade)
                        .setNegativeButtonTextId(R.string.cancel);
                alertFragment.setCancelable(false);
                alertFragment.show(fragmentManager, "UpgradeDialog");
            }
        }
    }

    /**
     * Upgrade dialog whose cancel button closes the equalizer screen and whose upgrade button
     * passes PremiumUtils.DEFAULT_SKU to queryInAppSku; onPurchasesHandled removes the dialog once
     * the entitlement is present.
     */
    public static class UpgradeDialogFragment extends AlertDialogFragment {
        @Override
        public void onNegativeClick() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public void onPositiveClick() {
            final BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                activity.queryInAppSku(PremiumUtils.DEFAULT_SKU);
            }
        }
    }

    public static int[] getBandIds() {
        return bandIds;
    }

    public static int[] getBandDrawables() {
        return bandDrawables;
    }

    public static String[] getBandLabels() {
        return bandLabels;
    }

    public static long getLastPresetChangeMillis(EqualizerActivity activity) {
        return activity.lastPresetChangeMillis;
    }

    /**
     * Returns the fragment field set in onCreate; the preset listener uses it to move the sliders.
     */
    public static EqualizerFragment getEqualizerFragment(EqualizerActivity activity) {
        return activity.equalizerFragment;
    }

    @Override
    public int getTitleResId() {
        return R.string.equalizer;
    }

    /**
     * Parses the "EqPresets" JSON written by savePresets into EqPreset objects in stored order,
     * falling back to the built-in list when nothing could be read.
     */
    public final ArrayList<EqPreset> loadPresets() {
        final Context context = getApplicationContext();
        final ArrayList<EqPreset> result = new ArrayList<EqPreset>();

        final String presetsKey = "EqPresets";
        final String presets = AppPreferences.getString(context, presetsKey, null);

        if (presets != null) {
            try {
                final JSONArray presetsArray = new JSONArray(presets);
                for (int i = 0; i < presetsArray.length(); i++) {
                    final JSONObject preset = presetsArray.getJSONObject(i);
                    // getInt, getString and getJSONArray throw on missing or mistyped keys; the
                    // catch below ends parsing at that entry.
                    final int id = preset.getInt("id");
                    final String name = preset.getString("name");
                    final JSONArray jsonBandGains = preset.getJSONArray("bandGains");
                    double[] bandGains = new double[jsonBandGains.length()];
                    for (int j = 0; j < jsonBandGains.length(); j++) {
                        bandGains[j] = jsonBandGains.getDouble(j);
                    }
                    result.add(new EqPreset(id, name, bandGains));
                }

            } catch (Exception e) {
                // Presets parsed before the failing entry stay in the result; the defaults are
                // added only when none were read.
                Log.e(TAG, "error parsing eq presets", e);
            }
        }

        // The defaults carry ids 1 to 17 and no manual preset; the first manual edit inserts it.
        // The float literals widen to double, so 4.9f becomes 4.900000095..., which times 10
        // truncates to 49 and maps to progress 169.
        if (result.size() == 0) {
            result.add(new EqPreset(1, context.getString(R.string.acoustic), new double[]
                {5.0f, 4.9f, 3.95f, 1.05f, 2.15f, 1.75f, 3.5f, 4.1f, 3.55f, 2.15f}));
            result.add(new EqPreset(2, context.getString(R.string.classical), new double[]
                {4.75f, 3.75f, 3.0f, 2.5f, -1.5f, -1.5f, 0.0f, 2.25f, 3.25f, 3.75f}));
            result.add(new EqPreset(3, context.getString(R.string.dance), new double[]
                {3.57f, 6.55f, 4.99f, 0.0f, 1.92f, 3.65f, 5.15f, 4.54f, 3.59f, 0.0f}));
            result.add(new EqPreset(4, context.getString(R.string.deep), new double[]
                {4.95f, 3.55f, 1.75f, 1.0f, 2.85f, 2.5f, 1.45f, -2.15f, -3.55f, -4.6f}));
            result.add(new EqPreset(5, context.getString(R.string.electronic), new double[]
                {4.25f, 3.8f, 1.2f, 0.0f, -2.15f, 2.25f, 0.85f, 1.25f, 3.95f, 4.8f}));
            result.add(new EqPreset(6, context.getString(R.string.flat), new double[]
                {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f}));
            result.add(new EqPreset(7, context.getString(R.string.hiphop), new double[]
                {5.0f, 4.25f, 1.5f, 3.0f, -1.0f, -1.0f, 1.5f, -0.5f, 2.0f, 3.0f}));
            result.add(new EqPreset(8, context.getString(R.string.jazz), new double[]
                {4.0f, 3.0f, 1.5f, 2.25f, -1.5f, -1.5f, 0.0f, 1.5f, 3.0f, 3.75f}));
            result.add(new EqPreset(9, context.getString(R.string.latin), new double[]
                {4.5f, 3.0f, 0.0f, 0.0f, -1.5f, -1.5f, -1.5f, 0.0f, 3.0f, 4.5f}));
            result.add(new EqPreset(10, context.getString(R.string.loudness), new double[]
                {6.0f, 4.0f, 0.0f, 0.0f, -2.0f, 0.0f, -1.0f, -5.0f, 5.0f, 1.0f}));
            result.add(new EqPreset(11, context.getString(R.string.lounge), new double[]
                {-3.0f, -1.5f, -0.5f, 1.5f, 4.0f, 2.5f, 0.0f, -1.5f, 2.0f, 1.0f}));
            result.add(new EqPreset(12, context.getString(R.string.piano), new double[]
                {3.0f, 2.0f, 0.0f, 2.5f, 3.0f, 1.5f, 3.5f, 4.5f, 3.0f, 3.5f}));
            result.add(new EqPreset(13, context.getString(R.string.pop), new double[]
                {-1.5f, -1.0f, 0.0f, 2.0f, 4.0f, 4.0f, 2.0f, 0.0f, -1.0f, -1.5f}));
            result.add(new EqPreset(14, context.getString(R.string.randb), new double[]
                {2.62f, 6.92f, 5.65f, 1.33f, -2.19f, -1.5f, 2.32f, 2.65f, 3.0f, 3.75f}));
            result.add(new EqPreset(15, context.getString(R.string.rock), new double[]
                {5.0f, 4.0f, 3.0f, 1.5f, -0.5f, -1.0f, 0.5f, 2.5f, 3.5f, 4.5f}));
            result.add(new EqPreset(16, context.getString(R.string.spoken_word), new double[]
                {-3.46f, -0.47f, 0.0f, 0.69f, 3.46f, 4.61f, 4.84f, 4.28f, 2.54f, 0.0f}));
            result.add(new EqPreset(17, context.getString(R.string.vocal_booster), new double[]
                {-1.5f, -3.0f, -3.0f, 1.5f, 3.75f, 3.75f, 3.0f, 1.5f, 0.0f, -1.5f}));
        }

        return result;
    }
}
