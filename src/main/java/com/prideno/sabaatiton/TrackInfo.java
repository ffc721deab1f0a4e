package com.prideno.sabaatiton;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track file. Any of them may be null; the tasks hand on null instead of a TrackInfo
 * when the file has none.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Sets a track's data source on a retriever (java.util.function needs Android 7, the app runs from 5). */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * The tags of the data source that source sets on a retriever, or null when it has none or
     * can't be opened.
     */
    static TrackInfo read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (title == null && artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(title, artist, album, year);
        } catch (RuntimeException e) {
            // A file the retriever can't open has no tags to show.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
