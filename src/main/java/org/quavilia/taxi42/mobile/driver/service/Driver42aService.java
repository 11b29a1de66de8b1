/*
 * Runs the app as a started, non-bindable foreground service. Creating the service resumes the
 * application's background state retriever. Each start command shows an ongoing notification that
 * reopens the launcher activity when tapped. START_STICKY asks the system to recreate the service
 * after it is killed.
 */
package org.quavilia.taxi42.mobile.driver.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.quavilia.taxi42.mobile.driver.Driver42a;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.ui.SplashActivity;

public class Driver42aService extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "T42-channel-service";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, not once per start command.
        application().resumeBackgroundStateRetriever();
    }    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Creating a channel whose ID already exists is allowed; Android keeps that channel's
        // existing importance and sound.
        createNotificationChannel();
        
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.notificationHeader))
            .setSmallIcon(R.drawable.notify)
            .setContentText(getString(R.string.notoficationContent))
            .setContentIntent(PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE))
            .build();

        // These flags are added after build so the notification cannot be swiped or cleared away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // Uses a fixed ID, so repeated start commands replace the same notification rather than
        // adding new ones.
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                "Application",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        serviceChannel.setDescription("Служебный канал приложения");
        // A null sound keeps this channel's notifications silent.
        serviceChannel.setSound(null, null);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // commands.
        return null;
    }

    public Driver42a application(){
        // Throws ClassCastException if the application object is not a Driver42a.
        return (Driver42a) getApplication();
    }
}
