package com.vallazo.superwomen.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.vallazo.superwomen.AppTestCase;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.model.Node;

import org.junit.Test;

public class NodeListAdapterTest extends AppTestCase {

  @Test
  public void rowsShowTheStreamTypeLabelAndTitle() {
    NodeListAdapter adapter = new NodeListAdapter(app(), saveNodes().toArray(new Node[0]));

    String[] labels = new String[4];
    for (int i = 0; i < 4; i++) {
      View row = adapter.getView(i, null, null);
      labels[i] = ((TextView) row.findViewById(R.id.node_type)).getText().toString();
      assertEquals(adapter.getItem(i).title, ((TextView) row.findViewById(R.id.node_title)).getText().toString());
    }
    assertEquals("", labels[0]);
    assertEquals("Radio Live", labels[2]);
    assertTrue(labels[3].startsWith("Vid") && labels[3].endsWith("o Live"));
  }

  @Test
  public void aStreamRowRecycledForAFeedNodeLosesItsLabel() {
    NodeListAdapter adapter = new NodeListAdapter(app(), saveNodes().toArray(new Node[0]));
    View row = adapter.getView(0, adapter.getView(2, null, null), null);
    assertEquals("", ((TextView) row.findViewById(R.id.node_type)).getText().toString());
  }
}
