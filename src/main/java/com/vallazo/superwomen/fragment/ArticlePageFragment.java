/*
 * Shows one article as a pager page, looked up by the "link" argument. It fills in the title,
 * localized date, node title, thumbnail and node icons. Tapping anywhere on the page opens
 * ArticleViewActivity for the same link. onCreate sets mContext and mAQ before onCreateView runs,
 * so the view code can rely on them. With no arguments, or with a link that finds nothing, the
 * inflated layout keeps its default content and gets no click handler.
 */
package com.vallazo.superwomen.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.activity.ArticleViewActivity;
import com.vallazo.superwomen.model.Article;

public class ArticlePageFragment extends Fragment {

    private AQuery  mAQ;
    private Article mArticle;
    private Context mContext;

    public ArticlePageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity is available here because the fragment is already attached; the context is
        // kept for date formatting and image loading.
        mContext = getActivity();
        mAQ = new AQuery(mContext);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article_page, container, false);

        if (getArguments() != null) {
            // The lookup runs on every view creation, so a recreated page reads the stored article
            // again.
            mArticle = Article.findByLink(getActivity(), getArguments().getString("link"));

            if (mArticle != null) {
                TextView articleTitleView = (TextView) rootView.findViewById(R.id.article_title);
                TextView articleDateView = (TextView) rootView.findViewById(R.id.article_date);
                TextView nodeTitleView = (TextView) rootView.findViewById(R.id.node_title);
                ImageView articleImageView = (ImageView) rootView.findViewById(R.id.article_image);
                ProgressBar articleImageProgressBar = (ProgressBar) rootView.findViewById(R.id.article_image_progress);
                ImageView nodeImageView = (ImageView) rootView.findViewById(R.id.node_image);
                ImageView categoryImageView = (ImageView) rootView.findViewById(R.id.section_icon);

                articleTitleView.setText(mArticle.title);
                articleDateView.setText(DateFormat.getDateFormat(mContext).format(mArticle.pubDate));
                nodeTitleView.setText(mArticle.node.title);

                // Uses the same image settings as the list rows: memory and disk cache,
                // ic_launcher fallback, a progress bar during loading, and a height of 9/16 of the
                // width.
                mAQ.id(articleImageView)
                    .progress(articleImageProgressBar)
                    .image(mArticle.thumbnailUrl,
                           true,
                           true,
                           0,
                           R.drawable.ic_launcher,
                           null,
                           0,
                           9.0f/16.0f);

                // The node icon and the section icon both load the node's single icon URL.
                mAQ.id(nodeImageView).image(mArticle.node.iconUrl,
                            true,
                            true,
                            0,
                            R.drawable.ic_launcher);

                mAQ.id(categoryImageView).image(mArticle.node.iconUrl,
                            true,
                            true,
                            0,
                            R.drawable.ic_launcher);

                // The listener captures mArticle, so a click opens the article this view was built
                // for.
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ArticleViewActivity.class);
                        intent.putExtra("link", mArticle.link);
                        startActivity(intent);
                    }
                });

            }
        }



        return rootView;
    }

}
