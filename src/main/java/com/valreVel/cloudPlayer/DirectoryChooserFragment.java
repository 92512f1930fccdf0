package com.valreVel.cloudPlayer;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valreVel.androidPlayerPro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder browser of DirectoryChooserActivity: lists the subfolders of the current folder; a tap opens one,
 * Up goes to the parent, Select hands the current folder to the activity. The "config" DirectoryChooserConfig carries the
 * start folder in its initialDirectory field (the external storage folder when it is null).
 */
public class DirectoryChooserFragment extends Fragment {
    public interface DirectoryChooserListener {
        void onDirectorySelected(String filepath);

        void onCancel();
    }

    private File current;
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putParcelable("config", config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.directory_chooser, container, false);
        DirectoryChooserConfig config = getArguments().getParcelable("config");
        String start = savedInstanceState != null ? savedInstanceState.getString("current") : config.initialDirectory;
        current = start != null ? new File(start) : Environment.getExternalStorageDirectory();

        pathView = view.findViewById(R.id.directory_path);
        ListView list = view.findViewById(R.id.directory_list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, v, position, id) -> open(new File(current, names.get(position))));
        view.findViewById(R.id.directory_up).setOnClickListener(v -> {
            if (current.getParentFile() != null)
                open(current.getParentFile());
        });
        view.findViewById(R.id.directory_select).setOnClickListener(v ->
                ((DirectoryChooserListener) getActivity()).onDirectorySelected(current.getPath()));
        open(current);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current", current.getPath());
    }

    private void open(File dir) {
        current = dir;
        pathView.setText(dir.getPath());
        names.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !f.isHidden())
                    names.add(f.getName());
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        adapter.notifyDataSetChanged();
    }
}
