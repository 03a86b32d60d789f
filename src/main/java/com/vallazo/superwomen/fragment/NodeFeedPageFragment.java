/*
 * Lists articles for one feed node, or the latest articles when no node applies, and opens
 * ArticleViewActivity when a row is tapped. onCreate resolves the node from the "node_id"
 * argument. onCreateView then queries the articles, wraps them in ArticleListAdapter and replaces
 * the layout's children with a single ListView.
 */
package com.vallazo.superwomen.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.vallazo.superwomen.R;
import com.vallazo.superwomen.activity.ArticleViewActivity;
import com.vallazo.superwomen.adapter.ArticleListAdapter;
import com.vallazo.superwomen.model.Article;
import com.vallazo.superwomen.model.Node;

public class NodeFeedPageFragment extends Fragment {

    private ArticleListAdapter  mArticleListAdapter;
    private ListView            mArticleListView;
    private Article[]           mArticles;
    private Context             mContext;
    private Node                mNode;

    public NodeFeedPageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = getActivity();

        // Without arguments, as on the pager's front page, mNode stays null and no error toast is
        // shown.
        if (getArguments() != null) {
            long nodeId = getArguments().getLong("node_id");
            mNode = Node.findById(mContext, nodeId);

            if (mNode == null) {
                Toast.makeText(mContext, "An error occured.", Toast.LENGTH_LONG).show();
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_node_feed_page, container, false);

        // A feed node shows up to 30 of its own articles; a null or non-feed node falls back to
        // the 20 latest articles overall.
        if (mNode != null && mNode.type.equals("FEED")) {
            mArticles = Article.findNByNodeId(
                mContext,
                mNode.getId(),
                30L).toArray(new Article[0]);
        } else {
            mArticles = Article.findLatest(mContext, 20L).toArray(new Article[0]);
        }

        mArticleListAdapter = new ArticleListAdapter(mContext, mArticles);

        // The ListView is kept in a field across view recreation, and each new view gives it a
        // fresh adapter and takes it out of the old view.
        if (mArticleListView == null) {
            mArticleListView = new ListView(mContext);
        } else if (mArticleListView.getParent() != null) {
            ((ViewGroup) mArticleListView.getParent()).removeView(mArticleListView);
        }

        mArticleListView.setAdapter(mArticleListAdapter);

        mArticleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ArticleViewActivity.class);
                // The click position indexes the same array the adapter holds, since the list adds
                // no header rows.
                intent.putExtra("link", mArticles[position].link);
                startActivity(intent);
            }
        });

        ((ViewGroup) rootView).removeAllViews();
        ((ViewGroup) rootView).addView(mArticleListView);

        return rootView;
    }

}
