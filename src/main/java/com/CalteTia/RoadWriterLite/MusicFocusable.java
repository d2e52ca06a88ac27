package com.CalteTia.RoadWriterLite;

/**
 * Represents something that can react to audio focus events.
 */
public interface MusicFocusable {
    /**
     * Signals that audio focus was gained.
     */
    public void onGainedAudioFocus();
    /**
     * Signals that audio focus was lost.
     */
    public void onLostAudioFocus(boolean canDuck);
}
