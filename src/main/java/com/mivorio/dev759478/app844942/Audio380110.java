/*
 * Audio380096 subclass wired to Audio380110_PlaylistManager. The constructor passes a tag, a
 * title, a row layout, the four track arrays (files, titles, descriptions, types) and the manager
 * class up to the superclass. Each override either forwards to that manager's static state or
 * builds an Audio380110 listener or runnable bound to this activity.
 */
package com.mivorio.dev759478.app844942;

/**
 * Audio380096's screen for its own playlist: the resource arrays loaded and expanded by
 * Audio380110_PlaylistManager, with its own track-info helpers.
 */
public class Audio380110 extends Audio380096 {

    public Audio380110() {
        super("Audio380110", R.string.Audio380110_activity_title, R.layout.audio_list_row_audio380110,
                new int[] {R.array.Audio380110_track_files, R.array.Audio380110_track_titles, R.array.Audio380110_track_descriptions, R.array.Audio380110_track_types},
                Audio380110_PlaylistManager.class);
    }

    @Override
    String getManagerPrefix() {
        return Audio380110_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio380110_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist managerPlaylist) {
        Audio380110_PlaylistManager.setLoadedPlaylist(managerPlaylist);
    }

    @Override
    boolean isManagerSaving() {
        // Answers from the manager's static check, with this activity passed as its argument.
        return Audio380110_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    MetadataFetchTask.ResultListener createResultListener(AudioItem track) {
        return new Audio380110ResultListener(this, track);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem track) {
        return new Audio380110TrackInfoListener(this, track);
    }

    @Override
    Runnable createShowTrackInfoRunnable(AudioItem track) {
        return new Audio380110ShowTrackInfoRunnable(this, track);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio380110ErrorRunnable(this);
    }
}
