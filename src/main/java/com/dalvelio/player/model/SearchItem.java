/*
 * Pairs a search result's Song with its SongState; the only constructor takes both, and the
 * setters can replace either later, with no null checks.
 */
package com.dalvelio.player.model;

import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.model.po.SongState;

public class SearchItem {
    private Song song;
    private SongState songState;

    public SearchItem(Song song, SongState songState) {
        this.song = song;
        this.songState = songState;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public SongState getSongState() {
        return songState;
    }

    public void setSongState(SongState songState) {
        this.songState = songState;
    }

}
