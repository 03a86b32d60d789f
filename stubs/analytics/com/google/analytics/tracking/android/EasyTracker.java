/*
 * Stand-in for the analytics library's EasyTracker, which no package registry serves. It has just
 * the members the app calls and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
  private static final EasyTracker INSTANCE = new EasyTracker();

  public static EasyTracker getInstance() {
    return INSTANCE;
  }

  public void activityStart(Activity activity) {
  }

  public void activityStop(Activity activity) {
  }
}
