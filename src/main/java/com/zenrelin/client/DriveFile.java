/*
 * Holds the name, download URL and image-or-video type of one drive item, fixed at construction
 * and read back through getters; instances have no setters.
 */
package com.zenrelin.client;

/**
 * A photo or video in a camera's drive folder.
 */
public class DriveFile
{
    private final String fileName;
    private final String downloadUrl;
    private final DriveFileType type;

    public DriveFile( String fileName, String id, String downloadUrl, String thumbnailLink, DriveFileType type )
    {
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.type = type;
    }

    public String getFileName() { return fileName; }
    public String getDownloadUrl() { return downloadUrl; }
    public DriveFileType getType() { return type; }
}
