/*
 * Implements TrackInfoTask's lookup for a bundled asset. The descriptor's offset and length bound
 * the retriever to the asset's bytes, and readTags turns the four metadata keys into a TrackTags.
 * Both the retriever and the descriptor are released however the lookup ends.
 */
package com.ixlerel.dev470543.app690908;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, album, artist, year) of a bundled asset: execute it with the asset's
 * {@link AssetFileDescriptor}, which it closes; the {@link TrackTags} go to
 * {@link TrackInfoTask.Listener#onResult(Object)}, a file it cannot read to {@code onError}.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    Object lookup(AssetFileDescriptor asset) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can point into the
            // whole package file rather than at the asset alone.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } finally {
            // Runs even when setDataSource throws, so the asset descriptor is closed on every
            // path.
            retriever.release();
            asset.close();
        }
    }

    /** The tags of the retriever's data source. */
    static TrackTags readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks, so any TrackTags field may be
        // null.
        return new TrackTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
