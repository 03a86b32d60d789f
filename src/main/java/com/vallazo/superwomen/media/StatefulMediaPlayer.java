/*
 * Wraps MediaPlayer so that its current state and the node it plays can be read back. Each
 * overridden control calls the platform first and records the new state only after that call
 * returns; PREPARED and ERROR are set from outside through setState.
 */
package com.vallazo.superwomen.media;

import android.media.MediaPlayer;

import com.vallazo.superwomen.model.Node;

/**
 * A MediaPlayer that knows the state it is in and the node whose stream it plays.
 */
public class StatefulMediaPlayer extends MediaPlayer {

    /**
     * ERROR and PREPARED are never set inside this class, since no overridden call reaches them.
     */
    public enum MPStates {
        IDLE, PREPARED, STARTED, PAUSED, STOPPED, ERROR
    }

    private MPStates mState = MPStates.IDLE;
    private Node mNode;

    public Node getNode() {
        return mNode;
    }

    public void setNode(Node node) {
        mNode = node;
    }

    public MPStates getState() {
        return mState;
    }

    public void setState(MPStates state) {
        mState = state;
    }

    public boolean isStarted() {
        return mState == MPStates.STARTED;
    }

    @Override
    public void start() {
        super.start();
        // The state is updated after super, so if the platform call throws, the recorded state
        // stays as it was.
        mState = MPStates.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        mState = MPStates.PAUSED;
    }

    @Override
    public void stop() {
        super.stop();
        mState = MPStates.STOPPED;
    }

    @Override
    public void reset() {
        super.reset();
        mState = MPStates.IDLE;
    }

}
