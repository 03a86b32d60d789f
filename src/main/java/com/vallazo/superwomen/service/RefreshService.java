package com.vallazo.superwomen.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.vallazo.superwomen.utils.Utils;

/**
 * Schedules the automatic refresh: FetcherService runs with from_auto_refresh=true one interval
 * after the last scheduled refresh (at once when that is past), then every interval, until this
 * service is stopped.
 */
public class RefreshService extends Service {
  public static final long REFRESH_INTERVAL = AlarmManager.INTERVAL_HOUR;

  private PendingIntent getFetchIntent() {
    Intent intent = new Intent(this, FetcherService.class);
    intent.putExtra("from_auto_refresh", true);
    return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    long now = SystemClock.elapsedRealtime();
    long due = Math.max(Utils.getLong("lastscheduledrefresh", 0L) + REFRESH_INTERVAL, now);
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, REFRESH_INTERVAL, getFetchIntent());
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(getFetchIntent());
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
