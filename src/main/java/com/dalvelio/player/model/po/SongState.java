/*
 * Per-song counters keyed by songId: how often the song was played and cut, when it was last
 * played, and a status code.
 */
package com.dalvelio.player.model.po;

public class SongState {
    private String songId;
    private int playCount;
    private int cutCount;
    private long lastestPlayTime;
    /**
     * The tests treat status 1 as a song still on the net rather than on the card.
     */
    private int status;

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getCutCount() {
        return cutCount;
    }

    public void setCutCount(int cutCount) {
        this.cutCount = cutCount;
    }

    public long getLastestPlayTime() {
        return lastestPlayTime;
    }

    public void setLastestPlayTime(long lastestPlayTime) {
        this.lastestPlayTime = lastestPlayTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
