/*
 * Immutable value for one audio file, holding path, title and length in milliseconds;
 * FileUtils.getAllMusic builds it and filterByName matches on its title.
 */
package com.renvito.videoeditor.model;

/** An audio file of the device. */
public class MusicModel {
    private final String path;
    private final String title;
    private final long durationMs;

    public MusicModel(String path, String title, long durationMs) {
        this.path = path;
        this.title = title;
        this.durationMs = durationMs;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public long getDurationMs() {
        return durationMs;
    }
}
