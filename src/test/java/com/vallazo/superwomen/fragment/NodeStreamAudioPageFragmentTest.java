package com.vallazo.superwomen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ToggleButton;

import com.vallazo.superwomen.AppTestCase;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.activity.SectionActivity;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class NodeStreamAudioPageFragmentTest extends AppTestCase {

  /** Stores the nodes; returns the radio node's stream as a data source. */
  private DataSource saveRadio() {
    return DataSource.toDataSource(saveNodes().get(2).url);
  }

  /** Opens the section pager at the radio page. */
  private ActivityController<SectionActivity> openRadioSection() {
    ActivityController<SectionActivity> controller = Robolectric.buildActivity(SectionActivity.class,
        new Intent(app(), SectionActivity.class).putExtra("section_id", 21L)).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  /** Opens the section pager at the radio page; returns its play/pause toggle. */
  private ToggleButton openRadioPage() {
    return (ToggleButton) openRadioSection().get().findViewById(R.id.playPauseButton);
  }

  @Test
  public void playPausesTheLiveRadioAfterAProgressDialog() {
    ShadowMediaPlayer.addMediaInfo(saveRadio(), new ShadowMediaPlayer.MediaInfo(60000, 500));
    ToggleButton toggle = openRadioPage();
    toggle.performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertFalse(dialog.isShowing());
    assertTrue(toggle.isChecked());
    assertTrue(audioService.getMediaPlayer().isPlaying());
    toggle.performClick();
    assertFalse(toggle.isChecked());
    assertFalse(audioService.getMediaPlayer().isPlaying());
  }

  @Test
  public void theRadioPageUnbindsWhenStoppedAndBindsAgainWhenStarted() {
    saveRadio();
    ActivityController<SectionActivity> controller = openRadioSection();
    assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
    controller.pause().stop();
    assertEquals(0, shadowOf(app()).getBoundServiceConnections().size());
    controller.start();
    assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
  }

  @Test
  public void aRadioPageRecreatedWhileConnectingIsCheckedOncePlaying() {
    ShadowMediaPlayer.addMediaInfo(saveRadio(), new ShadowMediaPlayer.MediaInfo(60000, 500));
    ActivityController<SectionActivity> controller = openRadioSection();
    controller.get().findViewById(R.id.playPauseButton).performClick();
    controller.recreate();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(((ToggleButton) controller.get().findViewById(R.id.playPauseButton)).isChecked());
  }

  @Test
  public void aRadioPageWithoutANodeStaysUncheckedWhileAnotherNodePlays() {
    ShadowMediaPlayer.addMediaInfo(saveRadio(), new ShadowMediaPlayer.MediaInfo(60000, 0));
    ToggleButton toggle = openRadioPage();
    toggle.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    NodeStreamAudioPageFragment page = new NodeStreamAudioPageFragment();
    ((FragmentActivity) toggle.getContext()).getSupportFragmentManager().beginTransaction()
        .add(android.R.id.content, page).commitNow();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(((ToggleButton) page.getView().findViewById(R.id.playPauseButton)).isChecked());
    assertTrue(audioService.getMediaPlayer().isPlaying());
  }

  @Test
  public void aStreamThatFailsCancelsTheDialogAndUnchecksTheToggle() {
    ShadowMediaPlayer.addException(saveRadio(), new IOException("unreachable"));
    ToggleButton toggle = openRadioPage();
    toggle.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertFalse(toggle.isChecked());
  }
}
