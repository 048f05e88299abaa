/*
 * A song's id, title and author, where to fetch its mp3, lyric and thumbnail, and its label and
 * genre. NetworkSongsUtil fills each field from a row of a site page, using "" for a missing one.
 * getSongInfo builds a copy that keeps the name, author, label and genre and takes fresh URLs.
 */
package com.dalvelio.player.model.po;

import java.io.Serializable;

public class Song implements Serializable {
    /**
     * Fixed so that serialized songs stay readable while the fields remain compatible; changing it
     * makes earlier serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String author;
    private String mp3Url;
    private String lyricUrl;
    private String albumThumbnail;
    private String label;
    private String genre;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getMp3Url() {
        return mp3Url;
    }

    public void setMp3Url(String mp3Url) {
        this.mp3Url = mp3Url;
    }

    public String getLyricUrl() {
        return lyricUrl;
    }

    public void setLyricUrl(String lyricUrl) {
        this.lyricUrl = lyricUrl;
    }

    public String getAlbumThumbnail() {
        return albumThumbnail;
    }

    public void setAlbumThumbnail(String albumThumbnail) {
        this.albumThumbnail = albumThumbnail;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

}
