package com.vallazo.superwomen.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import com.vallazo.superwomen.AppTestCase;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.activity.SectionActivity;
import com.vallazo.superwomen.model.Node;
import com.vallazo.superwomen.service.StreamingAudioService;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class NodeStreamAudioPageFragmentTest extends AppTestCase {
  private StreamingAudioService service;

  /** Opens the section pager at a radio page whose stream is url, bound to a real service. */
  private ToggleButton openRadioPage(String url) {
    Node feed = new Node(server.getBase() + "img/actualites.png", 1, "Actualités", "FEED", server.getBase() + "rss/actualites.xml", "");
    feed.id = 11;
    Node radio = new Node(server.getBase() + "img/radio.png", 2, "Radio", "STREAM_AUDIO", url, "");
    radio.id = 21;
    Node.saveAll(app(), Arrays.asList(feed, radio));
    service = Robolectric.buildService(StreamingAudioService.class).create().get();
    shadowOf(app()).setComponentNameAndServiceForBindService(
        new ComponentName(app(), StreamingAudioService.class), service.onBind(null));
    SectionActivity activity = Robolectric.buildActivity(SectionActivity.class,
        new Intent(app(), SectionActivity.class).putExtra("section_id", 21L)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return (ToggleButton) activity.findViewById(R.id.playPauseButton);
  }

  @Test
  public void playPausesTheLiveRadioAfterAProgressDialog() {
    String url = server.getBase() + "media/radio.wav";
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 500));
    ToggleButton toggle = openRadioPage(url);
    toggle.performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertFalse(dialog.isShowing());
    assertTrue(toggle.isChecked());
    assertTrue(service.getMediaPlayer().isPlaying());
    toggle.performClick();
    assertFalse(toggle.isChecked());
    assertFalse(service.getMediaPlayer().isPlaying());
  }

  @Test
  public void aStreamThatFailsCancelsTheDialogAndUnchecksTheToggle() {
    String url = server.getBase() + "media/missing.wav";
    ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
    ToggleButton toggle = openRadioPage(url);
    toggle.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertFalse(toggle.isChecked());
  }
}
