/*
 * Hosts the app's main screen: a navigation drawer whose item choices swap content fragments in
 * one container, with a collapsible sliding panel on top. On creation it finds the account menu
 * items and styles the window. It then either starts a license check whose result gates
 * initialization, or initializes and starts directly, and in both cases it shows the dashboard.
 * The dashboard is the base fragment; each other section is added over it and recorded on the back
 * stack, which the back handler unwinds before offering to exit. Where storage write permission is
 * held, bundled mp3 assets are copied into a download folder on external storage before the home
 * or downloads screen appears.
 */
package com.pelvivio.shirindavid;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.pelvivio.asynctasks.LicenseCheckTask;
import com.pelvivio.fragments.AlQuranFragment;
import com.pelvivio.fragments.DashboardFragment;
import com.pelvivio.fragments.DownloadsFragment;
import com.pelvivio.fragments.FavouriteFragment;
import com.pelvivio.fragments.MyPlaylistFragment;
import com.pelvivio.fragments.NasheedFragment;
import com.pelvivio.fragments.PodcastFragment;
import com.pelvivio.fragments.PlaylistFragment;
import com.pelvivio.fragments.ShalawatFragment;
import com.pelvivio.fragments.SpeakerFragment;
import com.pelvivio.interfaces.InitListener;
import com.pelvivio.interfaces.LicenseListener;
import com.pelvivio.utils.AppInitializer;
import com.pelvivio.utils.AppFlags;
import com.pelvivio.utils.WindowStyler;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EventListener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, EventListener {


    /**
     * Title of the last screen passed to showFragment.
     */
    String currentTitle = "";
    /**
     * Drawer items looked up once in onCreate, before updateMenuItems first runs.
     */
    MenuItem accountMenuItem;
    MenuItem logoutMenuItem;
    MenuItem extraMenuItem;
    /**
     * Set in onCreate before initHomeScreen, which needs it to show the dashboard.
     */
    FragmentManager fragmentManager;
    WindowStyler windowStyler;
    AppInitializer appInitializer;

    /**
     * Runs last in onCreate. When permission is missing, checkStoragePermission returns false, so
     * no folder is made and no copy is done, but the dashboard is still shown.
     */
    private void initHomeScreen() {

        if (checkStoragePermission()) {

            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.download_destination));
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // mkdirs can fail, so existence is checked again before copying.
            if (folder.exists()) {
                copyAssetsToDownloads();
            }
        }

        showFragment(new DashboardFragment(), getResources().getString(R.string.dashboard), fragmentManager);
        navigationView.setCheckedItem(R.id.nav_home);
    }

    /**
     * Reached only when Back has nothing left to close or pop; Exit finishes the activity, Cancel
     * just dismisses the dialog.
     */
    private void showExitDialog() {

        AlertDialog.Builder builder;
        // From Lollipop on, the dialog uses the ThemeDialog style; older versions get the default
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.exit));
        builder.setMessage(getString(R.string.sure_exit));
        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();

    }

    /**
     * Runs in onCreate and on each onResume, so the drawer reflects whatever the login flags hold
     * at that moment.
     */
    private void updateMenuItems() {

        // When login is disabled, all three items are hidden.
        if (accountMenuItem != null) {
            if (AppFlags.isLoginEnabled) {
                // check the authentication of the user.
                if (AppFlags.isLoggedIn) {
                    // Logged in: the account item is relabelled and reiconed as logout, and the
                    // separate logout item is shown.
                    logoutMenuItem.setVisible(true);
                    accountMenuItem.setTitle(getResources().getString(R.string.logout));
                    accountMenuItem.setIcon(getResources().getDrawable(R.mipmap.logout));
                } else {
                    logoutMenuItem.setVisible(false);
                    accountMenuItem.setTitle(getResources().getString(R.string.login));
                    accountMenuItem.setIcon(getResources().getDrawable(R.mipmap.login));
                }
            } else {
                // extraMenuItem is changed only here, in the login-disabled branch.
                extraMenuItem.setVisible(false);
                accountMenuItem.setVisible(false);
                logoutMenuItem.setVisible(false);
            }
        }


    }

    /**
     * Copies every top-level asset whose name ends in "mp3" into the download folder. Files
     * already present are skipped; a failed copy deletes its partly written file, so a later call
     * copies it again.
     */
    private void copyAssetsToDownloads() {

        AssetManager assetManager = getAssets();

        String[] files = null;
        try {
            // On failure, files stays null, a toast is shown and the loop below is skipped.
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
            Toast.makeText(this, getResources().getString(R.string.no_assets_selected), Toast.LENGTH_SHORT).show();
        }
        if (files != null) {
            for (String filename : files) {
                String pathSong = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                    // The match is on the name's ending and is case-sensitive: "song.mp3" passes,
                    // "song.MP3" does not.
                    if (filename.endsWith("mp3")) {
                        //check if file is not exist in the directory
                        File f = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.download_destination) + "/" + filename);
                        if (!f.exists()) {
                            in = assetManager.open(filename);
                            // pathSong is set only after the asset opens, so a failure in open
                            // leaves nothing to delete, while a failure in the output stream or
                            // the copy deletes what was written.
                            pathSong = Environment.getExternalStorageDirectory() + "/" + getString(R.string.download_destination) + "/" + filename;
                            out = new FileOutputStream(pathSong);
                            copyStream(in, out);
                        }
                    }
                } catch (IOException e) {
                    // Each file has its own try, so one failed copy does not stop the rest of the
                    // list.
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                    Toast.makeText(this, "Failed to copy asset file: " + filename, Toast.LENGTH_SHORT).show();
                    if (pathSong != null) {
                        new File(pathSong).delete();
                    }
                } finally {
                    // Both streams are closed for each file whether or not the copy worked; errors
                    // from close are swallowed.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                }
            }
        }

    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes read each time, so
     * a final read of 300 bytes writes 300, not 1024. Neither stream is closed here; the caller
     * does that.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

    }

    /**
     * Shows a section in R.id.fragment and sets the action bar title. The dashboard title replaces
     * the container content without a back-stack entry. Any other title hides fragment 0 and adds
     * the new fragment on top, tagged and back-stacked under its title, so Back returns to the
     * dashboard. The branch is chosen by comparing the title string, not the fragment type.
     */
    public void showFragment(Fragment fragment, String title, FragmentManager manager) {
        currentTitle = title;
        // Empty the fragment's history.
        for (int i = 0; i < manager.getBackStackEntryCount(); ++i) {
            manager.popBackStack();
        }
        FragmentTransaction mFragmentTransaction = manager.beginTransaction();
        mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (!title.equals(getString(R.string.dashboard))) {
            // The pops above show the dashboard, fragment 0, again, so it is the one hidden.
            Fragment currentFragment = manager.getFragments().get(0);
            mFragmentTransaction.hide(currentFragment);
            mFragmentTransaction.add(R.id.fragment, fragment, title);
            // The tag and back-stack name are both the title, which onBackPressed reads back as
            // the screen title.
            mFragmentTransaction.addToBackStack(title);
        } else {
            mFragmentTransaction.replace(R.id.fragment, fragment, title);
        }
        mFragmentTransaction.commit();
        getSupportActionBar().setTitle(title);
        // Opening any section also collapses an expanded sliding panel.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }

    }

    /**
     * Each branch ends by closing the drawer and returning true, which marks the item as selected.
     * Music library and settings open separate activities instead of fragments.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            showFragment(new DashboardFragment(), getString(R.string.dashboard), fragmentManager);
        } else if (id == R.id.nav_downloads) {

            // Without permission the downloads screen is not shown; the request starts, and the
            // drawer just closes.
            if (checkStoragePermission()) {

                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.download_destination));
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                if (folder.exists()) {
                    copyAssetsToDownloads();
                }
                showFragment(new DownloadsFragment(), getString(R.string.downloads), fragmentManager);
            }


        } else if (id == R.id.nav_podcast) {
            showFragment(new PodcastFragment(), getString(R.string.podcast), fragmentManager);
        } else if (id == R.id.nav_speaker) {
            showFragment(new SpeakerFragment(), getString(R.string.speaker), fragmentManager);
        } else if (id == R.id.nav_music_library) {
            Intent intent = new Intent(MainActivity.this, OfflineMusicActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_favourite) {
            showFragment(new FavouriteFragment(), getString(R.string.favourite), fragmentManager);
        } else if (id == R.id.nav_playlist) {
            showFragment(new PlaylistFragment(), getString(R.string.playlist), fragmentManager);
        } else if (id == R.id.nav_myplaylist) {
            showFragment(new MyPlaylistFragment(), getString(R.string.myplaylist), fragmentManager);
        } else if (id == R.id.nav_shalawat) {
            showFragment(new ShalawatFragment(), getString(R.string.shalawat), fragmentManager);
        } else if (id == R.id.nav_alquran) {
            showFragment(new AlQuranFragment(), getString(R.string.alquran), fragmentManager);
        } else if (id == R.id.nav_nasheed) {
            showFragment(new NasheedFragment(), getString(R.string.nasheed), fragmentManager);
        } else if (id == R.id.nav_rate) {
            // The store app link is tried first; if no activity handles the market URI, the same
            // details page opens over http instead.
            String appPackageName = getPackageName();
            try {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                startActivity(rateIntent);
            } catch (ActivityNotFoundException e) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                startActivity(webIntent);
            }


        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        }

        // The drawer is looked up again here rather than kept in a field.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START); // left menu
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so views in this activity get its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Back closes one layer at a time in this order: drawer, open dialog, expanded panel, then a
     * back-stack pop. Only with none of these left does it ask to exit.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {

            drawer.closeDrawer(GravityCompat.START);

        } else if (dialog != null && dialog.isShowing()) {

            // close the dialog if it is showing
            dialog.dismiss();

        } else if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {

            // collapse the sliding panel if it was expanded
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        } else if (fragmentManager.getBackStackEntryCount() != 0) {


            // get the fragment being returned to, one below the one on top
            Fragment f = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount() - 1);
            // With one entry, the index is 0, the dashboard, so its tag becomes the title. The
            // dashboard, home, categories and latest titles all check the home item.
            String tag = f.getTag();
            if (tag.equals(getString(R.string.dashboard))
                    || tag.equals(getString(R.string.home))
                    || tag.equals(getString(R.string.categories))
                    || tag.equals(getString(R.string.latest))) {
                navigationView.setCheckedItem(R.id.nav_home);
            }
            // Sets the title from the screen being returned to before the top one is popped.
            getSupportActionBar().setTitle(tag);
            // super pops the top entry, which reverses its transaction: the added section is
            // removed and the hidden fragment shown again.
            super.onBackPressed();

        } else {

            showExitDialog();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content is inflated into content_frame, and navigationView is read just below, so
        // super.onCreate must run first.
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.content_main, contentFrameLayout);
        accountMenuItem = navigationView.getMenu().findItem(R.id.nav_account);
        logoutMenuItem = navigationView.getMenu().findItem(R.id.nav_logout);
        extraMenuItem = navigationView.getMenu().findItem(R.id.nav_extra);
        updateMenuItems();
        // Cleared again in onDestroy.
        AppFlags.isAppOpen = true;
        windowStyler = new WindowStyler(this);
        windowStyler.styleWindow(getWindow());
        fragmentManager = getSupportFragmentManager();
        navigationView.setNavigationItemSelectedListener(this);
        appInitializer = new AppInitializer(this, new InitListener() {
            @Override
            public void onComplete() {
                windowStyler.refresh();
            }
        });
        // With verification required, initialization waits for the license result in
        // verifyLicense; otherwise it runs now, along with the startup steps. initHomeScreen
        // follows either way, so the dashboard appears before any license answer.
        if (windowStyler.isVerificationRequired()) {
            // verify the app before starting.
            verifyLicense();
        } else {
            appInitializer.initialize();
            startupHandler.startDirect();
            prepareStartup();
            completeStartup();
        }
        // show the dashboard view.
        initHomeScreen();
    }

    @Override
    protected void onDestroy() {
        // stop the player service if nothing is playing
        AppFlags.isAppOpen = false;
        // A stop action goes to the player service only when a player exists and is not playing,
        // so active playback outlives the activity.
        if (PlayerService.player != null) {
            if (!PlayerService.player.isPlaying()) {
                Intent intent = new Intent(getApplicationContext(), PlayerService.class);
                intent.setAction("action.ACTION_STOP");
                startService(intent);
            }
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Code 1 is the one checkStoragePermission uses. Only the first result, write storage, is
        // examined; the phone-state result is not read.
        switch (requestCode) {
            case 1:
                boolean permitted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Successfully allowed features. Please select the MP3 menu on the sidebar at the upper left corner.", Toast.LENGTH_LONG).show();
                    permitted = true;
                } else {
                    Toast.makeText(this, "Features not permitted. Please reinstall this application then select Yes so you can use this application.", Toast.LENGTH_LONG).show();
                }
                // A denial shows two long toasts, the second taken from a string resource.
                if (!permitted) {
                    Toast.makeText(this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        // Runs before super.onResume so the drawer items are updated before the base class
        // resumes.
        updateMenuItems();
        super.onResume();
    }

    /**
     * Returns true only when write storage is already granted. Otherwise it returns false at once;
     * on Marshmallow and later it also requests write storage and phone state with code 1. The
     * answer comes later in onRequestPermissionsResult, so a caller never sees a grant in the same
     * call.
     */
    @Override
    public Boolean checkStoragePermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs LicenseCheckTask and handles its result in onEnd. onStart does nothing.
     */
    public void verifyLicense() {
        new LicenseCheckTask(this, new LicenseListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(String packageName, String responseCode, String extraMessage) {

                // Any response code other than "-1" counts as verified and runs initialization and
                // the verified startup; "-1" shows the unauthorized error with the task's extra
                // message.
                if (!responseCode.equals("-1")) {

                    appInitializer.initialize();
                    startupHandler.startVerified();
                } else {

                    windowStyler.showError(getString(R.string.error_unauth_access), extraMessage);

                }
            }


        }).execute();

    }

}
