/*
 * Opens a remote file in a MediaMetadataRetriever and hands it to AssetInfoTask's tag reader; the
 * base class runs this in the background and routes the result or failure to the listener.
 */
package com.ixlerel.dev470543.app690908;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, album, artist, year) of a remote audio file: execute it with the file's
 * http URL; the {@link TrackTags} go to {@link TrackInfoTask.Listener#onResult(Object)}, a file it
 * cannot reach or read to {@code onError}.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    Object lookup(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that reads a network source.
            retriever.setDataSource(url, new HashMap<String, String>());
            // The tags are read while the retriever is still open; any exception from
            // setDataSource or the reader passes up to doInBackground and becomes the listener's
            // onError.
            return AssetInfoTask.readTags(retriever);
        } finally {
            // Releasing in finally frees the retriever even when the source cannot be opened.
            retriever.release();
        }
    }
}
