/*
 * Maps pager positions to node pages, with one extra page in front. Position 0 is a front page,
 * and position n shows node n-1. getItem picks the fragment class from the node's type. Every page
 * after the first receives the node's id under "node_id".
 */
package com.vallazo.superwomen.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.vallazo.superwomen.fragment.NodeFeedPageFragment;
import com.vallazo.superwomen.fragment.NodeStreamAudioPageFragment;
import com.vallazo.superwomen.fragment.NodeStreamVideoPageFragment;
import com.vallazo.superwomen.model.Node;

import java.util.List;
import java.util.Locale;

public class NodePagerAdapter extends FragmentStatePagerAdapter {

    private List<Node>  mNodes;

    public NodePagerAdapter(FragmentManager fm, List<Node> nodes) {
        super(fm);

        mNodes = nodes;
    }

    @Override
    public int getCount() {
        // The extra page is the front page at position 0, so 3 nodes give 4 pages.
        return mNodes.size() + 1;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Position 0 gets no arguments, so its feed page has no node and falls back to the latest
        // articles. Nodes of any type other than the two stream types also get a feed page.
        if (position == 0) {
            fragment = new NodeFeedPageFragment();
        } else if (mNodes.get(position-1).type.equals("STREAM_VIDEO")) {
            fragment = new NodeStreamVideoPageFragment();
        } else if (mNodes.get(position -1).type.equals("STREAM_AUDIO")) {
            fragment = new NodeStreamAudioPageFragment();
        } else {
            fragment = new NodeFeedPageFragment();
        }

        Bundle   args = new Bundle();

        if (position > 0) {
            args.putLong("node_id", mNodes.get(position-1).getId());
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position > 0 ? mNodes.get(position-1).title.toUpperCase(Locale.getDefault())
        : "A LA UNE";
    }

}
