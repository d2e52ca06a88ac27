/*
 * Loads every audio entry that the media store marks as music into an in-memory list of items,
 * each holding its id, artist, title, album and duration. prepare runs the query and replaces the
 * list's contents on each call that gets a cursor. An item's playable URI is rebuilt from its id
 * against the external audio content URI.
 */
package com.CalteTia.RoadWriterLite;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries the content resolver for all the music on the device. prepare() runs the query and may
 * take a while, so it is called off the main thread (PrepareMusicRetrieverTask).
 */
public class MusicRetriever {

    private final ContentResolver mContentResolver;
    private final List<Item> mItems = new ArrayList<>();

    public MusicRetriever(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    public void prepare() {
        // The projection order fixes the column indexes read below: 0 id, 1 artist, 2 title, 3
        // album, 4 duration.
        Cursor cur = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.IS_MUSIC + " = 1", null, null);
        // No media provider answers, for example, while storage is unmounted.
        if (cur == null) {
            return;
        }
        // Cleared only once a cursor has arrived, so a call that gets no cursor leaves the earlier
        // items in place.
        mItems.clear();
        while (cur.moveToNext()) {
            mItems.add(new Item(cur.getLong(0), cur.getString(1), cur.getString(2),
                    cur.getString(3), cur.getLong(4)));
        }
        cur.close();
    }

    public static class Item {
        private final long id;
        private final String artist;
        private final String title;
        private final String album;
        private final long duration;

        public Item(long id, String artist, String title, String album, long duration) {
            this.id = id;
            this.artist = artist;
            this.title = title;
            this.album = album;
            this.duration = duration;
        }

        public String getTitle() {
            return title;
        }

        public long getDuration() {
            return duration;
        }

        /**
         * Gives the track's content URI, for example the external audio URI followed by /42 for id
         * 42, which a player can open.
         */
        public Uri getURI() {
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }
    }
}
