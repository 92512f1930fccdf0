/*
 * Hosts a directory chooser fragment configured by the "config" parcelable extra and returns the
 * chosen path to the caller. The fragment is added only on first creation, because after
 * recreation the fragment manager restores it. A selection returns result code 1 with the path
 * under "selected_dir"; a cancel or any other finish returns 0.
 */
package com.valreVel.cloudPlayer;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.valreVel.androidPlayerPro.R;

public class DirectoryChooserActivity extends BaseActivity implements DirectoryChooserFragment.DirectoryChooserListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DirectoryChooserConfig info = getIntent().getParcelableExtra("config");

        if (info == null) {
            throw new IllegalArgumentException("You must provide EXTRA_CONFIG when starting the DirectoryChooserActivity.");
        }

        if (savedInstanceState == null) {
            final FragmentManager fm = getFragmentManager();
            final DirectoryChooserFragment fragment = DirectoryChooserFragment.newInstance(info);

            fm.beginTransaction().add(R.id.main_container, fragment).commit();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.scan_folder_title;
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onDirectorySelected(String filepath) {
        Intent data = new Intent();

        data.putExtra("selected_dir", filepath);
        setResult(1, data);

        // Calls super.finish directly because this class's own finish would replace result 1 with
        // 0.
        super.finish();
    }

    @Override
    public void finish() {
        setResult(0);

        super.finish();
    }
}
