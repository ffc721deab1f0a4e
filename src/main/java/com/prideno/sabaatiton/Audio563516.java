/*
 * Fills in the inherited section screen for section 563516. Each override returns a constant or
 * one of this section's resource ids, or forwards to a static method of
 * Audio563516_PlaylistManager, passing this screen as the context where one is taken. The playlist
 * is reached through the manager's getSharedPlaylist and setSharedPlaylist and is not held in this
 * class.
 */
package com.prideno.sabaatiton;

import android.content.Intent;

/**
 * Section 563516: section 563133's screen with this section's tracks, its playlist manager and its
 * own track-info helpers.
 */
public class Audio563516 extends Audio563133 {
    @Override
    protected String getSectionId( ) {
        return "563516";
    }

    @Override
    protected int getActivityTitleId( ) {
        return R.string.Audio563516_activity_title;
    }

    @Override
    protected int getTrackFilesId( ) {
        return R.array.Audio563516_track_files;
    }

    @Override
    protected int getTrackTitlesId( ) {
        return R.array.Audio563516_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId( ) {
        return R.array.Audio563516_track_descriptions;
    }

    /**
     * AudioItem.Type.parse trims each value here and accepts any case, so every entry must spell
     * ASSET, FILE, STREAM or PLAYLIST.
     */
    @Override
    protected int getTrackTypesId( ) {
        return R.array.Audio563516_track_types;
    }

    @Override
    protected int getListRowLayoutId( ) {
        return R.layout.audio_list_row_audio563516;
    }

    @Override
    protected Class<?> getPlaylistManagerClass( ) {
        return Audio563516_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix( ) {
        return Audio563516_PlaylistManager.getKeyPrefix( );
    }

    @Override
    protected PlaylistStatus readPlaylistManagerStatus( ) {
        return Audio563516_PlaylistManager.readStatus( this );
    }

    @Override
    protected boolean isPlaylistManagerLoadingOrExpanding( ) {
        return Audio563516_PlaylistManager.isLoading( this );
    }

    @Override
    protected boolean isPlaylistManagerExpanding( ) {
        return Audio563516_PlaylistManager.isExpanding( this );
    }

    @Override
    protected boolean isPlaylistManagerSavingOrExpanding( ) {
        return Audio563516_PlaylistManager.isSavingOrExpanding( this );
    }

    @Override
    protected Intent createPlaylistLoadIntent( String fileName ) {
        return Audio563516_PlaylistManager.createLoadIntent( this, fileName );
    }

    /**
     * Static calls with no screen argument: whichever instance of this screen calls them, they
     * read and replace the playlist through the manager class only.
     */
    @Override
    protected Playlist getPlaylistManagerPlaylist( ) {
        return Audio563516_PlaylistManager.getSharedPlaylist( );
    }

    @Override
    protected void setPlaylistManagerPlaylist( Playlist newPlaylist ) {
        Audio563516_PlaylistManager.setSharedPlaylist( newPlaylist );
    }

    @Override
    protected StreamInfoTask2.DownloadListener createStreamInfoListener( AudioItem track ) {
        return new Audio563516$16( this, track );
    }

    /**
     * The listener AssetInfoTask reports a track's tags to; each call builds a new one for this
     * screen and the given track.
     */
    @Override
    protected TrackInfoListener createTrackInfoListener( AudioItem track ) {
        return new Audio563516$17( this, track );
    }

    @Override
    protected Runnable createAssetErrorRunnable( AudioItem track ) {
        return new Audio563516$18( this, track );
    }

    /**
     * Built without a track, from this screen alone.
     */
    @Override
    protected Runnable createNoTrackRunnable( ) {
        return new Audio563516$19( this );
    }
}
