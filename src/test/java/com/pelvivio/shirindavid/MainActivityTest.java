/*
 * Robolectric tests of MainActivity's startup, drawer navigation, back handling, storage
 * permission, licence check, downloads list and PlayerService lifecycle. Most tests go through
 * launch, which writes the verified record first so that startup skips the network check. The two
 * licence tests use startAndCheck and wait through Launch.awaitLicenceCheck instead. The helpers
 * idle, select and settle drive the main looper by hand, because posted work runs only when the
 * test asks. PlayerService.player and AppFlags.isAppOpen are static, so the tests set them
 * explicitly before they rely on them.
 */
package com.pelvivio.shirindavid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvivio.utils.AppFlags;
import com.pelvivio.utils.WindowStyler;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Permissions, started services and preferences are granted, read and cleared through this
     * application.
     */
    Application app = RuntimeEnvironment.getApplication();

    /** Starts MainActivity behind the licence check: the test writes the verified record itself. */
    ActivityController<MainActivity> launch(boolean granted) {
        app.getSharedPreferences(WindowStyler.PREFS, 0).edit().putBoolean(WindowStyler.VERIFIED, true).commit();
        if (granted) {
            // Without this grant, MainActivity asks for the permission and copies no track, as
            // withoutStorageAsksCopiesNothingAndTellsTheAnswer checks.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains the work that setup posted to the main looper before the test looks at the
        // activity.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(MainActivity activity, int id) {
        activity.navigationView.setCheckedItem(id);
        // setCheckedItem only marks the item and does not fire the selection listener, so the
        // handler is called directly.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(id));
        idle();
    }

    static boolean drawerUnlocked(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        return drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    /** Runs a view's settling animation to its end: nothing draws here to run it. */
    static void settle(View view) {
        // Each round moves the main looper's clock on one second and then calls computeScroll,
        // which drawing would otherwise call every frame. The loop runs twice.
        for (int step = 0; step < 2; ++step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            view.computeScroll();
        }
        idle();
    }

    static File copiedTrack() {
        // The same file that the downloads list is expected to show and to hand to the player.
        return new File(Environment.getExternalStorageDirectory(), "MusicDownloads/silence.mp3");
    }

    @Test
    public void startsOnTheDashboardAndCopiesTheTracks() {
        MainActivity activity = launch(true).get();
        assertEquals("Dashboard", activity.getSupportActionBar().getTitle());
        assertEquals(R.id.nav_home, activity.navigationView.getCheckedItem().getItemId());
        assertTrue(drawerUnlocked(activity));
        assertFalse(activity.navigationView.getMenu().findItem(R.id.nav_account).isVisible());
        // This is the earliest service start that has not been read yet, here the PlayerService
        // start made during launch.
        assertEquals(PlayerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(copiedTrack().exists());
    }

    @Test
    public void drawerScreensAndBackReturnToTheDashboard() {
        MainActivity activity = launch(true).get();
        select(activity, R.id.nav_podcast);
        assertEquals("Podcast", activity.getSupportActionBar().getTitle());
        // Drawer screens replace one another inside a single back stack entry: podcast makes the
        // count 1, and speaker leaves it at 1.
        assertEquals(1, activity.fragmentManager.getBackStackEntryCount());
        select(activity, R.id.nav_speaker);
        // The dashboard is hidden rather than removed, so one back press can show it again.
        assertTrue(activity.fragmentManager.findFragmentByTag("Dashboard").isHidden());
        assertEquals(1, activity.fragmentManager.getBackStackEntryCount());
        activity.onBackPressed();
        idle();
        assertEquals("Dashboard", activity.getSupportActionBar().getTitle());
        assertEquals(R.id.nav_home, activity.navigationView.getCheckedItem().getItemId());
    }

    @Test
    public void backClosesLayersInTurnThenAsksToExit() {
        MainActivity activity = launch(true).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // With animation off the drawer opens at once, so it needs no settling before the first
        // back press.
        drawer.openDrawer(GravityCompat.START, false);
        activity.dialog = new AlertDialog.Builder(activity).show();
        activity.slidingPanel.setPanelState(PanelState.EXPANDED);
        settle(activity.slidingPanel);
        // Back closes layers from the top down: first the drawer, then the dialog, then the
        // expanded panel, and only then the exit prompt.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        assertFalse(activity.dialog.isShowing());
        // Dismissing the dialog used up that back press, so the panel is still expanded.
        assertEquals(PanelState.EXPANDED, activity.slidingPanel.getPanelState());
        activity.onBackPressed();
        settle(activity.slidingPanel);
        assertEquals(PanelState.COLLAPSED, activity.slidingPanel.getPanelState());
        // With nothing open, back shows an exit confirmation. The negative button keeps the
        // activity and the positive button finishes it.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void libraryAndSettingsAndRateStartTheirActivities() {
        MainActivity activity = launch(true).get();
        select(activity, R.id.nav_music_library);
        assertEquals(OfflineMusicActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(activity, R.id.nav_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(activity, R.id.nav_rate);
        // Starting the market intent succeeds here because Robolectric does not check that a start
        // resolves until checkActivities is turned on.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getScheme());
        // With no store app, only the web link resolves.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.pelvivio.shirindavid"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // From now on, starting an intent that nothing resolves throws, so the market attempt
        // fails and the web link registered above is started.
        shadowOf(app).checkActivities(true);
        select(activity, R.id.nav_rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void withoutStorageAsksCopiesNothingAndTellsTheAnswer() {
        MainActivity activity = launch(false).get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(copiedTrack().exists());
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Successfully allowed"));
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());
        // The two results above account for two toasts, so the launch without the permission
        // showed one.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    /**
     * Writes no verified record, so in a fresh test the real licence check runs during setup.
     */
    static MainActivity startAndCheck() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launch.awaitLicenceCheck();
        return activity;
    }

    @Test
    public void refusedCopyShowsTheErrorAndCloses() throws Exception {
        // No server answers here: the failed check counts as a refusal.
        MainActivity activity = startAndCheck();
        assertEquals(activity.getString(R.string.error_unauth_access), ((TextView) activity.dialog.findViewById(R.id.alertTitle)).getText());
        ((AlertDialog) activity.dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptedCopyStartsAndIsNotAskedAgain() throws Exception {
        // The server binds the port named in license_url, so the request from LicenseCheckTask
        // reaches it.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(app.getString(R.string.license_url)).getPort()), 0);
        server.createContext("/", exchange -> {
            // A length of 0 asks HttpServer for a chunked body of any size, and closing the
            // exchange ends it.
            exchange.sendResponseHeaders(200, 0);
            // The code 1 is read as a grant: no dialog appears, the drawer unlocks and the
            // verified record is written.
            exchange.getResponseBody().write("1\nlicensed".getBytes());
            exchange.close();
        });
        server.start();
        MainActivity activity = startAndCheck();
        server.stop(0);
        assertNull(activity.dialog);
        assertTrue(drawerUnlocked(activity));
        assertFalse(new WindowStyler(activity).isVerificationRequired());
        // With the record written, a second start shows no dialog even though the server has
        // stopped.
        assertNull(startAndCheck().dialog);
    }

    ServiceController<PlayerService> play() {
        Uri track = Uri.fromFile(new File("/music/track.mp3"));
        // ShadowMediaPlayer needs media info registered for a source before prepare. A 1000 ms
        // duration with no preparation delay lets the track finish within the later two-second
        // idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, track), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Start id 1 delivers the play intent, which takes onStartCommand through reset,
        // setDataSource, prepare and start.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, new Intent("action.ACTION_PLAY", track)).create().startCommand(0, 1);
        assertTrue(PlayerService.player.isPlaying());
        return service;
    }

    @Test
    public void downloadsListTheCopiedTrackAndPlayIt() {
        MainActivity activity = launch(true).get();
        select(activity, R.id.nav_downloads);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("silence.mp3", list.getItemAtPosition(0));
        // Clears the PlayerService start from launch, so the next started service is the one that
        // the click sends.
        shadowOf(app).clearStartedServices();
        // A null view is enough, because onListItemClick uses only the position.
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("action.ACTION_PLAY", play.getAction());
        assertEquals(Uri.fromFile(copiedTrack()), play.getData());
    }

    @Test
    public void servicePlaysUntilStoppedOrTheTrackEndsWithTheAppClosed() {
        AppFlags.isAppOpen = true;
        ServiceController<PlayerService> service = play();
        // Two seconds pass the 1000 ms track, so onCompletion runs while isAppOpen is true and the
        // service keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        AppFlags.isAppOpen = false;
        // Playing again with isAppOpen false means the next completion calls stopSelf.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // onDestroy released the player and cleared the static field.
        assertNull(PlayerService.player);
        ServiceController<PlayerService> stopped = Robolectric.buildService(PlayerService.class, new Intent("action.ACTION_STOP"));
        // The stop action calls stopSelf straight away, with no playback first.
        assertTrue(shadowOf(stopped.create().startCommand(0, 1).get()).isStoppedBySelf());
    }

    @Test
    public void closingStopsAnIdlePlayerOnly() {
        // A new player that was never started makes PlayerService.player non-null but not playing,
        // the idle case.
        PlayerService.player = new MediaPlayer();
        ActivityController<MainActivity> idle = launch(true);
        shadowOf(app).clearStartedServices();
        idle.destroy();
        // Destroying the activity while the player is idle sends the stop action.
        assertEquals("action.ACTION_STOP", shadowOf(app).getNextStartedService().getAction());
        // play leaves the static player playing, so the next destroy should send no service start.
        play();
        ActivityController<MainActivity> playing = launch(true);
        shadowOf(app).clearStartedServices();
        playing.destroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void musicLibraryListsTheMusicFolder() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        new File(music, "song.mp3").createNewFile();
        // The music fragment reads the folder in onViewCreated, so the file must exist before
        // setup.
        OfflineMusicActivity library = Robolectric.buildActivity(OfflineMusicActivity.class).setup().get();
        idle();
        assertEquals("song.mp3", ((ListView) library.findViewById(android.R.id.list)).getItemAtPosition(0));
    }
}
