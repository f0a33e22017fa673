/*
 * Lists the file names in a folder and asks PlayerService to play the file that is tapped.
 * Subclasses pick the folder by overriding getFolder. onViewCreated reads the names once, and
 * click positions index into that same array, so the list and the clicks stay in step until the
 * view is created again.
 */
package com.pelvivio.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.pelvivio.shirindavid.PlayerService;
import com.pelvivio.shirindavid.R;

import java.io.File;

/** Lists the files of a folder, the download folder here; tapping one plays it. */
public class DownloadsFragment extends ListFragment {

    private String[] names;

    protected File getFolder() {
        return new File(Environment.getExternalStorageDirectory(), getString(R.string.download_destination));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String[] listed = getFolder().list();
        // File.list returns null when the folder is missing or cannot be read, so an empty array
        // shows an empty list instead of throwing.
        names = listed != null ? listed : new String[0];
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        PlayerService.play(requireContext(), Uri.fromFile(new File(getFolder(), names[position])));
    }
}
