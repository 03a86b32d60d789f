/*
 * Sets up process-wide state when the app starts: it keeps the application context for static
 * access through getContext, publishes the notification manager in Constants.NOTIF_MGR, and limits
 * AQuery's bitmap cache, which is cleared on low memory. The two static starters launch an
 * activity as the root of a fresh task.
 */
package com.vallazo.superwomen;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.androidquery.callback.BitmapAjaxCallback;
import com.vallazo.superwomen.utils.Constants;

public class MainApplication extends Application {
  private static Context context;

  @Override
  public void onLowMemory() {
    BitmapAjaxCallback.clearCache();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // getContext returns null until this line has run.
    MainApplication.context = getApplicationContext();
    Constants.NOTIF_MGR = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    BitmapAjaxCallback.setCacheLimit(40);
  }

  public static Context getContext() {
    return MainApplication.context;
  }

  public static void startNewTopActivity(final Context context, final Class<? extends Activity> newTopActivityClass) {
    Intent intent = new Intent(context, newTopActivityClass);
    // NEW_TASK lets a non-activity context start the activity. CLEAR_TASK exists only from
    // Honeycomb and also removes every other activity in the task.
    int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
    intent.addFlags(flags);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    context.startActivity(intent);
  }

  public static void startNewTopActivityFromIntent(final Context context, Intent intent) {
    int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
    intent.addFlags(flags);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    context.startActivity(intent);
  }
}
