/*
 * Shows every stored node as a page in a ViewPager with a title indicator, after a front page, and
 * opens on the node whose id arrives as the section_id extra. Creation and refresh handling match
 * the dashboard. RefreshService follows the refresh.enabled preference, and FetcherService starts
 * when the database holds no nodes. A preference listener, active between onResume and onPause,
 * toggles the progress bar and restarts this activity as the only task when IS_REFRESHING turns
 * false. Selecting a page sets the action bar title to that page's title.
 */
package com.vallazo.superwomen.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallazo.superwomen.MainApplication;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.adapter.NodePagerAdapter;
import com.vallazo.superwomen.model.Node;
import com.vallazo.superwomen.model.Update;
import com.vallazo.superwomen.service.FetcherService;
import com.vallazo.superwomen.service.RefreshService;
import com.vallazo.superwomen.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;

public class SectionActivity extends ActionBarActivity implements View.OnClickListener {
  private List<Node>                          mNodes;
  private Update                              mUpdate;
  private ProgressBar                         mProgressBar;
  /**
   * Looked up once in updateUi and reused on later calls.
   */
  private ViewPager                           mNodeViewPager;
  private NodePagerAdapter                    mNodePagerAdapter;
  /**
   * Active only while the activity is resumed. When refreshing ends it reloads the database and
   * calls startNewTopActivity with SectionActivity, which clears the task and recreates this
   * screen. The new intent carries no section_id extra, so the page lookup in updateUi falls back
   * to -1.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener mPrefsChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                                                                        @Override
                                                                        public void onSharedPreferenceChanged(
                                                                            final SharedPreferences sharedPreferences, final String key) {
                                                                          // refresh progress bar on changes to the state of IS_REFRESHING.
                                                                          if ("IS_REFRESHING".equals(key)) {
                                                                            SectionActivity.this.updateProgressBarVisibility(Utils.getBoolean("IS_REFRESHING", false));

                                                                            // refresh the data when refreshing is done.
                                                                            if (!Utils.getBoolean("IS_REFRESHING", false)) {
                                                                              fetchDataFromDb();
                                                                              MainApplication.startNewTopActivity(mContext, SectionActivity.class);
                                                                            }
                                                                          }
                                                                        }
                                                                      };
  /**
   * Set to this activity in onCreate. The listener above and the fetcher intents use it.
   */
  public Context                              mContext;

  @Override
  public void onStart() {
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }


  /**
   * Only loads mUpdate and mNodes; updateUi must run afterwards to show them.
   */
  public void fetchDataFromDb() {
    mUpdate = Update.findLatest(mContext);
    mNodes = Node.findAll(mContext);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.update_button:
        String appPackageName = getPackageName();
        Utils.launchPlayStoreAppProfile(appPackageName);
        break;
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_section);
    mContext = this;

    mProgressBar = (ProgressBar) findViewById(R.id.progress);

    /*
     * kick off the refresh service if it is turned on in settings.
     */
    if (Utils.getBoolean("refresh.enabled", true)) {
      Intent i = new Intent(this, RefreshService.class);
      this.startService(i);
    } else {
      Intent i = new Intent(this, RefreshService.class);
      this.stopService(i);
    }

    // on recupere les donnees deja stockees dans la bdd
    fetchDataFromDb();

    // An empty node list starts FetcherService unless a fetch is already flagged as running. The
    // pager is built only when nodes exist.
    if (mNodes.size() == 0) {
      if (!Utils.getBoolean("IS_REFRESHING", false)) {
        Intent startFetcherServiceIntent = new Intent(mContext, FetcherService.class);
        startService(startFetcherServiceIntent);
      }
    } else {
      updateUi();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public void onDestroy() {
    mNodes = null;
    mProgressBar = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {

    /*
     * kick off the fetcher service when the refresh button is pressed.
     */
    if (item.getItemId() == R.id.menu_refresh_main) {
      // Pressing refresh starts FetcherService, or stops and restarts it when IS_REFRESHING says a
      // fetch is running.
      if (!Utils.getBoolean("IS_REFRESHING", false)) {
        Intent i = new Intent(mContext, FetcherService.class);
        this.startService(i);
      } else {
        Intent i = new Intent(mContext, FetcherService.class);
        this.stopService(i);

        // restart the running service.
        i = new Intent(mContext, FetcherService.class);
        this.startService(i);
      }
    }

    /*
     * start the settings activity when settings button is pressed.
     */
    if (item.getItemId() == R.id.menu_settings_main) {
      Intent i = new Intent(this, SettingsActivity.class);
      startActivity(i);
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    Utils.unregisterOnPrefChangeListener(mPrefsChangedListener);
    super.onPause();
  }

  @Override
  protected void onResume() {
    // Syncs the bar to the current flag before registering, because changes made while paused are
    // never delivered to the listener.
    updateProgressBarVisibility(Utils.getBoolean("IS_REFRESHING", false));
    Utils.registerOnPrefChangeListener(mPrefsChangedListener);
    super.onResume();
  }

  public void updateProgressBarVisibility(final boolean isRefreshing) {
    mProgressBar.setVisibility(isRefreshing ? View.VISIBLE : View.GONE);
  }

  /**
   * Updates the UI with news from each section.
   */
  public void updateUi() {
    View updateLayout = findViewById(R.id.update_layout);
    TextView updateTextView = (TextView) findViewById(R.id.update_content);

    if (mUpdate != null) {
      updateTextView.setText(String.format("%s %s", getResources().getString(R.string.update_available), mUpdate.getDescription()));
      updateLayout.setVisibility(View.VISIBLE);
      Button button = (Button) findViewById(R.id.update_button);
      button.setOnClickListener(this);
    } else {
      updateLayout.setVisibility(View.GONE);
    }

    // A new adapter is made from mNodes on each call, so fetchDataFromDb must have loaded the list
    // first.
    mNodePagerAdapter = new NodePagerAdapter(getSupportFragmentManager(), mNodes);
    if (mNodeViewPager == null) {
      mNodeViewPager = (ViewPager) findViewById(R.id.pager);
    }
    mNodeViewPager.setAdapter(mNodePagerAdapter);

    TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
    indicator.setViewPager(mNodeViewPager);

    // Only onPageSelected does anything; the other two callbacks are empty.
    indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      public void onPageScrollStateChanged(int state) {}

      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

      public void onPageSelected(int position) {
        String title = "A LA UNE";

        // the first page is the front page, the following ones map to the nodes.
        if (position > 0) {
          Node node = mNodes.get(position - 1);
          title = node.title;
        }
        getSupportActionBar().setTitle(title);
      }
    });

    // Opens at the page of the node tapped on the front page.
    long sectionId = getIntent().getLongExtra("section_id", -1);
    // The node at index i is on page i + 1, so a section_id that matches mNodes.get(1) opens page
    // 2. Every match calls setCurrentItem, so with duplicate ids the last match wins. A missing or
    // unmatched id leaves the current page unchanged.
    for (int i = 0; i < mNodes.size(); i++) {
      if (mNodes.get(i).getId() == sectionId) {
        indicator.setCurrentItem(i + 1);
      }
    }
  }
}
