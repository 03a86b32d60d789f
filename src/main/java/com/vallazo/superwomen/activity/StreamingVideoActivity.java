/*
 * Plays a node's live video stream in a VideoView. onCreate reads the node_id extra, loads that
 * Node and builds a cancelable progress dialog. It then plays the node URL directly, or, for one
 * particular page URL, downloads the page first and uses the src of its first source tag as the
 * stream address. A missing extras bundle, an unknown node, a non-STREAM_VIDEO type or a failed
 * extraction ends the activity, with a toast for the fetch failures. loadPlayer shows the dialog
 * until the player is prepared and again during buffering, and onDestroy stops playback and
 * dismisses the dialog.
 */
package com.vallazo.superwomen.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.model.Node;
import com.vallazo.superwomen.utils.Utils;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class StreamingVideoActivity extends ActionBarActivity implements MediaPlayer.OnBufferingUpdateListener {
  private Node           node;
  private Context        context;
  private VideoView      videoView;
  /**
   * Created in onCreate only after a node is found. loadPlayer and the player callbacks use it,
   * and onDestroy dismisses it and sets it to null.
   */
  private ProgressDialog mDialog;
  private static final String   LOG_TAG = StreamingVideoActivity.class.getName();

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.section, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Up navigation simply finishes this activity.
    if (item.getItemId() == android.R.id.home) {
      this.finish();
    } else if (item.getItemId() == R.id.menu_settings_main) {
      Intent i = new Intent(this, SettingsActivity.class);
      startActivity(i);
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Must be called after mDialog has been created, because the first thing it does is show the
   * dialog.
   */
  public void loadPlayer(String url) {
    Log.i(LOG_TAG, "Loading url  " + url);

    videoView = (VideoView) findViewById(R.id.videoView);
    mDialog.show();

    // A URL that fails to parse or set is only logged. Focus and the prepared listener are still
    // applied to the view.
    try {
      MediaController mc = new MediaController(context);
      mc.setAnchorView(videoView);

      Uri video = Uri.parse(url);

      videoView.setMediaController(mc);
      videoView.setVideoURI(video);
    } catch (Exception e) {
      Log.e("Error", e.getMessage());
      e.printStackTrace();
    }

    videoView.requestFocus();

    // Playback starts only once the player is prepared. At that point the loading dialog is
    // hidden, and buffering info events take over showing and hiding it.
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

      @Override
      public void onPrepared(final MediaPlayer mp) {
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
          @Override
          public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
              mDialog.show();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
              mDialog.hide();
            }

            // Reports the event as unhandled.
            return false;
          }
        });

        mDialog.hide();

        mp.start();
      }
    });
  }

  @Override
  public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
    mDialog.show();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_streaming_video);
    context = this;

    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().hide();

    final Bundle extras = getIntent().getExtras();

    if (extras != null) {
      // A missing node_id yields 0 from getLong, which is then looked up like any other id.
      Long nodeId = extras.getLong("node_id");

      if (nodeId != null) {
        node = Node.findById(context, nodeId);

        if (node != null) {
          // Back can cancel the dialog but a touch outside it cannot. Its negative button
          // dismisses the dialog and closes the activity.
          mDialog = new ProgressDialog(context);
          mDialog.setTitle("Live :: " + node.title);
          mDialog.setMessage("Chargement en cours. Cela peut prendre quelques minutes. Veuillez patienter SVP.");
          mDialog.setIndeterminate(false);
          mDialog.setCancelable(true);
          mDialog.setCanceledOnTouchOutside(false);
          mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              finish();
            }
          });

          // Only STREAM_VIDEO nodes are played; any other type closes the activity at once.
          if (node.type.equals("STREAM_VIDEO")) {
            // this live page has to be fetched first to extract the actual stream source.
            if (node.url.equals("http://lb.streamakaci.com/rti/")) {
              mDialog.show();
              AQuery aQ = new AQuery(this);

              // AQuery fetch with a 300000 ms (five-minute) cache expiry. The callback receives
              // the page body as a String, or null on failure.
              aQ.ajax(node.url, String.class, 300000L, new AjaxCallback<String>() {
                @Override
                public void callback(String url, String data, AjaxStatus status) {
                  Log.i(LOG_TAG, "Done fetching stream. Status is " + status.getCode());

                  // Success needs HTTP 200 and a body. Extraction takes the first tag from
                  // Utils.extractSourceTags, parses it with Jsoup and reads the src of the first
                  // source element. An empty list, no source element or an empty src each shows
                  // the same server-error toast and finishes.
                  if (status.getCode() == 200 && data != null) {
                    List<String> tags = Utils.extractSourceTags(data);

                    if (tags.size() > 0) {
                      Element tag = Jsoup.parse(tags.get(0)).select("source").first();

                      if (tag != null) {
                        String src = tag.attr("src");

                        if (src != null && src.length() > 0) {
                          loadPlayer(src);
                        } else {
                          Toast.makeText(context, "Erreur de connexion au serveur. Veuillez r\u00ef\u00bf\u00bdessayer dans quelques instants SVP.",
                              Toast.LENGTH_LONG).show();
                          StreamingVideoActivity.this.finish();
                        }
                      } else {
                        Toast.makeText(context, "Erreur de connexion au serveur. Veuillez r\u00ef\u00bf\u00bdessayer dans quelques instants SVP.",
                            Toast.LENGTH_LONG).show();
                        StreamingVideoActivity.this.finish();
                      }
                    } else {
                      Toast.makeText(context, "Erreur de connexion au serveur. Veuillez r\u00ef\u00bf\u00bdessayer dans quelques instants SVP.",
                          Toast.LENGTH_LONG).show();
                      StreamingVideoActivity.this.finish();
                    }
                  } else {
                    // AQuery's network-error code gets a connectivity message, and any other
                    // status gets the server-error message. Both cases then finish the activity.
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                      Toast.makeText(context, "Erreur de connexion. Veuillez vous connectez \u00ef\u00bf\u00bd Internet SVP.", Toast.LENGTH_LONG).show();
                    } else {
                      Toast.makeText(context, "Erreur de connexion au serveur. Veuillez r\u00ef\u00bf\u00bdessayer dans quelques instants SVP.",
                          Toast.LENGTH_LONG).show();
                    }

                    StreamingVideoActivity.this.finish();
                  }
                }
              });
            } else {
              // Other stream nodes use their stored URL directly as the video address.
              loadPlayer(node.url);
            }
          } else {
            finish();
          }
        } else {
          finish();
        }
      } else {
        finish();
      }
    } else {
      finish();
    }
  }

  @Override
  public void onDestroy() {
    // videoView is set only once loadPlayer runs, so it can still be null here.
    if (videoView != null) {
      videoView.stopPlayback();
    }

    if (mDialog != null) {
      mDialog.dismiss();
    }
    mDialog = null;

    super.onDestroy();
  }
}
