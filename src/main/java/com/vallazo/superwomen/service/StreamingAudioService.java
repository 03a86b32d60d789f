/*
 * Plays a node's audio stream in the background, bound clients reaching it through
 * MediaPlayerBinder. initializePlayer swaps in a fresh player and prepares it asynchronously;
 * onPrepared then marks it PREPARED, starts it and tells the client, while onError marks ERROR and
 * tells the client. A client has to be set before initializePlayer, because each of these three
 * steps calls it. The start and stop methods check the recorded state first, so calls in the wrong
 * state are skipped.
 */
package com.vallazo.superwomen.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.vallazo.superwomen.media.IMediaPlayerServiceClient;
import com.vallazo.superwomen.media.StatefulMediaPlayer;
import com.vallazo.superwomen.media.StatefulMediaPlayer.MPStates;
import com.vallazo.superwomen.model.Node;

import java.io.IOException;

/**
 * Plays a node's audio stream in the background; a bound client hears when the player starts
 * initializing, when it is ready and when it fails.
 */
public class StreamingAudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

  private static final String LOG_TAG = StreamingAudioService.class.getSimpleName();

  private final IBinder mBinder = new MediaPlayerBinder();
  /**
   * Replaced on each initializePlayer, so callers should fetch it through getMediaPlayer rather
   * than keep their own reference.
   */
  private StatefulMediaPlayer mMediaPlayer = new StatefulMediaPlayer();
  private IMediaPlayerServiceClient mClient;

  /**
   * Binder for local clients: it hands back the service itself, so calls run in the same process.
   */
  public class MediaPlayerBinder extends Binder {
    public StreamingAudioService getService() {
      return StreamingAudioService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  public void setClient(IMediaPlayerServiceClient client) {
    mClient = client;
  }

  public StatefulMediaPlayer getMediaPlayer() {
    return mMediaPlayer;
  }

  /**
   * Prepares the node's stream asynchronously; it plays once prepared.
   */
  public void initializePlayer(Node node) {
    mClient.onInitializePlayerStart("Connexion au direct en cours...");

    // The old player is released and a new one made, since a released MediaPlayer cannot be used
    // again.
    mMediaPlayer.release();
    mMediaPlayer = new StatefulMediaPlayer();
    mMediaPlayer.setNode(node);
    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mMediaPlayer.setOnPreparedListener(this);
    mMediaPlayer.setOnErrorListener(this);
    try {
      mMediaPlayer.setDataSource(node.url);
      mMediaPlayer.prepareAsync();
    } catch (IOException e) {
      Log.e(LOG_TAG, e.getMessage(), e);
      // A failed setDataSource goes the same way as an asynchronous error, so the client hears
      // onError in both cases.
      onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    // PREPARED has to be recorded first, or startMediaPlayer's state check would skip the start.
    mMediaPlayer.setState(MPStates.PREPARED);
    startMediaPlayer();
    mClient.onInitializePlayerSuccess();
  }

  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
    mMediaPlayer.setState(MPStates.ERROR);
    mClient.onError();
    // Returning true marks the error as handled, so the platform does not also call an
    // OnCompletionListener.
    return true;
  }

  /**
   * Plays a prepared or paused stream; a stream still preparing starts by itself when ready.
   */
  public void startMediaPlayer() {
    // IDLE, STOPPED, ERROR or STARTED do nothing here; a stream that is still preparing starts
    // through onPrepared.
    if (mMediaPlayer.getState() == MPStates.PREPARED || mMediaPlayer.getState() == MPStates.PAUSED) {
      mMediaPlayer.start();
    }
  }

  public void pauseMediaPlayer() {
    mMediaPlayer.pause();
  }

  public void stopMediaPlayer() {
    // A player that was never started, or is already stopped, is left alone.
    if (mMediaPlayer.isStarted() || mMediaPlayer.getState() == MPStates.PAUSED) {
      mMediaPlayer.stop();
    }
  }

  public void resetMediaPlayer() {
    mMediaPlayer.reset();
  }

  @Override
  public void onDestroy() {
    // Frees the current player only; players replaced earlier were released in initializePlayer.
    mMediaPlayer.release();
    super.onDestroy();
  }
}
