/*
 * Binds an array of Article objects to list rows, reusing the row layout of the single-article
 * page so each entry looks like a page header. getView reuses recycled rows through a ViewHolder
 * kept in the row's tag. It then fills in the title, a localized date and the node title, and
 * starts an asynchronous thumbnail load through AQuery. Every accessor reads the array directly,
 * so it must be non-null before the list asks for a count.
 */
package com.vallazo.superwomen.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.model.Article;

public class ArticleListAdapter extends BaseAdapter {

    /**
     * One AQuery instance serves all rows; each id() call points it at a new view before loading.
     */
    private AQuery      mAQ;
    private Context     mContext;
    /**
     * Positions index straight into this array, and ids equal positions.
     */
    private Article[]   mItems;
    private LayoutInflater  mInflater;

    public ArticleListAdapter(Context context, Article[] items) {
        super();

        mContext = context;
        mItems = items;
        mAQ = new AQuery(mContext);

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swaps the backing array without notifying observers, so the list shows the new items only
     * after the caller calls notifyDataSetChanged or the list lays out again.
     */
    public void setItems(Article[] articles) {
        mItems = articles;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Article getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay stable across setItems.
        return position;
    }

    public String getItemLink(int position) {
        return mItems[position].link;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Article     article  = mItems[position];

        // A new row is inflated and its children looked up once; a recycled row brings its holder
        // back through the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_article_page, null);
            holder = new ViewHolder();
            holder.articleTitleView = (TextView) convertView.findViewById(R.id.article_title);
            holder.articleDateView = (TextView) convertView.findViewById(R.id.article_date);
            holder.nodeTitleView = (TextView) convertView.findViewById(R.id.node_title);
            holder.articleImageView = (ImageView) convertView.findViewById(R.id.article_image);
            holder.articleImageProgressBar = (ProgressBar) convertView.findViewById(R.id.article_image_progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		// A null slot leaves a recycled row showing whatever the previous article drew into it.
		if (article != null) {
			holder.articleTitleView.setText(article.title);
			holder.articleDateView.setText(DateFormat.getDateFormat(mContext).format(article.pubDate));
			holder.nodeTitleView.setText(article.node.title);
			
			// Caches the image in memory and on disk, falls back to ic_launcher, and shows the
			// progress bar while loading. A ratio of 9/16 makes the height 0.5625 of the width, so
			// a 320 px wide view shows a 180 px tall image.
			mAQ.id(holder.articleImageView)
                .progress(holder.articleImageProgressBar)
                .image(article.thumbnailUrl,
                       true,
                       true,
                       0,
                       R.drawable.ic_launcher,
                       null,
                       0,
                       9.0f/16.0f);
		}

        return convertView;
    }

    /**
     * Holds the row's child views so scrolling skips repeated findViewById lookups.
     */
    private static class ViewHolder {
        public TextView articleTitleView;
        public TextView articleDateView;
        public TextView nodeTitleView;
        public ImageView articleImageView;
        public ProgressBar articleImageProgressBar;
    }

}
