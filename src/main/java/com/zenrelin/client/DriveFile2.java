package com.zenrelin.client;

/**
 * A camera's folder on the drive (named like the camera's UID).
 */
public class DriveFile2
{
    private final String fileName;
    private final String id;

    public DriveFile2( String fileName, String id )
    {
        this.fileName = fileName;
        this.id = id;
    }

    public String getFileName() { return fileName; }
    public String getId() { return id; }
}
