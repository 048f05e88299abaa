/*
 * One download job for a song, passed between Android components as a Parcelable. writeToParcel
 * and CREATOR.createFromParcel write and read the five fields in the same order: id, type, url,
 * path, status. A change to one side must be matched on the other, or fields will be read back as
 * each other's values.
 */
package com.dalvelio.player.model.po;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file to download for a song: type 0 mp3, 1 lyric, 2 thumbnail; url is where it comes from
 * and path where it goes.
 */
public class DownloadTask implements Parcelable {
    /**
     * Id of the song the task belongs to. Device.taskStatuses looks tasks up by this id and
     * expects three per song.
     */
    private String id;
    private int type;
    private String url;
    private String path;
    /**
     * Progress code, set only through setStatus or a parcel; this class gives its values no
     * meaning.
     */
    private int status;

    public static final Parcelable.Creator<DownloadTask> CREATOR = new Parcelable.Creator<DownloadTask>() {
        @Override
        public DownloadTask createFromParcel(Parcel in) {
            DownloadTask task = new DownloadTask();
            task.id = in.readString();
            task.type = in.readInt();
            task.url = in.readString();
            task.path = in.readString();
            task.status = in.readInt();
            return task;
        }

        @Override
        public DownloadTask[] newArray(int size) {
            return new DownloadTask[size];
        }
    };

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no special-contents flag is reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(type);
        out.writeString(url);
        out.writeString(path);
        out.writeInt(status);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
