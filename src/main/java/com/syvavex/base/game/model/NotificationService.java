/*
 * A started service that, for each non-null start intent, builds a notification that opens the
 * game's activity class. Below Android O it also moves itself to the foreground with that
 * notification, and stopping the service removes it from the foreground.
 */
package com.syvavex.base.game.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;

public class NotificationService extends Service {

    /**
     * Notification id passed to startForeground; any nonzero value works there.
     */
    private int NOTIFICATION_TOKEN = 10;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification shown by startForeground.
        stopForeground(true);
    }

    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			showNotification();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so a
        // restart needs a new start call.
        return START_NOT_STICKY;
    }

    private void showNotification() {
        final Intent pushNotificationIntent = new Intent(BaseApplication.getInstance(),
                AbstractGameFactory.getInstance().getGameActivityClass());
        PendingIntent callerIntent = PendingIntent.getActivity(this, 0, pushNotificationIntent, 0);
        
        Notification notification = new NotificationCompat.Builder(this)
        .setContentIntent(callerIntent)
        .setSmallIcon(R.drawable.ic_launcher)
        .setWhen(System.currentTimeMillis())
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.TOUR_NOTIFICATION)).build();
    			
        // On Android O and later the notification is built but never posted, since startForeground
        // is the only call that shows it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            startForeground(NOTIFICATION_TOKEN, notification);
    }
}
