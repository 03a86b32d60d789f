package com.vallazo.superwomen.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.vallazo.superwomen.R;

/**
 * The preferences that the app reads, kept in the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
