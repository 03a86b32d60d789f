/*
 * Shows the stored article named by the "link" extra, fills the screen from it and its node, and
 * then marks it read and saves it. The lookup runs first in onCreate, and a link that finds
 * nothing closes the screen before any view is filled. The options menu reuses the section menu:
 * its up item closes the screen and its settings item opens SettingsActivity.
 */
package com.vallazo.superwomen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.model.Article;

/**
 * Shows one stored article, found by its link, and marks it read; a link that finds nothing
 * closes the screen.
 */
public class ArticleViewActivity extends ActionBarActivity {

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Uses the section screen's menu resource, so the settings item id is the same one the other
    // screens handle.
    getMenuInflater().inflate(R.menu.section, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      this.finish();
    } else if (item.getItemId() == R.id.menu_settings_main) {
      Intent i = new Intent(this, SettingsActivity.class);
      startActivity(i);
    }

    // Home and settings are handled above, yet the call still goes to the superclass, whose answer
    // is returned for every item.
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_article_view);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Article article = Article.findByLink(this, getIntent().getStringExtra("link"));
    // An unknown or missing link closes the screen; the return keeps the fields below from being
    // read off a null article.
    if (article == null) {
      finish();
      return;
    }

    getSupportActionBar().setTitle(article.node.title);
    ((TextView) findViewById(R.id.node_title)).setText(article.node.title);
    ((TextView) findViewById(R.id.article_title)).setText(article.title);
    ((TextView) findViewById(R.id.article_date)).setText(DateFormat.getDateFormat(this).format(article.pubDate));
    ((TextView) findViewById(R.id.article_author)).setText(article.author);
    ((TextView) findViewById(R.id.article_description)).setText(Html.fromHtml(article.description));
    // AQuery loads the thumbnail with memory and file caching, no target width (0) and the
    // launcher icon as its fallback.
    new AQuery(this).id(R.id.article_image).image(article.thumbnailUrl, true, true, 0, R.drawable.ic_launcher);

    // The flag is set only once the screen is filled, and save writes it so the lists and the
    // front page see the article as read.
    article.isRead = true;
    article.save(this);
  }
}
