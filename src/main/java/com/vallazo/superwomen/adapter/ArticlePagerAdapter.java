/*
 * Pages through a list of articles by building an ArticlePageFragment for each position. Each
 * fragment gets only the article's link as an argument and looks the article up itself. Page
 * titles are article titles upper-cased in the default locale.
 */
package com.vallazo.superwomen.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.vallazo.superwomen.fragment.ArticlePageFragment;
import com.vallazo.superwomen.model.Article;

import java.util.List;
import java.util.Locale;

public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

    private List<Article>   mArticles;

    public ArticlePagerAdapter(FragmentManager fm, List<Article> articles) {
        super(fm);

        mArticles = articles;
    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call, and the "link" key must match the one
        // ArticlePageFragment reads.
        Fragment fragment = new ArticlePageFragment();
        Bundle   args     = new Bundle();

        args.putString("link", mArticles.get(position).link);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mArticles.get(position).title.toUpperCase(Locale.getDefault());
    }

}
