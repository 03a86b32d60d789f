/*
 * Callbacks a player client gets when player setup starts, succeeds or fails.
 */
package com.vallazo.superwomen.media;

public interface IMediaPlayerServiceClient {

    public void onInitializePlayerStart(String message);

    public void onInitializePlayerSuccess();

    public void onError();

}
