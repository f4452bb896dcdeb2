/*
 * Marks whether a drive item is a still image or a video.
 */
package com.zenrelin.client;

public enum DriveFileType
{
    IMAGE, VIDEO
}
