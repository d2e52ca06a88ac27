package com.CalteTia.RoadWriterLite;

import android.content.Context;
import android.media.AudioManager;

/**
 * Convenience class to deal with audio focus. This class deals with everything
 * related to audio focus: it can request and abandon focus, and will intercept
 * focus change events and deliver them to a MusicFocusable interface.
 */
public class AudioFocusHelper 
				implements AudioManager.OnAudioFocusChangeListener {
	
	/** The {@link AudioManager} instance itself. */
    AudioManager mAM;
    /** Instance of MusicFocusable using this class. */
    MusicFocusable mFocusable;

    /**
     * Constructs an audio focus helper for the given {@link MusicFocusable}
     * instance that wants to be notified when audio focus changes.
     * 
     * @param ctx Context to use.
     * @param focusable {@link MusicFocusable} instance that needs to be 
     *                  notified of audio focus changes.
     */
    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    /**
     * Requests audio focus for music playback.
     * @return Whether the focus request was successful. In order to start
     *         playback, the focus request has to be successful.
     */
    public boolean requestFocus() {
        // Asks for long-term focus on the music stream. Only an AUDIOFOCUS_REQUEST_GRANTED result
        // counts as success; any other result returns false, and playback should not start.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == 
        			mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC, 
										  AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Abandons audio focus. Call this when the application does not need to
     * play audio for the time being.
     * @return Whether the audio focus was abandoned.
     */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == 
        			mAM.abandonAudioFocus(this);
    }

    /**
     * Called by Android when the audio focus changes. Forwards the change
     * to the MusicFocusable, if there is one.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no focusable, every focus change is dropped.
        if (mFocusable != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mFocusable.onGainedAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    mFocusable.onLostAudioFocus(false);
                    break;
                // Only the duckable loss passes true, which lets playback continue at lower
                // volume. Permanent and transient losses both pass false, so the focusable cannot
                // tell them apart.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    mFocusable.onLostAudioFocus(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                	mFocusable.onLostAudioFocus(false);
                break;
                // Change codes other than the four above are ignored.
                default:
                    break;
            }
        }
    }

}
