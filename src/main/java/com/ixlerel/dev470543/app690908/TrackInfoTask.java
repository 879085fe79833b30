/*
 * Runs a subclass's lookup in an AsyncTask and passes its outcome to a Listener. The subclass
 * implements lookup for its source type. doInBackground runs that lookup and, on failure, stores
 * the exception in the failure field. onPostExecute then reads the field on the main thread and
 * picks onError or onResult.
 */
package com.ixlerel.dev470543.app690908;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups ({@link MetadataFetchTask}, {@link AssetInfoTask},
 * {@link RemoteInfoTask}). The lookup runs in the background on the first parameter given to
 * execute; its result, or the message of its failure, goes to the {@link Listener} on the main
 * thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Receives the result of a lookup, or why it failed. */
    public interface Listener {
        /** The lookup's result: a {@link LookupResult} for a stream, {@link TrackTags} for a file. */
        void onResult(Object result);

        void onError(String errorMessage);
    }

    private final Listener listener;
    /** The failure of the lookup, or null when it succeeded. */
    Exception failure;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Does the lookup; runs in the background. */
    abstract Object lookup(P source) throws Exception;

    @Override
    protected final Object doInBackground(P... sources) {
        try {
            return lookup(sources[0]);
        } catch (Exception e) {
            // The exception is kept in a field because doInBackground can only return one value;
            // the null result is then ignored in favor of the failure.
            failure = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // AsyncTask calls onPostExecute after doInBackground on the main thread, so the field
        // written in the background is visible here. An exception with no message is reported by
        // toString, such as "java.lang.NullPointerException".
        if (failure != null) {
            listener.onError(failure.getMessage() != null ? failure.getMessage() : failure.toString());
        } else {
            listener.onResult(result);
        }
    }
}
