/*
 * Opens the settings from the front screen's menu and checks what the preference screen holds and
 * the values the app then reads.
 */
package com.vallazo.superwomen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.RingtonePreference;

import com.vallazo.superwomen.AppTestCase;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestCase {

  @SuppressWarnings("deprecation")
  @Test
  public void menuOpensSettingsWithTheKeysAndDefaultsTheAppReads() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    // The settings item is clicked on the front screen and the intent it starts is passed to
    // SettingsActivity.
    shadowOf(main).clickMenuItem(R.id.menu_settings_main);
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();

    // The screen holds four top-level preferences.
    assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
    // Each read passes the opposite of the expected value as its fallback, so each assert proves
    // the preference default was actually stored by showing the screen.
    assertTrue(Utils.getBoolean("refresh.enabled", false));
    assertFalse(Utils.getBoolean("refreshwifionly.enabled", true));
    assertTrue(Utils.getBoolean("notifications.vibrate", false));
    // The ringtone setting has to be a RingtonePreference, so the notification sound is chosen
    // from the system list.
    assertTrue(settings.findPreference("notifications.ringtone") instanceof RingtonePreference);
  }
}
