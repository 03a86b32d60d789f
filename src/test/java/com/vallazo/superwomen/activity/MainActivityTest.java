/*
 * Tests the front screen against the stored data. It checks which services the screen starts or
 * stops from the refresh flags, and the row and page built from each latest article. It also
 * checks that a low-memory call clears the icon cache, that the update banner shows only for a
 * newer version and opens the store, and that tapping a row opens the section at its node.
 */
package com.vallazo.superwomen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.vallazo.superwomen.AppTestCase;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.model.Node;
import com.vallazo.superwomen.model.Update;
import com.vallazo.superwomen.service.FetcherService;
import com.vallazo.superwomen.service.RefreshService;
import com.vallazo.superwomen.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

public class MainActivityTest extends AppTestCase {

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  @Test
  public void emptyDatabaseStartsTheFetchUnlessOneIsRunning() {
    // Services started during this test are queued on the shadow application and read back in
    // start order.
    ShadowApplication host = shadowOf(app());
    Robolectric.setupActivity(MainActivity.class);
    // On an empty database, RefreshService is started first and FetcherService second.
    assertEquals(RefreshService.class.getName(), host.getNextStartedService().getComponent().getClassName());
    assertEquals(FetcherService.class.getName(), host.getNextStartedService().getComponent().getClassName());

    // These preferences persist for the rest of the test, so the second launch sees a fetch
    // already running and auto-refresh off.
    Utils.putBoolean("IS_REFRESHING", true);
    Utils.putBoolean("refresh.enabled", false);
    Robolectric.setupActivity(MainActivity.class);
    // A fetch in progress keeps a second one from starting, and with refresh off the scheduler is
    // stopped instead.
    assertNull(host.getNextStartedService());
    assertEquals(RefreshService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void frontPageShowsARowAndAPagePerLatestArticle() {
    List<Node> nodes = saveNodes();
    // Articles 0 to 15, one minute apart, alternate between node 11 (even) and node 12 (odd).
    for (int i = 0; i < 16; i++) {
      saveArticle(nodes.get(i % 2), "Article " + i, i);
    }

    MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    ViewGroup rows = (ViewGroup) activity.findViewById(R.id.section_list);
    // Sixteen articles give 15 rows and 15 pages, so the oldest, Article 0, is left out.
    assertEquals(15, rows.getChildCount());
    assertEquals("Actualités", text(rows.getChildAt(1), R.id.section_name));
    assertEquals("Article 14", text(rows.getChildAt(1), R.id.section_nodes));
    // Row 0 is the newest article, 15 (odd, so node 12), and row 1 is Article 14 under
    // "Actualités".
    assertEquals("Article 15", text(rows.getChildAt(0), R.id.section_nodes));
    ViewPager pager = (ViewPager) activity.findViewById(R.id.article_pager);
    assertEquals(15, pager.getAdapter().getCount());
    // Page titles come in upper case.
    assertEquals("ARTICLE 15", pager.getAdapter().getPageTitle(0));
    // No Update is stored, so the update banner stays hidden.
    assertEquals(View.GONE, activity.findViewById(R.id.update_layout).getVisibility());
  }

  @Test
  public void lowMemoryEmptiesTheIconCacheFilledByTheFrontPage() throws Exception {
    saveArticle(saveNodes().get(0), "Article", 0);
    Robolectric.setupActivity(MainActivity.class);
    String icon = server.getBase() + "img/radio.png";
    // The icon loads through AQuery, whose answer arrives on the main looper, so the looper is run
    // until the bitmap is in the memory cache.
    idleUntil(() -> BitmapAjaxCallback.getMemoryCached(icon, 0) != null);
    assertNotNull(BitmapAjaxCallback.getMemoryCached(icon, 0));

    // The low-memory callback on the application is what empties AQuery's memory cache.
    app().onLowMemory();
    assertNull(BitmapAjaxCallback.getMemoryCached(icon, 0));
  }

  @Test
  public void updateBannerShowsOnlyANewerVersionAndOpensTheStore() {
    saveArticle(saveNodes().get(0), "Une", 0);
    Update same = new Update(1, "Version 1", "android");
    Update.saveAll(app(), Arrays.asList(same));
    // A stored Update with version 1 is not treated as newer, so the banner stays hidden.
    assertEquals(View.GONE, Robolectric.setupActivity(MainActivity.class).findViewById(R.id.update_layout).getVisibility());

    Update newer = new Update(2, "Version 2", "android");
    newer.id = 2;
    Update.saveAll(app(), Arrays.asList(newer));
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    assertEquals(View.VISIBLE, activity.findViewById(R.id.update_layout).getVisibility());
    // The banner text is checked across the whole window, which finds update_content wherever it
    // sits in the layout.
    assertEquals("Une nouvelle version est disponible : Version 2", text(activity.getWindow().getDecorView(), R.id.update_content));
    activity.findViewById(R.id.update_button).performClick();
    Intent store = shadowOf(app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The button opens the store page of the app's own package through
    // Utils.launchPlayStoreAppProfile.
    assertEquals(Uri.parse("market://details?id=com.vallazo.superwomen"), store.getData());
  }

  @Test
  public void rowTapOpensTheSectionAtTheNodePage() {
    // Only node 12, "Beauté", has an article, so the first row belongs to it.
    Node beaute = saveNodes().get(1);
    saveArticle(beaute, "Belle", 0);
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    ((ViewGroup) activity.findViewById(R.id.section_list)).getChildAt(0).performClick();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(12L, intent.getLongExtra("section_id", 0));
    SectionActivity section = Robolectric.buildActivity(SectionActivity.class, intent).setup().get();

    // The section opens on pager item 2 for node 12, and the action bar shows that node's name.
    assertEquals(2, ((ViewPager) section.findViewById(R.id.pager)).getCurrentItem());
    assertEquals("Beauté", section.getSupportActionBar().getTitle());
  }
}
