/*
 * Starts the app-wide alarm sound on each start request unless App.alarmPlayer is already playing,
 * and stops it again on destroy. raise is the entry point the anti-theft watchers use: it opens
 * the PIN screen for the mode and then starts this service.
 */
package com.vellalor.mobilelocationapp.service.anti_theft_sr;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;

/**
 * Plays the theft alarm, with its notification, unless it already plays; the PIN screen cancels
 * the notification through notificationManager. Stopping the service stops the sound.
 */
public class SoundAlarmTheftService extends Service {

    public static NotificationManager notificationManager;

    private MediaPlayer player;

    /**
     * Raises the alarm of an armed anti-theft mode: the alarm sounds and the PIN screen asks for
     * the PIN that stops it. fromWhat is the mode: 0 charger, 1 headset, 2 position, 3 pocket.
     */
    public static void raise(Context context, int fromWhat) {
        Navigator.openPinTheftCode(context, true, fromWhat);
        context.startService(new Intent(context, SoundAlarmTheftService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A further raise while the alarm plays leaves player untouched and does not restart the
        // sound.
        if (App.alarmPlayer == null || !App.alarmPlayer.isPlaying()) {
            App.playAlarm(this);
            player = App.alarmPlayer;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both players are checked because player stays null when this start found the alarm
        // already playing, yet that shared player must still be stopped.
        for (MediaPlayer playing : new MediaPlayer[]{player, App.alarmPlayer}) {
            if (playing != null && playing.isPlaying()) {
                playing.stop();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
