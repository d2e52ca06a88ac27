/*
 * Registers the framework client held in a RemoteControlClientCompat with the AudioManager, so the
 * lock screen shows its controls.
 */
package com.CalteTia.RoadWriterLite;

import android.media.AudioManager;

/**
 * Registers the lock-screen remote control.
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager,
                                                   RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
