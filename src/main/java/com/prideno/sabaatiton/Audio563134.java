/*
 * Fills in the inherited section screen for section 563134. Every override returns this section's
 * resource ids or a constant, or forwards to a static method of Audio563134_PlaylistManager,
 * handing over this screen where the manager needs a context. The current playlist lives behind
 * the manager's static getter and setter and is not kept in this class.
 */
package com.prideno.sabaatiton;

import android.content.Intent;

/**
 * Section 563134: section 563133's screen with this section's tracks, its playlist manager and its
 * own track-info helpers.
 */
public class Audio563134 extends Audio563133 {
    @Override
    protected String getSectionId( ) {
        return "563134";
    }

    @Override
    protected int getActivityTitleId( ) {
        return R.string.Audio563134_activity_title;
    }

    @Override
    protected int getTrackFilesId( ) {
        return R.array.Audio563134_track_files;
    }

    @Override
    protected int getTrackTitlesId( ) {
        return R.array.Audio563134_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId( ) {
        return R.array.Audio563134_track_descriptions;
    }

    /**
     * Each entry of the types array goes through AudioItem.Type.parse, which trims it and ignores
     * case, so it must be ASSET, FILE, STREAM or PLAYLIST.
     */
    @Override
    protected int getTrackTypesId( ) {
        return R.array.Audio563134_track_types;
    }

    @Override
    protected int getListRowLayoutId( ) {
        return R.layout.audio_list_row_audio563134;
    }

    @Override
    protected Class<?> getPlaylistManagerClass( ) {
        return Audio563134_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix( ) {
        return Audio563134_PlaylistManager.getPrefix( );
    }

    @Override
    protected PlaylistStatus readPlaylistManagerStatus( ) {
        return Audio563134_PlaylistManager.getStatus( this );
    }

    @Override
    protected boolean isPlaylistManagerLoadingOrExpanding( ) {
        return Audio563134_PlaylistManager.isLoadingOrExpanding( this );
    }

    @Override
    protected boolean isPlaylistManagerExpanding( ) {
        return Audio563134_PlaylistManager.isExpanding( this );
    }

    @Override
    protected boolean isPlaylistManagerSavingOrExpanding( ) {
        return Audio563134_PlaylistManager.isSavingOrExpanding( this );
    }

    @Override
    protected Intent createPlaylistLoadIntent( String fileName ) {
        return Audio563134_PlaylistManager.createLoadIntent( this, fileName );
    }

    /**
     * Static calls without a screen argument: every instance of this screen reaches the playlist
     * through the manager class alone.
     */
    @Override
    protected Playlist getPlaylistManagerPlaylist( ) {
        return Audio563134_PlaylistManager.getCurrentPlaylist( );
    }

    @Override
    protected void setPlaylistManagerPlaylist( Playlist newPlaylist ) {
        Audio563134_PlaylistManager.setCurrentPlaylist( newPlaylist );
    }

    @Override
    protected StreamInfoTask2.DownloadListener createStreamInfoListener( AudioItem track ) {
        return new Audio563134$16( this, track );
    }

    /**
     * A new listener of the kind AssetInfoTask calls with a track's tags, built for this screen
     * and the given track on every call.
     */
    @Override
    protected TrackInfoListener createTrackInfoListener( AudioItem track ) {
        return new Audio563134$17( this, track );
    }

    @Override
    protected Runnable createAssetErrorRunnable( AudioItem track ) {
        return new Audio563134$18( this, track );
    }

    /**
     * Unlike the other helper factories, this one is given no track.
     */
    @Override
    protected Runnable createNoTrackRunnable( ) {
        return new Audio563134$19( this );
    }
}
