/*
 * Drives the article screens against stored nodes and articles. The tests check that a node's feed
 * page lists only that node's articles, newest first, and opens one by its link, and that the list
 * survives the fragment's view being rebuilt. They also check that a front page opens the article,
 * renders its HTML and marks it read, and that an unknown link closes the screen.
 */
package com.vallazo.superwomen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallazo.superwomen.AppTestCase;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.fragment.NodeFeedPageFragment;
import com.vallazo.superwomen.model.Article;
import com.vallazo.superwomen.model.Node;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArticleScreensTest extends AppTestCase {

  @Test
  public void feedPageListsItsNodeArticlesNewestFirstAndOpensOne() {
    // Articles 0, 5 and 10 minutes after the fixed day: two under node 11 and "Autre" under node
    // 12, which must not show on node 11's page.
    List<Node> nodes = saveNodes();
    saveArticle(nodes.get(0), "Ancien", 0);
    saveArticle(nodes.get(1), "Autre", 5);
    saveArticle(nodes.get(0), "Nouveau", 10);
    Intent open = new Intent(app(), SectionActivity.class).putExtra("section_id", 11L);
    SectionActivity activity = Robolectric.buildActivity(SectionActivity.class, open).setup().get();

    ListView list = null;
    // The feed page for node 11 is found by its node_id argument, since the pager may hold pages
    // of other nodes too.
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof NodeFeedPageFragment && fragment.getArguments() != null
          && fragment.getArguments().getLong("node_id") == 11L) {
        list = (ListView) ((ViewGroup) fragment.getView()).getChildAt(0);
      }
    }
    // Newest first: "Nouveau" (10 min) comes before "Ancien" (0 min), and "Autre" is left out.
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Nouveau", ((Article) list.getAdapter().getItem(0)).title);
    assertEquals("Ancien", ((Article) list.getAdapter().getItem(1)).title);

    // Position 1 is "Ancien"; the extra it opens with is the stored link plus "?" and the node id,
    // 11.
    list.performItemClick(null, 1, 1);
    Intent read = shadowOf(activity).getNextStartedActivity();
    assertEquals(ArticleViewActivity.class.getName(), read.getComponent().getClassName());
    assertEquals("http://x/Ancien?11", read.getStringExtra("link"));
  }

  @Test
  public void aFeedPageWhoseViewIsRecreatedShowsItsListAgain() {
    saveArticle(saveNodes().get(0), "Titre", 0);
    // Opened with no section_id; the test relies only on the first fragment holding the one saved
    // article.
    SectionActivity activity = Robolectric.buildActivity(SectionActivity.class).setup().get();
    Fragment front = activity.getSupportFragmentManager().getFragments().get(0);
    // Detaching and attaching destroys and rebuilds the fragment's view, so the list below must be
    // rebuilt with its adapter.
    activity.getSupportFragmentManager().beginTransaction().detach(front).commitNow();
    activity.getSupportFragmentManager().beginTransaction().attach(front).commitNow();
    assertEquals(1, ((ListView) ((ViewGroup) front.getView()).getChildAt(0)).getAdapter().getCount());
  }

  @Test
  public void frontPagePageOpensTheArticleWhichIsMarkedRead() {
    Article belle = saveArticle(saveNodes().get(1), "Belle", 0);
    // Bold markup is used so the test can check that the HTML is rendered as styled text and not
    // shown as raw tags.
    belle.description = "<p>Texte de <b>Belle</b></p>";
    belle.save(app());
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    ViewPager pager = (ViewPager) main.findViewById(R.id.article_pager);
    // The first front-page page belongs to the only article, so its click gives the intent the
    // reader screen starts with.
    pager.getChildAt(0).performClick();
    Intent read = shadowOf(main).getNextStartedActivity();

    ArticleViewActivity activity = Robolectric.buildActivity(ArticleViewActivity.class, read).setup().get();

    assertFalse(activity.isFinishing());
    assertEquals("Belle", ((TextView) activity.findViewById(R.id.article_title)).getText().toString());
    assertEquals("Beauté", ((TextView) activity.findViewById(R.id.node_title)).getText().toString());
    Spanned description = (Spanned) ((TextView) activity.findViewById(R.id.article_description)).getText();
    assertEquals("Texte de Belle", description.toString().trim());
    // The <b> becomes exactly one StyleSpan, and the tags are gone from the text.
    assertEquals(1, description.getSpans(0, description.length(), StyleSpan.class).length);
    // The stored copy is read back through the full link, "?12" for node 12, to prove the flag was
    // saved.
    assertTrue(Article.findByLink(app(), "http://x/Belle?12").isRead);
  }

  @Test
  public void unknownLinkClosesTheArticle() {
    Intent read = new Intent(app(), ArticleViewActivity.class).putExtra("link", "http://x/none");
    // No article has this link, so onCreate finishes at once.
    assertTrue(Robolectric.buildActivity(ArticleViewActivity.class, read).setup().get().isFinishing());
  }
}
