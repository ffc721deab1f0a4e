package com.prideno.sabaatiton;

/**
 * Hears the result of AssetInfoTask and StreamInfoTask on the main thread. trackInfo is null when
 * the track has no tags or can't be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
