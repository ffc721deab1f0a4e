/*
 * Fills in the inherited section screen for section 563141. Each override gives back a constant or
 * one of this section's resource ids, or forwards to a static method of
 * Audio563141_PlaylistManager, passing this screen where the manager takes a context. The
 * track-info helpers are the named classes built at the end.
 */
package com.prideno.sabaatiton;

import android.content.Intent;

/**
 * Section 563141: section 563133's screen with this section's tracks, its playlist manager and its
 * own track-info helpers.
 */
public class Audio563141 extends Audio563133 {
    @Override
    protected String getSectionId( ) {
        return "563141";
    }

    @Override
    protected int getActivityTitleId( ) {
        return R.string.Audio563141_activity_title;
    }

    @Override
    protected int getTrackFilesId( ) {
        return R.array.Audio563141_track_files;
    }

    @Override
    protected int getTrackTitlesId( ) {
        return R.array.Audio563141_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId( ) {
        return R.array.Audio563141_track_descriptions;
    }

    /**
     * Every entry here is parsed by AudioItem.Type.parse, trimmed and in any case, and has to be
     * ASSET, FILE, STREAM or PLAYLIST.
     */
    @Override
    protected int getTrackTypesId( ) {
        return R.array.Audio563141_track_types;
    }

    @Override
    protected int getListRowLayoutId( ) {
        return R.layout.audio_list_row_audio563141;
    }

    @Override
    protected Class<?> getPlaylistManagerClass( ) {
        return Audio563141_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix( ) {
        return Audio563141_PlaylistManager.getActionPrefix( );
    }

    @Override
    protected PlaylistStatus readPlaylistManagerStatus( ) {
        return Audio563141_PlaylistManager.readStatus( this );
    }

    @Override
    protected boolean isPlaylistManagerLoadingOrExpanding( ) {
        return Audio563141_PlaylistManager.isLoadingOrExpanding( this );
    }

    @Override
    protected boolean isPlaylistManagerExpanding( ) {
        return Audio563141_PlaylistManager.isExpanding( this );
    }

    @Override
    protected boolean isPlaylistManagerSavingOrExpanding( ) {
        return Audio563141_PlaylistManager.isSavingOrExpanding( this );
    }

    @Override
    protected Intent createPlaylistLoadIntent( String fileName ) {
        return Audio563141_PlaylistManager.createLoadIntent( this, fileName );
    }

    /**
     * These static calls take no screen, so the playlist read or replaced does not depend on which
     * instance of this screen calls them.
     */
    @Override
    protected Playlist getPlaylistManagerPlaylist( ) {
        return Audio563141_PlaylistManager.getCurrentPlaylist( );
    }

    @Override
    protected void setPlaylistManagerPlaylist( Playlist newPlaylist ) {
        Audio563141_PlaylistManager.setCurrentPlaylist( newPlaylist );
    }

    @Override
    protected StreamInfoTask2.DownloadListener createStreamInfoListener( AudioItem track ) {
        return new AudioSourceCallback( this, track );
    }

    /**
     * AssetInfoTask hands a track's tags to a listener of this type; every call builds a new one
     * for this screen and the given track.
     */
    @Override
    protected TrackInfoListener createTrackInfoListener( AudioItem track ) {
        return new ShowTrackTagsCallback( this, track );
    }

    @Override
    protected Runnable createAssetErrorRunnable( AudioItem track ) {
        return new ShowTrackDialogRunnable( this, track );
    }

    /**
     * Takes only this screen; the other three helpers also take a track.
     */
    @Override
    protected Runnable createNoTrackRunnable( ) {
        return new TrackInfoFailedRunnable( this );
    }
}
