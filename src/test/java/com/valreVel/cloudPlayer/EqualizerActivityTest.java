package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.vending.billing.PlayStore;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.valreVel.androidPlayerPro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

import unnamed.AppPreferences;

/** Player menu -> Equalizer: the EqualizerActivity that the player's equalizer button starts. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {
    private Context context;

    @Before
    public void setUp() {
        PlayStore.clear();
        SettingsUtils.superSoundConfig = null;
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        PlayStore.clear();
        SettingsUtils.superSoundConfig = null;
    }

    private static EqualizerActivity open() {
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The config that the player's SuperSound processor works with. */
    private static SuperSoundProcessor.Config configOf(SuperSoundProcessor processor) throws Exception {
        Field field = SuperSoundProcessor.class.getDeclaredField("config");
        field.setAccessible(true);
        return (SuperSoundProcessor.Config) field.get(processor);
    }

    private static int indexOf(EqualizerActivity activity, int presetId) {
        for (int i = 0; i < activity.presetAdapter.getCount(); i++)
            if (activity.presetAdapter.getItem(i).getId() == presetId) return i;
        return -1;
    }

    /** Unpaid, the upgrade dialog stays over the equalizer, and its Upgrade button starts the purchase. */
    @Test
    public void withoutTheEntitlementTheUpgradeDialogShows() {
        EqualizerActivity activity = open();
        DialogFragment upgrade = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UpgradeDialog");
        assertNotNull(upgrade);
        assertFalse(upgrade.isCancelable());
        AlertDialog dialog = (AlertDialog) upgrade.getDialog();
        assertEquals(context.getString(R.string.upgrade), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(unnamed.PremiumUtils.DEFAULT_SKU, PlayStore.getLastPurchaseFlowSku());
    }

    /**
     * Paid: a preset, a moved band and the switch change the config that the playing
     * SuperSound processor uses; the manual preset is saved and comes back on the next visit.
     */
    @Test
    public void presetsBandsAndSwitchReachTheAudioEffects() throws Exception {
        PlayStore.addPurchase("pro", 1L);
        ServiceController<AudioPlayerService> player = Robolectric.buildService(AudioPlayerService.class).create();
        // the processor that the player's audio sink runs the samples through
        SuperSoundProcessor processor = new SuperSoundProcessor(SettingsUtils.getSuperSoundConfig(context));
        player.get().superSoundProcessors.add(processor);

        EqualizerActivity activity = open();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("UpgradeDialog"));
        assertNotNull(activity.presetSpinner);

        // the Rock preset (id 15)
        activity.presetSpinner.setSelection(indexOf(activity, 15));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(15, AppPreferences.getInt(context, "SelectedEqPreset", -1));
        assertEquals(5.0, configOf(processor).getEqBandGains()[0], 1e-6);
        assertEquals(4.5, configOf(processor).getEqBandGains()[9], 1e-6);
        SeekBar band0 = (SeekBar) activity.equalizerFragment.bandSliders[0];
        assertEquals(170, band0.getProgress());

        // the user moves the 64 Hz band to -6 dB: the equalizer is on, and a manual preset is made and selected
        SeekBar band1 = (SeekBar) activity.equalizerFragment.bandSliders[1];
        activity.equalizerFragment.bandListener.onProgressChanged(band1, 60, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-6.0, configOf(processor).getEqBandGains()[1], 1e-6);
        assertTrue(configOf(processor).isEqEnabled());
        assertTrue(activity.enabledSwitch.isChecked());
        assertEquals(0, activity.presetAdapter.getItem(0).getId());
        assertEquals(0, activity.presetSpinner.getSelectedItemPosition());

        // the preamp
        SeekBar preamp = (SeekBar) ((ViewGroup) activity.findViewById(R.id.eqpreamp_container)).getChildAt(1);
        activity.equalizerFragment.preampListener.onProgressChanged(preamp, 150, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3.0, configOf(processor).getEqPreAmpGain(), 1e-6);

        // the switch turns the equalizer off
        activity.enabledSwitch.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(configOf(processor).isEqEnabled());

        // a second later the presets are saved; the next visit shows the manual one, selected
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        EqualizerActivity again = open();
        assertEquals(context.getString(R.string.eq_manual), again.presetAdapter.getItem(0).getName());
        assertEquals(-6.0, again.presetAdapter.getItem(0).getBandGains()[1], 1e-6);
        assertEquals(0, again.presetSpinner.getSelectedItemPosition());
        assertEquals(60, ((SeekBar) again.equalizerFragment.bandSliders[1]).getProgress());
        assertFalse(again.enabledSwitch.isChecked());
        player.destroy();
    }
}
