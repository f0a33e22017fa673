/*
 * Plays one audio URI at a time through a single static MediaPlayer that is created with the
 * service. Callers use play, which sends the play action with the URI. The stop action stops the
 * service, and a finished track stops it too when AppFlags.isAppOpen is false. onDestroy releases
 * the player and sets the static field to null, so callers that read it after the service ends see
 * null.
 */
package com.pelvivio.shirindavid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.pelvivio.utils.AppFlags;

import java.io.IOException;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener {

    public static MediaPlayer player;

    public static void play(Context context, Uri uri) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        intent.setData(uri);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // The listener is set once here, so the end of every track this player plays reaches
        // onCompletion.
        player.setOnCompletionListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("action.ACTION_PLAY".equals(intent.getAction())) {
            try {
                // reset returns the player to its idle state, so a new data source can be set even
                // while the previous track is loaded or still playing.
                player.reset();
                player.setDataSource(this, intent.getData());
                player.prepare();
                player.start();
            } catch (IOException e) {
                Log.e("PlayerService", "Failed to play " + intent.getData(), e);
            }
        } else if ("action.ACTION_STOP".equals(intent.getAction())) {
            stopSelf();
        }
        // With START_NOT_STICKY, a service the system kills is not restarted, so onStartCommand
        // gets no null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With the app closed, nothing else will be played.
        if (!AppFlags.isAppOpen) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
