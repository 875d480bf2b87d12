package com.vcc.playerads.events;

/**
 * The app's content player, which AdsPlayerView pauses, seeks and resumes around the ads. Times are
 * in milliseconds.
 */
public interface IPlayer {
    int getCurentTime();

    int getDurationPlayer();

    void pause();

    void resume();

    void seekTo(int milliseconds);
}
