/*
 * Reads a bundled track's tags from an opened asset in doInBackground and hands the result,
 * possibly null, to the listener in onPostExecute.
 */
package com.prideno.sabaatiton;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, given as an opened asset, and closes the asset.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        try {
            // The retriever reads only the asset's slice, from its start offset for its length, of
            // the shared file descriptor.
            return TrackInfo.read(retriever -> retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        } finally {
            // Closing in finally releases the asset whether the read returns or throws; a failed
            // close is only printed.
            try {
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
