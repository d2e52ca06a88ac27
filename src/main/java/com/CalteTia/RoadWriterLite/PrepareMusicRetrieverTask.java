/*
 * Each task runs one prepare of the retriever it was given, followed by one listener call. The
 * listener can read the retriever's items at that point, because onPostExecute runs only after
 * doInBackground has returned.
 */
package com.CalteTia.RoadWriterLite;

import android.os.AsyncTask;

/**
 * Prepares a MusicRetriever off the main thread, then tells the listener on the main thread.
 */
public class PrepareMusicRetrieverTask extends AsyncTask<Void, Void, Void> {

    private final MusicRetriever mRetriever;
    private final MusicRetrieverPreparedListener mListener;

    public interface MusicRetrieverPreparedListener {
        void onMusicRetrieverPrepared();
    }

    public PrepareMusicRetrieverTask(MusicRetriever retriever, MusicRetrieverPreparedListener listener) {
        mRetriever = retriever;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        mRetriever.prepare();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        mListener.onMusicRetrieverPrepared();
    }
}
