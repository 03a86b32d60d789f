/*
 * A video stream page for one node. It resolves the node from the "node_id" argument and shows its
 * icon. For stream-video nodes only, it wires the play button to open StreamingVideoActivity with
 * the node's id. Any other case leaves the layout as inflated, with no click handler on the
 * button.
 */
package com.vallazo.superwomen.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.activity.StreamingVideoActivity;
import com.vallazo.superwomen.model.Node;

public class NodeStreamVideoPageFragment extends Fragment {

    private AQuery  mAQ;
    private Context mContext;
    private Node    mNode;

    public NodeStreamVideoPageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = getActivity();
        mAQ = new AQuery(mContext);

        // Without arguments mNode stays null; an id that finds no node shows a toast, and the page
        // renders with its defaults.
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
        View rootView = inflater.inflate(R.layout.fragment_node_stream_video_page, container, false);

        // The type check stops a mismatched or missing node from loading an icon or launching
        // video playback.
        if (mNode != null && mNode.type.equals("STREAM_VIDEO")) {
            Button playButton = (Button) rootView.findViewById(R.id.playButton);

            ImageView nodeIconView = (ImageView) rootView.findViewById(R.id.node_icon);
            mAQ.id(nodeIconView).image(mNode.iconUrl,
                        true,
                        true,
                        0,
                        R.drawable.ic_launcher);

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), StreamingVideoActivity.class);
                    // The extra reuses the "node_id" key that the pager used to hand this fragment
                    // its node.
                    intent.putExtra("node_id", mNode.id);
                    startActivity(intent);
                }
            });
        }

        return rootView;
    }

}
