package com.vallazo.superwomen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.vallazo.superwomen.AppTestCase;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.model.Node;
import com.vallazo.superwomen.utils.Utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class StreamingVideoActivityTest extends AppTestCase {

  /**
   * Starts the video screen for a node id through its "node_id" extra and runs it to the resumed
   * state.
   */
  private static StreamingVideoActivity open(long nodeId) {
    return Robolectric.buildActivity(StreamingVideoActivity.class,
        new Intent(app(), StreamingVideoActivity.class).putExtra("node_id", nodeId)).setup().get();
  }

  @Test
  public void thePlayButtonOfTheVideoPagePlaysTheNodeStream() {
    String url = saveNodes().get(3).url;
    SectionActivity section = Robolectric.buildActivity(SectionActivity.class,
        new Intent(app(), SectionActivity.class).putExtra("section_id", 31L)).setup().get();
    section.findViewById(R.id.playButton).performClick();
    Intent started = shadowOf(section).getNextStartedActivity();
    assertEquals(StreamingVideoActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(31L, started.getLongExtra("node_id", -1));

    VideoView videoView = (VideoView) Robolectric.buildActivity(StreamingVideoActivity.class, started)
        .setup().get().findViewById(R.id.videoView);
    // The video view gets the node's own url.
    assertEquals(url, shadowOf(videoView).getVideoURIString());
    // ShadowMediaPlayer needs media info registered for a data source before a player can be
    // created on it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo());
    MediaPlayer player = MediaPlayer.create(app(), Uri.parse(url));
    // Firing the prepared listener by hand stands for the platform; the screen must then start
    // playback.
    shadowOf(videoView).getOnPreparedListener().onPrepared(player);
    assertTrue(player.isPlaying());
  }

  @Test
  public void anUnknownNodeOrANodeOfAnotherTypeClosesTheActivity() {
    saveNodes();
    // Id 99 is not stored, and node 11 is a FEED node; either one closes the screen.
    assertTrue(open(99).isFinishing());
    assertTrue(open(11).isFinishing());
  }

  @Test
  public void theLivePagePlaysItsFirstSource() throws Exception {
    Node tele = saveNodes().get(3);
    // A url ending in a path is treated as a live web page, whose first source gives the stream.
    tele.url = "http://lb.streamakaci.com/rti/";
    Node.saveAll(app(), Collections.singletonList(tele));
    // AQuery's shared client is sent through the stand-in as its proxy, so the live host is never
    // reached; the stand-in serves stubs/data/rti/index.html for /rti/.
    Field client = AbstractAjaxCallback.class.getDeclaredField("client");
    client.setAccessible(true);
    DefaultHttpClient proxied = new DefaultHttpClient();
    proxied.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", server.getPort()));
    client.set(null, proxied);
    try {
      VideoView videoView = (VideoView) open(31).findViewById(R.id.videoView);
      idleUntil(() -> shadowOf(videoView).getVideoURIString() != null);
      assertEquals(server.getBase() + "media/live.mp4", shadowOf(videoView).getVideoURIString());
    } finally {
      // The client is reset in finally so later tests get AQuery's own client even if this test
      // fails.
      client.set(null, null);
    }
  }

  @Test
  public void extractSourceTagsFindsEverySourceInOrder() {
    // Matching ignores case and keeps each tag whole with its attributes, in page order.
    assertEquals(Arrays.asList("<source src=\"a.mp4\">", "<SOURCE src='b.webm' type=\"video/webm\"/>"),
        Utils.extractSourceTags("<video><source src=\"a.mp4\"><SOURCE src='b.webm' type=\"video/webm\"/></video>"));
    // A src on the video element itself is not a source tag, so nothing is found.
    assertEquals(Collections.emptyList(), Utils.extractSourceTags("<video src=\"c.mp4\"></video>"));
  }
}
