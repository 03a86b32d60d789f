/*
 * Shows the dashboard. On creation it starts or stops RefreshService according to the
 * refresh.enabled preference and loads the latest Update and all Nodes from the database. It then
 * starts FetcherService if no nodes are stored, or draws the UI otherwise. updateUi fills the
 * update banner, adds one row per latest article with its node's icon and title, and builds an
 * article pager with a circle indicator. While the activity is resumed, a preference listener
 * watches IS_REFRESHING to toggle the progress bar, and when refreshing ends it restarts this
 * activity as the only task so it redraws from fresh data.
 */
package com.vallazo.superwomen.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.vallazo.superwomen.MainApplication;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.adapter.ArticlePagerAdapter;
import com.vallazo.superwomen.model.Article;
import com.vallazo.superwomen.model.Node;
import com.vallazo.superwomen.model.Update;
import com.vallazo.superwomen.service.FetcherService;
import com.vallazo.superwomen.service.RefreshService;
import com.vallazo.superwomen.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {
  private Context                             mContext;
  /**
   * Filled by fetchDataFromDb. Its size decides in onCreate whether to fetch from the network or
   * draw the cached data, and onDestroy sets it to null.
   */
  private List<Node>                          mNodes;
  private List<Article>                       mArticles;
  private AQuery                              mAQ;
  /**
   * Latest stored Update. When it is null, updateUi hides the update banner.
   */
  private Update                              mUpdate;
  private ProgressBar                         mProgressBar;
  private LayoutInflater                      mInflater;
  /**
   * Container that updateUi empties and then refills with one inflated row per article.
   */
  private ViewGroup                           mSectionListView;
  private ArticlePagerAdapter                 mArticlePagerAdapter;
  /**
   * Registered in onResume and unregistered in onPause, so it reacts only while this activity is
   * in the foreground. When IS_REFRESHING turns false it reloads the database and calls
   * startNewTopActivity, which clears the task, so a fresh MainActivity replaces this one and its
   * onCreate redraws from the new rows.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener mPrefsChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                                                                        @Override
                                                                        public void onSharedPreferenceChanged(
                                                                            final SharedPreferences sharedPreferences, final String key) {
                                                                          // refresh progress bar on changes to the state of IS_REFRESHING.
                                                                          if ("IS_REFRESHING".equals(key)) {
                                                                            MainActivity.this.updateProgressBarVisibility(Utils.getBoolean("IS_REFRESHING", false));

                                                                            // refresh the data when refreshing is done.
                                                                            if (!Utils.getBoolean("IS_REFRESHING", false)) {
                                                                              fetchDataFromDb();
                                                                              MainApplication.startNewTopActivity(mContext, MainActivity.class);
                                                                            }
                                                                          }
                                                                        }
                                                                      };

  @Override
  public void onStart() {
    super.onStart();
    // The EasyTracker start and stop calls are paired in onStart and onStop so each visible period
    // is reported.
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

  /**
   * Only reads the database into mUpdate and mNodes and does not redraw. Callers must call
   * updateUi afterwards or rely on the activity being recreated.
   */
  public void fetchDataFromDb() {
    mUpdate = Update.findLatest(mContext);
    mNodes = Node.findAll(mContext);
  }


  @Override
  public void onClick(View v) {
    // Only the update banner's button is handled here; it passes this app's package name to
    // Utils.launchPlayStoreAppProfile.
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
    setContentView(R.layout.activity_main);
    mContext = this;

    mAQ = new AQuery(mContext);
    mProgressBar = (ProgressBar) findViewById(R.id.progress);
    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mSectionListView = (ViewGroup) findViewById(R.id.section_list);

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

    // Must run before the size check below, because mNodes is null until it is loaded.
    fetchDataFromDb();

    /**
     * Fetch the sections and the articles if the database is empty, otherwise draw the UI with cached data.
     */
    if (mNodes.size() == 0) {
      // With an empty database updateUi is not called here. The preference listener later restarts
      // this activity, which then finds nodes and draws them. No second fetch starts if one is
      // already flagged as running.
      if (!Utils.getBoolean("IS_REFRESHING", false)) {
        Intent startFetcherServiceIntent = new Intent(this, FetcherService.class);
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
    // The preference listener is already unregistered by onPause, so nothing uses these fields
    // after this point.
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
      // The IS_REFRESHING preference decides whether a fetch counts as running. Pressing refresh
      // during a fetch restarts the service instead of being ignored.
      if (!Utils.getBoolean("IS_REFRESHING", false)) {
        Intent i = new Intent(this, FetcherService.class);
        this.startService(i);
      } else {
        Intent i = new Intent(this, FetcherService.class);
        this.stopService(i);

        // restart the running service.
        i = new Intent(this, FetcherService.class);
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

    // Every item, including the two handled above, returns whatever the superclass decides.
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    Utils.unregisterOnPrefChangeListener(mPrefsChangedListener);
    super.onPause();
  }

  @Override
  protected void onResume() {
    // The listener sees only changes made while the activity is resumed, so the bar is synced to
    // the current flag before registering. A refresh that ended during a pause shows as finished
    // here but does not trigger the reload.
    updateProgressBarVisibility(Utils.getBoolean("IS_REFRESHING", false));
    Utils.registerOnPrefChangeListener(mPrefsChangedListener);
    super.onResume();
  }

  public void updateProgressBarVisibility(final boolean isRefreshing) {
    // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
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

    // Clearing first keeps repeated calls from stacking duplicate rows.
    mSectionListView.removeAllViews();
    // Requests the 15 latest articles. The same list feeds both the rows below and the pager.
    mArticles = Article.findLatest(mContext, 15);
    // sert a récupérer les noeuds et les articels de la base de donées pour les afficher dans le noeuds correspondant
    for (int i = 0; i < mArticles.size(); i++) {
      final Article article = mArticles.get(i);
      // Inflated with a null parent, so any layout_ attributes on the row's root in XML are
      // ignored, and addView gives the row the container's default layout parameters.
      View sectionView = mInflater.inflate(R.layout.dashboard_section_list_item, null);
      ImageView categoryIconView = (ImageView) sectionView.findViewById(R.id.section_icon);
      TextView categoryNameView = (TextView) sectionView.findViewById(R.id.section_name);
      TextView categoryNodesView = (TextView) sectionView.findViewById(R.id.section_nodes);

      // load the section icon through AQuery, with memory and file caching.
      mAQ.id(categoryIconView).image(article.node.iconUrl, true, true, 0, R.drawable.ic_launcher);
      categoryNameView.setText(article.node.title);

      mSectionListView.addView(sectionView);

      categoryNodesView.setText(article.title);
      // The tag holds the node id, but the click handler reads the id from the captured article,
      // not from the tag.
      sectionView.setTag(article.node.getId());
      // Opens SectionActivity with the node id as section_id, which SectionActivity matches
      // against its node list to choose the starting page. The node's position is passed as well.
      sectionView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          Intent toSectionActivity = new Intent(mContext, SectionActivity.class);
          toSectionActivity.putExtra("section_id", article.node.getId());
          toSectionActivity.putExtra("position", article.node.position);
          startActivity(toSectionActivity);
        }
      });
    }
    // Afficher le dernier noeud et dernier article dans le noeud A LA UNE
    mArticlePagerAdapter = new ArticlePagerAdapter(getSupportFragmentManager(), mArticles);
    final ViewPager articlePager = (ViewPager) findViewById(R.id.article_pager);
    articlePager.setAdapter(mArticlePagerAdapter);

    final CirclePageIndicator articleIndicator = (CirclePageIndicator) findViewById(R.id.article_indicator);
    articleIndicator.setViewPager(articlePager);
  }
}
