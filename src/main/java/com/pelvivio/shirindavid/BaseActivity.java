/*
 * Hosts the shared drawer, navigation view and sliding panel, and holds the startup sequence.
 * onCreate locks the drawer closed. prepareStartup attaches the drawer toggle and the home button,
 * and completeStartup unlocks the drawer, so the drawer can only be opened once startup has
 * finished. StartupHandler.startVerified writes the verified licence record, starts PlayerService
 * and then runs both startup steps in that order.
 */
package com.pelvivio.shirindavid;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.pelvivio.utils.WindowStyler;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class BaseActivity extends AppCompatActivity {

    public NavigationView navigationView;
    public SlidingUpPanelLayout slidingPanel;
    /**
     * WindowStyler.showError stores its error dialog here, and the tests read it to find the
     * dialog that is showing.
     */
    public Dialog dialog;
    public StartupHandler startupHandler = new StartupHandler();
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        slidingPanel = findViewById(R.id.sliding_layout);
        // The drawer stays closed until startup completes.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public Boolean checkStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * getSupportActionBar is used without a null check, so this needs an action bar to exist.
     * drawerToggle stays null until this method has run.
     */
    public void prepareStartup() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void completeStartup() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before prepareStartup runs, drawerToggle is null, so every menu item goes straight to
        // the superclass.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    public class StartupHandler {

        /**
         * The intent has no action, so it creates the service and its player without starting
         * playback, because onStartCommand acts only on the play and stop actions.
         */
        public void startDirect() {
            startService(new Intent(BaseActivity.this, PlayerService.class));
        }

        public void startVerified() {
            // The record that WindowStyler.isVerificationRequired reads on later starts.
            getSharedPreferences(WindowStyler.PREFS, MODE_PRIVATE).edit().putBoolean(WindowStyler.VERIFIED, true).apply();
            startDirect();
            prepareStartup();
            completeStartup();
        }
    }
}
