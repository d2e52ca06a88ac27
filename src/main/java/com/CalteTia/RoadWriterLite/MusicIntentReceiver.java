package com.CalteTia.RoadWriterLite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Receives broadcasted intents. In particular, we are interested in the
 * android.media.AUDIO_BECOMING_NOISY and android.intent.action.MEDIA_BUTTON intents, which is
 * broadcast, for example, when the user disconnects the headphones.
 */
public class MusicIntentReceiver extends BroadcastReceiver {
    /**
     * Turns the noisy-audio broadcast and headset or media button presses into service intents
     * that pause or control playback.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Noisy audio, for example unplugged headphones, always pauses; it never toggles.
        if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // signal your service to stop playback
            // (via an Intent, for instance)
            Log.i("RoadWriter", "debug: Music Intent Receiver");
            Intent i = new Intent("com.CalteTia.RoadWriterLite.action.PAUSE");
            i.setPackage("com.CalteTia.RoadWriterLite");
            ctx.startService(i);

        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only key-down events pass, so each press sends exactly one intent instead of one for
            // the press and one for the release.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;

            Intent i;
            switch (event.getKeyCode()) {
                // The headset hook button and play/pause both toggle playback.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    i = new Intent("com.CalteTia.RoadWriterLite.action.TOGGLE_PLAYBACK");
                    i.setPackage("com.CalteTia.RoadWriterLite");
                    ctx.startService(i);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    i = new Intent("com.CalteTia.RoadWriterLite.action.PLAY");
                    i.setPackage("com.CalteTia.RoadWriterLite");
                    ctx.startService(i);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    i = new Intent("com.CalteTia.RoadWriterLite.action.PAUSE");
                    i.setPackage("com.CalteTia.RoadWriterLite");
                    ctx.startService(i);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    i = new Intent("com.CalteTia.RoadWriterLite.action.STOP");
                    i.setPackage("com.CalteTia.RoadWriterLite");
                    ctx.startService(i);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    i = new Intent("com.CalteTia.RoadWriterLite.action.SKIP");
                    i.setPackage("com.CalteTia.RoadWriterLite");
                    ctx.startService(i);
                    break;
                // Any key code not listed here is ignored.
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    // TODO: ensure that doing this in rapid succession actually plays the
                    // previous song
                    i = new Intent("com.CalteTia.RoadWriterLite.action.REWIND");
                    i.setPackage("com.CalteTia.RoadWriterLite");
                    ctx.startService(i);
                    break;
            }
        }
    }
}
