/*
 * Wraps one RemoteControlClient built from the media button intent and passes playback state,
 * transport flags and metadata edits on to it. editMetadata returns a wrapper around the client's
 * MetadataEditor whose put methods return that wrapper, so the calls chain until apply hands the
 * edits to the client.
 */
package com.CalteTia.RoadWriterLite;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock-screen remote control: hands on to android.media.RemoteControlClient.
 */
public class RemoteControlClientCompat {

    private final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        mActualRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * Package-private, so only code in this package, such as RemoteControlHelper, can reach the
     * framework object and register it.
     */
    RemoteControlClient getActualRemoteControlClient() {
        return mActualRemoteControlClient;
    }

    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // Each call wraps a new editor from the client; with startEmpty true, the metadata set
        // earlier is dropped.
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    public static class MetadataEditorCompat {

        /**
         * The same value as the framework's artwork key, for use with putBitmap.
         */
        public final static int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK;

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        /**
         * Private, so a MetadataEditorCompat can only come from editMetadata.
         */
        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            mActualMetadataEditor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}
