/*
 * An audio stream page for one node that drives a bound StreamingAudioService. onStart binds to
 * the service, starting or restarting it as needed, and wires up the play/pause toggle. Once
 * connected, the fragment registers itself as the service's client, and the toggle shows whether
 * this node is the one playing. The service reports back through the IMediaPlayerServiceClient
 * callbacks, which show a progress dialog while the player initializes and check the toggle on
 * success. mBound makes clicks do nothing until the connection arrives.
 */
package com.vallazo.superwomen.fragment;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.media.IMediaPlayerServiceClient;
import com.vallazo.superwomen.media.StatefulMediaPlayer;
import com.vallazo.superwomen.model.Node;
import com.vallazo.superwomen.service.StreamingAudioService;

public class NodeStreamAudioPageFragment extends Fragment
    implements IMediaPlayerServiceClient {

    private static final String LOG_TAG = NodeStreamAudioPageFragment.class.getSimpleName();

    private AQuery  mAQ;
    private boolean mBound;
    private Context mContext;
    private StatefulMediaPlayer mMediaPlayer;
    private Node    mNode;
    private ProgressDialog  mProgressDialog;
    private StreamingAudioService mService;

    /**
     * Connection callbacks arrive after bindService and read the toggle through getView, so they
     * expect the fragment's view to exist; onStop unbinds before the view can go.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            Log.d(LOG_TAG, "Service is connected.");

            StreamingAudioService.MediaPlayerBinder binder =
                (StreamingAudioService.MediaPlayerBinder) serviceBinder;
            mService = binder.getService();
            // Registering as the client sends the player's start, success and error callbacks to
            // this fragment.
            mService.setClient(NodeStreamAudioPageFragment.this);

            mBound = true;

            ToggleButton playPauseButton = (ToggleButton) getView().findViewById(R.id.playPauseButton);
            if (mService != null
                && mService.getMediaPlayer() != null
                && mService.getMediaPlayer().getNode() != null) {
                // The toggle is checked only when the service's current node has this page's id
                // and is playing. For example, node 5 playing while this page shows node 7, or no
                // node, leaves it unchecked.
                playPauseButton.setChecked(
                    mNode != null
                        && mService.getMediaPlayer().getNode().getId() == mNode.getId()
                        && mService.getMediaPlayer().isPlaying());
            } else {
                playPauseButton.setChecked(mService.getMediaPlayer().isPlaying());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * Chooses between reusing and restarting the service based on what it is playing. startService
     * keeps the service running after unbind, and BIND_AUTO_CREATE creates it if needed while
     * bound.
     */
    public void bindToService() {
        Intent intent = new Intent(mContext, StreamingAudioService.class);

        if (streamingAudioServiceIsRunning()) {
            // mService is set only after an earlier connection, so on a first bind the fragment
            // cannot see what is playing and simply binds; a page without a node also just binds.
            if (mService == null
                || mService.getMediaPlayer() == null
                || mService.getMediaPlayer().getNode() == null
                || mNode == null) {

                mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } else if (mService.getMediaPlayer().getNode().getId() == mNode.getId()
                && mService.getMediaPlayer().isPlaying()) {
                // Service is alive and playing the same node.
                mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is alive but playing another node.
                mContext.stopService(intent);
                // Stops the service that is playing the other node and starts it again before
                // binding to it.
                mContext.startService(intent);
                mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            mContext.startService(intent);
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void initializeButtons() {
        // Declared final so the listener can read the checked state, which the toggle has already
        // flipped by the time onClick runs.
        final ToggleButton playPauseButton = (ToggleButton) getView().findViewById(R.id.playPauseButton);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before onServiceConnected change only the toggle's look; nothing reaches
                // the service.
                if (mBound) {
                    mMediaPlayer = mService.getMediaPlayer();

                    if (!playPauseButton.isChecked()) {
                        // Unchecking pauses the player only if it has started.
                        if (mMediaPlayer.isStarted()) {
                            mService.pauseMediaPlayer();
                        }
                    } else if (playPauseButton.isChecked()) {
                        Log.i(LOG_TAG, " button play ");
                        // Checking always stops, reinitializes with this page's node and starts
                        // again, so playback is rebuilt for this node instead of resumed.
                        mService.stopMediaPlayer();
                        mService.initializePlayer(mNode);
                        mService.startMediaPlayer();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = getActivity();
        mAQ = new AQuery(mContext);

        // Without arguments mNode stays null; an id that finds no node only shows a toast.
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
        View rootView = inflater.inflate(R.layout.fragment_node_stream_audio_page, container, false);

        // Only a stream-audio node gets its icon loaded; otherwise the layout's default image
        // stays.
        if (mNode != null && mNode.type.equals("STREAM_AUDIO")) {
            ImageView nodeIconView = (ImageView) rootView.findViewById(R.id.node_icon);
            mAQ.id(nodeIconView).image(mNode.iconUrl,
                        true,
                        true,
                        0,
                        R.drawable.ic_launcher);
        }

        return rootView;
    }

    /**
     * Binding and button wiring repeat on every start, so the listener is set again each time the
     * fragment starts.
     */
    @Override
    public void onStart() {
        bindToService();
        initializeButtons();

        super.onStart();
    }

    /**
     * Unbinds what onStart bound, so no connection or context outlives the page; clicks do
     * nothing until the next start connects again.
     */
    @Override
    public void onStop() {
        mContext.unbindService(mServiceConnection);
        mBound = false;

        super.onStop();
    }

    /**
     * A page recreated while the player connects (e.g. on rotation) has no dialog of its own.
     */
    @Override
    public void onError() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    /**
     * Shows an indeterminate dialog pinned to the top of the screen. Cancelling it resets the
     * player and unchecks the toggle.
     */
    @Override
    public void onInitializePlayerStart(String message) {
        mProgressDialog = ProgressDialog.show(mContext, "", message, true);
        mProgressDialog.getWindow().setGravity(Gravity.TOP);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mService.resetMediaPlayer();
                ToggleButton playPauseButton = (ToggleButton) getView().findViewById(R.id.playPauseButton);
                playPauseButton.setChecked(false);
            }
        });
    }

    @Override
    public void onInitializePlayerSuccess() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        ToggleButton playPauseButton = (ToggleButton) getView().findViewById(R.id.playPauseButton);
        playPauseButton.setChecked(true);
    }

    private boolean streamingAudioServiceIsRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // Scans all running services, with no limit, for one whose class name equals
        // StreamingAudioService's canonical name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (StreamingAudioService.class.getCanonicalName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

}
