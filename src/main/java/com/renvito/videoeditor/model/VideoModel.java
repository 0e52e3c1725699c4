/*
 * Immutable value for one video, built from MediaStore rows or history rows and passed between
 * screens as a Parcelable. All five fields are strings. writeToParcel and the Parcel constructor
 * must keep the same field order, because the values are read back by position.
 */
package com.renvito.videoeditor.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A video file: duration in ms and size in bytes as decimal strings, resolution as "WxH". */
public class VideoModel implements Parcelable {
    private final String path;
    private final String name;
    private final String duration;
    private final String resolution;
    private final String size;

    public VideoModel(String path, String name, String duration, String resolution, String size) {
        this.path = path;
        this.name = name;
        this.duration = duration;
        this.resolution = resolution;
        this.size = size;
    }

    protected VideoModel(Parcel in) {
        // Reads back in the order writeToParcel writes: path, name, duration, resolution, size. A
        // new field must be added at the same place in both methods.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    /**
     * CREATOR is the static field Android looks up to rebuild VideoModel objects and arrays from a
     * Parcel.
     */
    public static final Creator<VideoModel> CREATOR = new Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            return new VideoModel[size];
        }
    };

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }

    public String getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeString(resolution);
        dest.writeString(size);
    }
}
