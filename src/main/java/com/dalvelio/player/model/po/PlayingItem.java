/*
 * One slot of the playing list: its position, the id of the song in it, and a lock state held as
 * an int.
 */
package com.dalvelio.player.model.po;

public class PlayingItem {
    private int listIndex;
    private String songId;
    private int lockState;

    public int getListIndex() {
        return listIndex;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public int getLockState() {
        return lockState;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

}
