/*
 * A mutable record describing one file: name, path, URL, creation-time text, last-modified time
 * and a Unity.fileType. It is filled in either through the setters or from a java.io.File.
 */
package com.velbetor.InstantResult2.tools;

import java.io.File;

import velbetor.lib.Unity;

public class MyFileInfo {

    private String name;
    private String path;
    private String url;
    private String create_time;
    private long lastModifiedTime;
    private Unity.fileType type;

    public MyFileInfo() {

    }

    public MyFileInfo(String name) {
        this.name = name;
    }

    /**
     * Directories are typed FOLDER without looking at the path; other entries get their type from
     * Unity.getFileType. File.lastModified gives 0 when the file does not exist. URL and creation
     * time are left null here.
     */
    public MyFileInfo(File file) {
        this.name = file.getName();
        this.path = file.getAbsolutePath();
        this.lastModifiedTime = file.lastModified();

        if (file.isDirectory()) {
            this.type = Unity.fileType.FOLDER;
        } else {
            this.type = Unity.getFileType(file.getAbsolutePath());
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAbsolutePath(String path) {
        this.path = path;
    }

    public String getAbsolutePath() {
        return path;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setFileType(Unity.fileType type) {
        this.type = type;
    }

    public Unity.fileType getFileType() {
        return type;
    }

    public void setCreateFileTime(String create_time) {
        this.create_time = create_time;
    }

    public String getCreateFileTime() {
        return create_time;
    }
}
