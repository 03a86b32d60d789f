package com.vallazo.superwomen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vallazo.superwomen.AppTestCase;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.activity.MainActivity;
import com.vallazo.superwomen.model.Article;
import com.vallazo.superwomen.model.Model;
import com.vallazo.superwomen.model.Node;
import com.vallazo.superwomen.utils.Constants;
import com.vallazo.superwomen.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.BackendServer;

public class FetcherServiceTest extends AppTestCase {

  private NotificationManager notifications() {
    return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Test
  public void menuRefreshStoresNodesAndArticlesAndNotifies() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    shadowOf(app()).clearStartedServices();
    shadowOf(activity).clickMenuItem(R.id.menu_refresh_main);
    Intent started = shadowOf(app()).getNextStartedService();
    assertEquals(FetcherService.class.getName(), started.getComponent().getClassName());

    runFetcher(started);
    idleUntil(() -> shadowOf(notifications()).size() > 0);

    assertEquals(4, Node.findAll(app()).size());
    assertEquals(5, Article.findAll(app()).size());
    assertEquals("Beauté", Article.findByLink(app(), server.getBase() + "articles/peau?12").node.title);
    Notification notification = shadowOf(notifications()).getNotification(0);
    assertEquals("Trois femmes à la tête des grandes écoles", shadowOf(notification).getContentText());
    assertFalse(Utils.getBoolean("IS_REFRESHING", true));
    // The activity reloads and restarts itself once the refresh is over.
    assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void storedFeedLinksAreNotStoredAgainAndCancelTheNotification() throws Exception {
    runFetcher(new Intent(app(), FetcherService.class));
    idleUntil(() -> shadowOf(notifications()).size() > 0);

    runFetcher(new Intent(app(), FetcherService.class));
    idleUntil(() -> shadowOf(notifications()).size() == 0);

    assertEquals(0, shadowOf(notifications()).size());
    assertEquals(5, Article.findAll(app()).size());
  }

  @Test
  public void aRefreshEndsWhenTheNodeListFailsOrHasNoFeedNode() throws Exception {
    Constants.API_BASE = server.getBase() + "missing/";
    runFetcher(new Intent(app(), FetcherService.class));
    idleUntil(() -> !Utils.getBoolean("IS_REFRESHING", true));
    assertFalse(Utils.getBoolean("IS_REFRESHING", true));

    Path data = Files.createTempDirectory("nodes");
    Files.writeString(data.resolve("nodes.json"), "{\"node\": [{\"id\": 21, \"type\": \"STREAM_AUDIO\"}]}");
    BackendServer radioOnly = new BackendServer(data, 0);
    Constants.API_BASE = radioOnly.getBase();
    runFetcher(new Intent(app(), FetcherService.class));
    idleUntil(() -> !Utils.getBoolean("IS_REFRESHING", true));
    radioOnly.stop();
    assertEquals(1, Node.findAll(app()).size());
    assertFalse(Utils.getBoolean("IS_REFRESHING", true));
  }

  @Test
  public void rssFeedIsReadOldestFirstWithImageAndPlainText() throws Exception {
    Path data = Files.createTempDirectory("rss");
    Files.writeString(data.resolve("feed.xml"), "<rss><channel>"
        + "<item><title>B</title><link>http://x/b</link><description><![CDATA[<p>Deux <img src='http://x/1.png'/>"
        + "<img src='http://x/2.png'/><b>images</b></p>]]></description></item>"
        + "<item><title>A</title><link>http://x/a</link><pubDate>Tue, 10 Dec 2013 08:30:00 +0100</pubDate>"
        + "<description>Texte</description></item></channel></rss>");
    BackendServer rss = new BackendServer(data, 0);
    Node node = new Node("", 1, "Flux", "FEED", rss.getBase() + "feed.xml", "");
    node.id = 7;
    long before = System.currentTimeMillis();

    Robolectric.buildService(FetcherService.class).create().get().fetchFeedNodeXML(node);
    idleUntil(() -> Article.findAll(app()).size() == 2);
    rss.stop();

    List<Article> stored = Model.getHelper(app()).getDao(Article.class).queryForAll();
    assertEquals("A", stored.get(0).title);
    assertEquals(1386660600000L, stored.get(0).pubDate.getTime());
    Article b = stored.get(1);
    assertEquals("http://x/b?7", b.link);
    assertEquals("http://x/1.png", b.thumbnailUrl);
    assertEquals("Deux images", b.description);
    assertTrue(b.pubDate.getTime() >= before);
  }

  @Test
  public void fetchNeedsANetworkAndWifiOnlyHoldsBackAutomaticRefreshes() {
    ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(null);
    runFetcher(new Intent(app(), FetcherService.class));
    assertFalse(Utils.getBoolean("IS_REFRESHING", false));

    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    Utils.putBoolean("refreshwifionly.enabled", true);
    runFetcher(new Intent(app(), FetcherService.class).putExtra("from_auto_refresh", true));
    assertFalse(Utils.getBoolean("IS_REFRESHING", false));

    runFetcher(new Intent(app(), FetcherService.class));
    assertTrue(Utils.getBoolean("IS_REFRESHING", false));
  }
}
