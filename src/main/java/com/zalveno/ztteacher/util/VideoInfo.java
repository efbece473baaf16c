package com.zalveno.ztteacher.util;

import java.io.Serializable;

/** A video found on the phone: title, file path, size in bytes, duration in ms. */
public class VideoInfo implements Serializable {
    private final String name;
    private final String path;
    private final long size;
    private final String filePath;
    private final long duration;

    public VideoInfo(String name, String path, long size, String filePath, long duration) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.filePath = filePath;
        this.duration = duration;
    }

    public String getName() { return name; }
    public String getPath() { return path; }
    public String getFilePath() { return filePath; }
    public long getDuration() { return duration; }
}
