/*
 * Joins a Song, its entry in the playing list and its SongState into one row object. The row can
 * be built all at once by the constructor or field by field through the setters.
 */
package com.dalvelio.player.model;

import com.dalvelio.player.model.po.PlayingItem;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.model.po.SongState;

public class PlayingListItem {
    private Song song;
    /**
     * Holds the song's position and lock state in the playing list; nothing here ties its songId
     * to song's id.
     */
    private PlayingItem playingItem;
    private SongState songState;

    public PlayingListItem() {
    }

    public PlayingListItem(Song song, PlayingItem playingItem, SongState songState) {
        this.song = song;
        this.playingItem = playingItem;
        this.songState = songState;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public PlayingItem getPlayingItem() {
        return playingItem;
    }

    public void setPlayingItem(PlayingItem playingItem) {
        this.playingItem = playingItem;
    }

    /**
     * The tests read getSongState().getStatus() from these rows to pick songs that are still on
     * the net.
     */
    public SongState getSongState() {
        return songState;
    }

    public void setSongState(SongState songState) {
        this.songState = songState;
    }

}
