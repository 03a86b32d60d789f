package com.vallazo.superwomen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.vallazo.superwomen.AppTestCase;
import com.vallazo.superwomen.activity.MainActivity;
import com.vallazo.superwomen.receiver.BootCompletedBroadcastReceiver;
import com.vallazo.superwomen.utils.Utils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class RefreshServiceTest extends AppTestCase {

  private AlarmManager alarms() {
    return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
  }

  @Test
  public void appStartSchedulesAutomaticFetchesThatRecordTheirTime() {
    Robolectric.setupActivity(MainActivity.class);
    Intent started = shadowOf(app()).getNextStartedService();
    assertEquals(RefreshService.class.getName(), started.getComponent().getClassName());
    ServiceController<RefreshService> refresh = Robolectric.buildService(RefreshService.class, started).create().startCommand(0, 1);

    ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
    assertEquals(RefreshService.REFRESH_INTERVAL, alarm.getTriggerAtMs());
    assertEquals(RefreshService.REFRESH_INTERVAL, alarm.getIntervalMs());
    Intent fire = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(FetcherService.class.getName(), fire.getComponent().getClassName());
    assertTrue(fire.getBooleanExtra("from_auto_refresh", false));

    runFetcher(fire);
    assertEquals(SystemClock.elapsedRealtime(), Utils.getLong("lastscheduledrefresh", 0));

    refresh.startCommand(0, 2);
    assertEquals(SystemClock.elapsedRealtime() + RefreshService.REFRESH_INTERVAL,
        shadowOf(alarms()).getNextScheduledAlarm().getTriggerAtMs());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
    refresh.startCommand(0, 3);
    assertEquals(SystemClock.elapsedRealtime(), shadowOf(alarms()).getNextScheduledAlarm().getTriggerAtMs());
    refresh.destroy();
    assertNull(shadowOf(alarms()).getNextScheduledAlarm());
  }

  @Test
  public void bootResetsTheRefreshTimeAndStartsNothingWhenDisabled() {
    Utils.putLong("lastscheduledrefresh", 5000L);
    Utils.putBoolean("refresh.enabled", false);
    new BootCompletedBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));

    assertEquals(0L, Utils.getLong("lastscheduledrefresh", -1));
    assertNull(shadowOf(app()).getNextStartedService());
  }
}
