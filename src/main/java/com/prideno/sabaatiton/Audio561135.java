/*
 * Fills in the inherited section screen for section 561135. Each override returns one of this
 * section's resource ids or a constant, or forwards to a static method of
 * Audio561135_PlaylistManager, passing this screen as the context where the manager takes one. The
 * playlist is read and replaced only through those static calls and is never stored in this class.
 */
package com.prideno.sabaatiton;

import android.content.Intent;

/**
 * Section 561135: section 563133's screen with this section's tracks, its playlist manager and its
 * own track-info helpers.
 */
public class Audio561135 extends Audio563133 {
    @Override
    protected String getSectionId( ) {
        return "561135";
    }

    @Override
    protected int getActivityTitleId( ) {
        return R.string.Audio561135_activity_title;
    }

    @Override
    protected int getTrackFilesId( ) {
        return R.array.Audio561135_track_files;
    }

    @Override
    protected int getTrackTitlesId( ) {
        return R.array.Audio561135_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId( ) {
        return R.array.Audio561135_track_descriptions;
    }

    /**
     * AudioItem.Type.parse trims each value of this array and accepts any case, so every entry
     * must name ASSET, FILE, STREAM or PLAYLIST.
     */
    @Override
    protected int getTrackTypesId( ) {
        return R.array.Audio561135_track_types;
    }

    @Override
    protected int getListRowLayoutId( ) {
        return R.layout.audio_list_row_audio561135;
    }

    @Override
    protected Class<?> getPlaylistManagerClass( ) {
        return Audio561135_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix( ) {
        return Audio561135_PlaylistManager.getPackagePrefix( );
    }

    @Override
    protected PlaylistStatus readPlaylistManagerStatus( ) {
        return Audio561135_PlaylistManager.readStatus( this );
    }

    @Override
    protected boolean isPlaylistManagerLoadingOrExpanding( ) {
        return Audio561135_PlaylistManager.isLoading( this );
    }

    @Override
    protected boolean isPlaylistManagerExpanding( ) {
        return Audio561135_PlaylistManager.isExpanding( this );
    }

    @Override
    protected boolean isPlaylistManagerSavingOrExpanding( ) {
        return Audio561135_PlaylistManager.isSaving( this );
    }

    @Override
    protected Intent createPlaylistLoadIntent( String fileName ) {
        return Audio561135_PlaylistManager.createLoadIntent( this, fileName );
    }

    /**
     * These static calls take no screen, so the playlist they read or replace cannot depend on
     * which instance of this screen asks.
     */
    @Override
    protected Playlist getPlaylistManagerPlaylist( ) {
        return Audio561135_PlaylistManager.getCurrentPlaylist( );
    }

    @Override
    protected void setPlaylistManagerPlaylist( Playlist newPlaylist ) {
        Audio561135_PlaylistManager.setCurrentPlaylist( newPlaylist );
    }

    @Override
    protected StreamInfoTask2.DownloadListener createStreamInfoListener( AudioItem track ) {
        return new Audio561135$16( this, track );
    }

    /**
     * AssetInfoTask reports the tags it read to a listener of this type; each call builds a new
     * one bound to this screen and the given track.
     */
    @Override
    protected TrackInfoListener createTrackInfoListener( AudioItem track ) {
        return new Audio561135$17( this, track );
    }

    @Override
    protected Runnable createAssetErrorRunnable( AudioItem track ) {
        return new Audio561135$18( this, track );
    }

    /**
     * Built from this screen alone; the other helpers also take a track.
     */
    @Override
    protected Runnable createNoTrackRunnable( ) {
        return new Audio561135$19( this );
    }
}
