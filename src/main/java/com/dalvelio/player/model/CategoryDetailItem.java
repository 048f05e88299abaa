/*
 * Bundles one Song with its SongState and a list of Category objects in a single holder. The
 * fields are filled either all at once by the full constructor or one by one through setters after
 * the empty constructor; no argument is checked for null.
 */
package com.dalvelio.player.model;

import com.dalvelio.player.model.po.Category;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.model.po.SongState;

import java.util.ArrayList;

public class CategoryDetailItem {
    private Song song;
    private SongState songState;
    /**
     * The list is stored as passed, not copied, so later changes by the caller show through this
     * item.
     */
    private ArrayList<Category> categorys;

    public CategoryDetailItem() {
    }

    public CategoryDetailItem(Song song, SongState songState, ArrayList<Category> categorys) {
        this.song = song;
        this.songState = songState;
        this.categorys = categorys;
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

    public ArrayList<Category> getCategorys() {
        return categorys;
    }

    public void setCategorys(ArrayList<Category> categorys) {
        this.categorys = categorys;
    }

}
