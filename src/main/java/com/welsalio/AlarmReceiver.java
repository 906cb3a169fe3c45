/*
 * Posts a notification when an alarm broadcast arrives. It reads the title, msg and id extras,
 * which are the same keys that MainActivity.setAlarm writes. Tapping the notification opens
 * MainActivity.
 */
package com.welsalio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.unity3d.player.R;

public class AlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String title = intent.getStringExtra("title");
    String msg   = intent.getStringExtra("msg");
    // A missing id defaults to 0. Posting again with an id that is already shown replaces that
    // notification, so each id holds at most one entry.
    int id       = intent.getIntExtra("id",0);

   Intent notificationIntent = new Intent(context, MainActivity.class);

    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    // Adds the parent activities declared for MainActivity beneath it, so pressing back from the
    // opened screen walks that declared chain.
    stackBuilder.addParentStack(MainActivity.class);

    stackBuilder.addNextIntent(notificationIntent);
    // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one PendingIntent,
    // refreshed on each alarm.
    PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    // Off/on durations in milliseconds: no initial delay, then buzzes of 50, 100, 200 and 300 ms,
    // each followed by a 10 ms gap.
    long[] pattern = {0,50,10,100,10,200,10,300,10};

    Notification notification = builder.setContentTitle(title)
      .setContentText(msg)
      .setTicker("New Message Alert!")
      .setSmallIcon(R.drawable.icon512)
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .setSound(uri)
      .setVibrate(pattern)
      .setColor(Color.argb(255,34,187,255))
      .build();

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.notify(id, notification);
  }
}
