package com.vallazo.superwomen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.vallazo.superwomen.AppTestCase;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.activity.MainActivity;
import com.vallazo.superwomen.model.Article;
import com.vallazo.superwomen.model.Node;
import com.vallazo.superwomen.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FetcherServiceTest extends AppTestCase {

  @Test
  public void menuRefreshStoresNodesAndArticlesAndNotifies() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    shadowOf(app()).clearStartedServices();
    shadowOf(activity).clickMenuItem(R.id.menu_refresh_main);
    Intent started = shadowOf(app()).getNextStartedService();
    assertEquals(FetcherService.class.getName(), started.getComponent().getClassName());

    runFetcher(started);
    NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    idleUntil(() -> shadowOf(nm).size() > 0);

    assertEquals(4, Node.findAll(app()).size());
    assertEquals(5, Article.findAll(app()).size());
    Notification notification = shadowOf(nm).getNotification(0);
    assertEquals("Trois femmes à la tête des grandes écoles", shadowOf(notification).getContentText());
    assertFalse(Utils.getBoolean("IS_REFRESHING", true));
  }
}
