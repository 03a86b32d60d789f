/*
 * Binds an array of Node objects to list rows, with a ViewHolder cached in each row's tag. Each
 * row gets a type label for the two streaming types and the node title. The node's icon is loaded
 * through AQuery into two image views. Every accessor reads the array directly, so it must be
 * non-null.
 */
package com.vallazo.superwomen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.model.Node;

public class NodeListAdapter extends BaseAdapter {

    private AQuery      mAQ;
    private Context     mContext;
    private Node[]      mItems;
    private LayoutInflater  mInflater;

    public NodeListAdapter(Context context, Node[] items) {
        super();

        mContext = context;
        mItems = items;
        mAQ = new AQuery(mContext);

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swaps the array without notifying observers; the caller must call notifyDataSetChanged for
     * the list to refresh.
     */
    public void setItems(Node[] items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Node getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items are replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Node       node  = mItems[position];

        // Only new rows are inflated and searched for children; recycled rows reuse the holder
        // from their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.node_list_item, null);
            holder = new ViewHolder();
            holder.nodeTypeView = (TextView) convertView.findViewById(R.id.node_type);
            holder.nodeTitleView = (TextView) convertView.findViewById(R.id.node_title);
            holder.nodeImageView = (ImageView) convertView.findViewById(R.id.node_image);
            holder.categoryImageView = (ImageView) convertView.findViewById(R.id.section_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		if (node != null) {

            // Types other than the two stream types get an empty label, also on a recycled row.
            if ("STREAM_VIDEO".equals(node.type)) {
                holder.nodeTypeView.setText("Vid\u00ef\u00bf\u00bdo Live");
            } else if ("STREAM_AUDIO".equals(node.type)) {
                holder.nodeTypeView.setText("Radio Live");
            } else {
                holder.nodeTypeView.setText("");
            }

			holder.nodeTitleView.setText(node.title);

			// Both image views load the same icon URL, cached in memory and on disk, with
			// ic_launcher as the fallback. A target width of 0 asks AQuery for no downsampling.
			mAQ.id(holder.categoryImageView)
                .image(node.iconUrl,
                       true,
                       true,
                       0,
                       R.drawable.ic_launcher);

            mAQ.id(holder.nodeImageView)
                .image(node.iconUrl,
                       true,
                       true,
                       0,
                       R.drawable.ic_launcher);
		}

        return convertView;
    }

    private static class ViewHolder {
        public TextView nodeTypeView;
        public TextView nodeTitleView;
        public ImageView nodeImageView;
        public ImageView categoryImageView;
    }

}
