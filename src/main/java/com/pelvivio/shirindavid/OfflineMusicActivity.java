/*
 * Shows the public music folder as a tappable list. It reuses DownloadsFragment, with getFolder
 * pointed at that folder.
 */
package com.pelvivio.shirindavid;

import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvivio.fragments.DownloadsFragment;

import java.io.File;

public class OfflineMusicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment that is already there, so
        // adding one only when there is no saved state avoids a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MusicFragment()).commit();
        }
    }

    public static class MusicFragment extends DownloadsFragment {
        @Override
        protected File getFolder() {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        }
    }
}
